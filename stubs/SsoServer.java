// Stand-in for the SSO server, not the real one: only what the library's example and tests need. JDK only.
// Run: java stubs/SsoServer.java PORT DIR, where DIR was made by stubs/pki.sh; it prints "ready" once it listens.
// HTTPS on the loopback address that requires a client certificate issued by DIR's root. The client domains are
// read from DIR/domains.txt at each request; the tokens it issued, the ended ones and who signed in are kept in
// memory. GET /sign-in?loginToken=..&personalCode=..&name=.. stands for the person who signs in. The signer
// certificate chain is read from DIR/chain.pem at each request. Paths outside /api/ and /sign-in answer 404.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import static java.nio.charset.StandardCharsets.UTF_8;

public class SsoServer {
    private static final char[] PASSWORD = "changeit".toCharArray();

    /** What a token was issued as, and to which client or person. */
    private record Issued(String type, String subject, String name) {}

    // The server handles one request at a time, on its dispatcher thread.
    private static final Map<String, Issued> issued = new HashMap<>();
    private static final Set<String> ended = new HashSet<>();
    /** Name by personal code of each person who signed in. */
    private static final Map<String, String> people = new HashMap<>();
    private static Path dir;
    private static PrivateKey signerKey;

    public static void main(String[] args) throws Exception {
        dir = Path.of(args[1]);
        signerKey = (PrivateKey) load("signer.p12").getKey("signer", PASSWORD);

        KeyStore serverStore = load("server.p12");
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("PKIX");
        keyManagers.init(serverStore, PASSWORD);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX");
        trustManagers.init(serverStore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                var sslParameters = ssl.getDefaultSSLParameters();
                sslParameters.setNeedClientAuth(true);
                params.setSSLParameters(sslParameters);
            }
        });
        server.createContext("/", SsoServer::handle);
        server.start();
        System.out.println("ready");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        Map<String, Object> answer;

        try {
            answer = switch (endpoint) {
                case "clients" -> {
                    List<String> domains = domains();
                    yield domains == null ? error("no client domains") : ok(domains);
                }
                case "access-token-certificate-chain" -> ok(List.of(Files.readString(dir.resolve("chain.pem")).split("(?<=-----END CERTIFICATE-----)\\s*")));
                case "sign-in" -> signIn(query(exchange.getRequestURI().getRawQuery()));
                default -> answer(endpoint, body);
            };
        } catch (Exception ex) {
            answer = error(ex.toString());
        }

        if (path.startsWith("/api/v1.5/oauth2/client-lib/")) {
            answer = Map.of("response", answer);
        }

        byte[] bytes = json(answer).getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(path.startsWith("/api/") || path.equals("/sign-in") ? 200 : 404, bytes.length);
        try (var out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The answers to the POST endpoints, before they are put in the response envelope. */
    private static Map<String, Object> answer(String endpoint, String body) throws Exception {
        String accessToken = field(body, "accessToken");

        switch (endpoint) {
            case "organization-access-token":
                List<String> domains = domains();
                if (domains == null || !domains.contains(field(body, "domain"))) {
                    return error("domain is not a client domain");
                }
                return ok(Map.of("accessToken", issue("organization", field(body, "clientId"), null)));
            case "login-token":
                return ok(Map.of("loginToken", issue("login", field(body, "clientId"), null)));
            case "access-token":
                String authToken = field(body, "authToken");
                return active(authToken, "auth") ? replace(authToken) : error("auth token is not active");
            case "user-info":
                return active(accessToken, "user") ? ok(person(issued.get(accessToken))) : error("access token is not active");
            case "refresh-access-token":
                return active(accessToken, "user") ? replace(accessToken) : error("access token is not active");
            case "status-access-token":
                Issued token = issued.get(accessToken);
                if (token == null) {
                    return error("unknown access token");
                }
                var status = new LinkedHashMap<String, Object>();
                status.put("status", !ended.contains(accessToken));
                status.put("type", token.type());
                status.put("subject", token.subject());
                return ok(status);
            case "logout-access-token":
                if (!issued.containsKey(accessToken)) {
                    return error("unknown access token");
                }
                ended.add(accessToken);
                return ok(Map.of("status", false));
            case "user-lookup-profile":
                String personalCode = field(body, "personalCode");
                if (!active(accessToken, "organization")) {
                    return error("organization access token is not active");
                }
                if (!people.containsKey(personalCode)) {
                    return error("no profile of " + personalCode);
                }
                return ok(person(new Issued("user", personalCode, people.get(personalCode))));
            case "verify-user-profile":
                String accountToken = field(body, "accountToken");
                return active(accountToken, "account") ? ok(person(issued.get(accountToken))) : error("account token is not active");
            default:
                return error("unknown endpoint " + endpoint);
        }
    }

    private static Map<String, Object> signIn(Map<String, String> query) throws GeneralSecurityException {
        if (!active(query.get("loginToken"), "login")) {
            return error("login token is not active");
        }
        String personalCode = query.get("personalCode");
        String name = query.get("name");
        people.put(personalCode, name);
        return Map.of("authToken", issue("auth", personalCode, name), "accountToken", issue("account", personalCode, name));
    }

    /** Ends token and gives the same person a new access token in its place. */
    private static Map<String, Object> replace(String token) throws GeneralSecurityException {
        ended.add(token);
        Issued person = issued.get(token);
        return ok(Map.of("accessToken", issue("user", person.subject(), person.name())));
    }

    /** base64url(header).base64url(payload).base64url(SHA256withRSA over SHA-256 of "header.payload"). */
    private static String issue(String type, String subject, String name) throws GeneralSecurityException {
        var payload = new LinkedHashMap<String, Object>();
        payload.put("jti", UUID.randomUUID().toString());
        payload.put("type", type);
        payload.put("sub", subject);
        payload.put("iat", System.currentTimeMillis() / 1000);

        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String signed = encoder.encodeToString("{\"typ\":\"JWT\"}".getBytes(UTF_8)) + "." + encoder.encodeToString(json(payload).getBytes(UTF_8));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(signerKey);
        signature.update(MessageDigest.getInstance("SHA-256").digest(signed.getBytes(UTF_8)));

        String token = signed + "." + encoder.encodeToString(signature.sign());
        issued.put(token, new Issued(type, subject, name));
        return token;
    }

    private static boolean active(String token, String type) {
        Issued issuedToken = issued.get(token);
        return issuedToken != null && issuedToken.type().equals(type) && !ended.contains(token);
    }

    private static Map<String, Object> person(Issued token) {
        return Map.of("personalCode", token.subject(), "name", token.name());
    }

    private static List<String> domains() throws IOException {
        Path file = dir.resolve("domains.txt");
        if (!Files.exists(file)) {
            return null;
        }
        return Files.readAllLines(file).stream().map(String::strip).filter(line -> !line.isEmpty()).toList();
    }

    private static KeyStore load(String file) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve(file))) {
            store.load(in, PASSWORD);
        }
        return store;
    }

    private static Map<String, Object> ok(Object data) {
        return Map.of("error", 0, "data", data);
    }

    private static Map<String, Object> error(String message) {
        return Map.of("error", 1, "message", message);
    }

    /** The string value of name in a JSON text, or null; enough for the flat requests of the library. */
    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static Map<String, String> query(String rawQuery) {
        var values = new HashMap<String, String>();
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            values.put(URLDecoder.decode(pair.substring(0, equals), UTF_8), URLDecoder.decode(pair.substring(equals + 1), UTF_8));
        }
        return values;
    }

    private static String json(Object value) {
        if (value instanceof Map<?, ?> map) {
            return map.entrySet().stream().map(entry -> json(entry.getKey()) + ":" + json(entry.getValue()))
                    .collect(Collectors.joining(",", "{", "}"));
        }
        if (value instanceof List<?> list) {
            return list.stream().map(SsoServer::json).collect(Collectors.joining(",", "[", "]"));
        }
        if (value instanceof String text) {
            return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
        }
        return String.valueOf(value);
    }
}
