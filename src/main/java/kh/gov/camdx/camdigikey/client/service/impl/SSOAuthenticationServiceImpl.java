/*
 * Makes client-side calls to the CamDigiKey single-sign-on server. Each public method builds a
 * small request map carrying the configured client id, and for some calls the client domain, then
 * sends it through requestToServer, which wraps it, POSTs it to the server base URL plus an
 * endpoint path and unwraps the JSON answer. Methods that take a token first check its signature
 * locally with validateTokenSignature; a bad signature raises InvalidTokenSignatureException
 * before any network call. Transport and parsing failures do not throw; they come back as null.
 */
package kh.gov.camdx.camdigikey.client.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

import kh.gov.camdx.camdigikey.client.configuration.CamDigiKeyConfiguration;
import kh.gov.camdx.camdigikey.client.connection.WebClientFactory;
import kh.gov.camdx.camdigikey.client.crypto.DigestHelper;
import kh.gov.camdx.camdigikey.client.crypto.SignatureHelper;
import kh.gov.camdx.camdigikey.client.crypto.impl.SignatureHelperImpl;
import kh.gov.camdx.camdigikey.client.exception.InvalidAccessTokenTypeException;
import kh.gov.camdx.camdigikey.client.exception.InvalidTokenSignatureException;
import kh.gov.camdx.camdigikey.client.service.ClientDomainService;
import kh.gov.camdx.camdigikey.client.service.SSOAuthenticationService;
import kh.gov.camdx.camdigikey.client.service.SignerCertificateService;
import kh.gov.camdx.camdigikey.client.utility.ErrorLogUtility;
import kh.gov.camdx.camdigikey.client.wrapper.RequestResponseWrapper;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.ClientResponse;

@Component
@AllArgsConstructor
public class SSOAuthenticationServiceImpl implements SSOAuthenticationService {
    private final static Logger log = LoggerFactory.getLogger(SSOAuthenticationServiceImpl.class);

    //region Public Constant Access Token status
    /**
     * Access token is active
     */
    public static final int STATUS_ACCESS_TOKEN_ACTIVE = 1;
    //endregion

    private final CamDigiKeyConfiguration camDigiKeyConfiguration;
    private final RequestResponseWrapper requestResponseWrapper;
    private final WebClientFactory webClientFactory;
    private final ObjectMapper objectMapper;
    private final ErrorLogUtility errorLogUtility;
    private final DigestHelper digestHelper;
    private final SignerCertificateService signerCertificateService;
    private final ClientDomainService clientDomainService;

    /**
     * Reports a token as valid only when its local signature check passes and the server's status
     * call returns a "data" map whose "status" is true; the payload is then that whole data map.
     * Any failure, including a null server reply or a missing "status" key hitting the casts,
     * lands in the catch and yields is_valid false with a null payload. The signature is checked
     * twice, once here and again inside getAccessTokenStatus.
     */
    @Override
    public HashMap<String, Object> validateJwt(String jwt) {
        HashMap<String, Object> result = new HashMap<>();

        try {
            if (validateTokenSignature(jwt)) {
                var response = (HashMap)(getAccessTokenStatus(jwt).get("data"));

                if ((Boolean)response.get("status")) {
                    result.put("is_valid", response.get("status"));
                    result.put("payload", response);
                    return result;
                }
            }
        } catch (Exception ex) {
            // any failure is reported as an invalid token below
        }

        result.put("is_valid", false);
        result.put("payload", null);

        return result;
    }

    /**
     * Asks for an access token for the organization itself, identified by the configured client id
     * and domain and stamped with the current time in milliseconds since the epoch.
     */
    @Override
    public HashMap<String, Object> getOrganizationAccessToken() throws InvalidTokenSignatureException {
        var request = new HashMap<String, Object>();
        request.put("clientId", camDigiKeyConfiguration.getClientId());
        request.put("domain", camDigiKeyConfiguration.getClientDomain());
        request.put("requestedDate", new Date().getTime());
        return requestToServer(request, "/api/v1.5/oauth2/client-lib/organization-access-token");
    }

    /**
     * Same request shape as getOrganizationAccessToken, sent to the login-token endpoint.
     */
    @Override
    public HashMap<String, Object> getLoginToken() throws InvalidTokenSignatureException {
        var request = new HashMap<String, Object>();
        request.put("clientId", camDigiKeyConfiguration.getClientId());
        request.put("domain", camDigiKeyConfiguration.getClientDomain());
        request.put("requestedDate", new Date().getTime());
        return requestToServer(request, "/api/v1.5/oauth2/client-lib/login-token");
    }

    @Override
    public HashMap<String, Object> getUserAccessToken(String authCode) throws InvalidTokenSignatureException, UnsupportedEncodingException {
        // The signature check decodes a percent-encoded code on its own, so it runs on the raw
        // value.
        if (!validateTokenSignature(authCode)) {
            throw new InvalidTokenSignatureException("Invalid auth token signature.");
        }

        // Only codes containing '%' are decoded, so the server receives the decoded form; a code
        // without '%' is sent unchanged.
        if (authCode.contains("%")) { // URL encoded
            authCode = URLDecoder.decode(authCode, "UTF-8");
        }

        var request = new HashMap<String, Object>();
        request.put("clientId", camDigiKeyConfiguration.getClientId());
        request.put("authToken", authCode);

        return requestToServer(request, "/api/v1.5/oauth2/client-lib/access-token");
    }

    @Override
    public HashMap<String, Object> getUserInfo(String accessToken) throws InvalidTokenSignatureException {
        if (!validateTokenSignature(accessToken)) {
            throw new InvalidTokenSignatureException("Invalid user access token signature.");
        }

        var request = new HashMap<String, Object>();
        request.put("clientId", camDigiKeyConfiguration.getClientId());
        request.put("accessToken", accessToken);
        var response = requestToServer(request, "/api/v1.5/oauth2/client-lib/user-info");

        // A failed request (null) or an error answer is handed back as it came.
        if (response == null || (Integer)response.get("error") != 0) {
            return response;
        }

        // On success the answer is reduced to a single "payload" entry holding the server's
        // "data", dropping "error" and any other top-level keys.
        var payload = new HashMap<String, Object>();
        payload.put("payload", response.get("data"));

        return payload;
    }

    /**
     * Uses the same signature check and request shape (client id plus token) as
     * getAccessTokenStatus and logoutAccessToken; only the endpoint path differs.
     */
    @Override
    public HashMap<String, Object> refreshUserAccessToken(String accessToken) throws InvalidTokenSignatureException {
        if (!validateTokenSignature(accessToken)) {
            throw new InvalidTokenSignatureException("Invalid user access token signature.");
        }

        var request = new HashMap<String, Object>();
        request.put("clientId", camDigiKeyConfiguration.getClientId());
        request.put("accessToken", accessToken);
        return requestToServer(request, "/api/v1.5/oauth2/client-lib/refresh-access-token");
    }

    /**
     * validateJwt reads "data" and then "status" from the map returned here.
     */
    @Override
    public HashMap<String, Object> getAccessTokenStatus(String accessToken) throws InvalidTokenSignatureException {
        if (!validateTokenSignature(accessToken)) {
            throw new InvalidTokenSignatureException("Invalid user access token signature.");
        }

        var request = new HashMap<String, Object>();
        request.put("clientId", camDigiKeyConfiguration.getClientId());
        request.put("accessToken", accessToken);
        return requestToServer(request, "/api/v1.5/oauth2/client-lib/status-access-token");
    }

    @Override
    public HashMap<String, Object> logoutAccessToken(String accessToken) throws InvalidTokenSignatureException {
        if (!validateTokenSignature(accessToken)) {
            throw new InvalidTokenSignatureException("Invalid user access token signature.");
        }

        var request = new HashMap<String, Object>();
        request.put("clientId", camDigiKeyConfiguration.getClientId());
        request.put("accessToken", accessToken);
        return requestToServer(request, "/api/v1.5/oauth2/client-lib/logout-access-token");
    }

    /**
     * Unlike the token-only calls, this also sends the configured domain and the personal code
     * being looked up.
     */
    @Override
    public HashMap<String, Object> lookupUserProfile(String accessToken, String personalCode) throws InvalidTokenSignatureException {
        if (!validateTokenSignature(accessToken)) {
            throw new InvalidTokenSignatureException("Invalid access token signature");
        }

        var request = new HashMap<String, Object>();
        request.put("clientId", camDigiKeyConfiguration.getClientId());
        request.put("domain", camDigiKeyConfiguration.getClientDomain());
        request.put("accessToken", accessToken);
        request.put("personalCode", personalCode);
        return requestToServer(request, "/api/v1.5/oauth2/client-lib/user-lookup-profile");
    }

    /**
     * Checks the account token's signature locally, then asks the server to verify it together
     * with the configured client id and domain.
     */
    @Override
    public HashMap<String, Object> verifyAccountToken(String accountToken) throws InvalidTokenSignatureException {
        if (!validateTokenSignature(accountToken)) {
            throw new InvalidTokenSignatureException("Invalid access token signature");
        }

        var request = new HashMap<String, Object>();
        request.put("clientId", camDigiKeyConfiguration.getClientId());
        request.put("domain", camDigiKeyConfiguration.getClientDomain());
        request.put("accountToken", accountToken);
        return requestToServer(request, "/api/v1.5/oauth2/client-lib/verify-user-profile");
    }

    //region private methods
    /**
     *
     * @param request is data need to request to the server
     * @param url is url of api that needs to invoke
     * @return the unwrapped server response, or null if the request failed
     */
    private HashMap<String, Object> requestToServer(HashMap<String, Object> request, String url) {
        try {
            var wrapRequest = requestResponseWrapper.wrapRequest(request);
            var webClient = webClientFactory.getWebClient(String.format("%s%s", camDigiKeyConfiguration.getServerBasedUrl(), url));
            var requestBodyUriSpec = webClient.post(); // start web request
            // add request and body
            requestBodyUriSpec.body(BodyInserters.fromValue(wrapRequest));
            // exchange() exposes the status code instead of raising on 4xx or 5xx, so non-success
            // answers are handled just below.
            ClientResponse clientResponse = requestBodyUriSpec.exchange().block();

            if (clientResponse == null || !clientResponse.statusCode().is2xxSuccessful()) {
                if (clientResponse != null) {
                    // Releasing the unread body frees the underlying connection before null is
                    // returned.
                    clientResponse.releaseBody().block();
                }
                return null;
            }

            String responseStr = clientResponse
                    .bodyToMono(String.class)
                    .block();

            if (responseStr == null) {
                return null;
            }

            // The whole JSON body, envelope included, is parsed into a map and handed to
            // unwrapResponse.
            var wrapResponse = objectMapper.readValue(responseStr, HashMap.class);
            return requestResponseWrapper.unwrapResponse(wrapResponse);
        } catch (Exception ex) {
            // Every failure, from wrapping through JSON parsing, is logged with its stack trace
            // and turned into null, which callers receive as "no answer".
            log.error(errorLogUtility.getErrorStackTrace(ex));
            return null;
        }
    }

    /**
     * Returns true only when the token has exactly three dot-separated parts and the third,
     * Base64-decoded, is a valid signature by the current signer certificate over the digest of
     * "part0.part1". Every failure, including a null token, an unobtainable certificate or bad
     * Base64, is logged and returns false.
     */
    private Boolean validateTokenSignature(String token) {
        try {
            String[] tokenParts = null;

            try {
                // A token containing '%' is treated as URL-encoded; for example "h.p.s%3D" decodes
                // to "h.p.s=" before splitting into three parts.
                if(token.contains("%")) { // URL encoded
                    tokenParts = URLDecoder.decode(token, "UTF-8")
                            .split("\\.");
                } else {
                    tokenParts = token
                            .split("\\.");
                }
            } catch (Exception ex) {
                // A null token fails here because contains throws; the exception is rethrown as a
                // format error and caught by the outer handler.
                throw new InvalidAccessTokenTypeException("invalid.token.format");
            }

            // "a.b" gives two parts and "a.b.c.d" gives four, so both are rejected; split drops
            // trailing empty strings, so "a.b." also yields two.
            if (tokenParts.length != 3) {
                throw new InvalidAccessTokenTypeException("invalid.token.format");
            }

            // 1. calculate hash
            final String combineStr = String.format("%s.%s", tokenParts[0], tokenParts[1]);
            // The digest covers the header and payload exactly as they appear in the token, joined
            // by the dot and encoded with the platform default charset.
            final byte[] dataToCheck = digestHelper.digest(combineStr.getBytes());

            // 2. get X509 certificate
            final X509Certificate signerCertificate = signerCertificateService.signerCertificate();

            // The certificate comes from SignerCertificateService, which returns either a cached
            // certificate or a freshly fetched one, and its public key checks the signature.
            SignatureHelper signatureHelper = new SignatureHelperImpl(signerCertificate.getPublicKey());

            byte[] decodedToken = null;

            // Any '-' or '_' marks the URL-safe alphabet, so "ab-_" is decoded as URL-safe and
            // "ab+/" as standard; a part with none of these characters decodes the same either
            // way.
            if (Pattern.compile("[-_]").matcher(tokenParts[2]).find()) {
                decodedToken = Base64.getUrlDecoder().decode(tokenParts[2].getBytes());
            } else {
                decodedToken = Base64.getDecoder().decode(tokenParts[2].getBytes());
            }

            // validateSignature receives the precomputed digest, not the raw "header.payload"
            // bytes.
            return signatureHelper.validateSignature(dataToCheck, decodedToken);
        } catch (Exception ex) {
            log.error(errorLogUtility.getErrorStackTrace(ex));
        }

        return false;
    }
    //endregion
}
