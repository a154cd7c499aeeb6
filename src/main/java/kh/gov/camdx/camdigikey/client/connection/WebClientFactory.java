package kh.gov.camdx.camdigikey.client.connection;

import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLException;

import kh.gov.camdx.camdigikey.client.configuration.CamDigiKeyConfiguration;

import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.netty.http.client.HttpClient;

/**
 * Makes WebClients that talk to the server over mutual TLS: the client presents the key store
 * entry keyAlias and trusts only the trusted root certificate.
 */
@Component
public class WebClientFactory {
    private final HttpClient httpClient;

    /**
     * The key store is read only here, so a changed file or password takes effect only after a
     * restart. Every WebClient shares this one HttpClient and its connection pool.
     */
    public WebClientFactory(CamDigiKeyConfiguration camDigiKeyConfiguration, X509Certificate trustedRootCert) throws IOException, GeneralSecurityException {
        // One password opens both the store and the keyAlias entry. A null setting throws
        // NullPointerException.
        var password = camDigiKeyConfiguration.getKeyStorePassword().toCharArray();
        var keyStore = KeyStore.getInstance("PKCS12");

        try (InputStream inputStream = Files.newInputStream(Path.of(camDigiKeyConfiguration.getKeyStore()))) {
            keyStore.load(inputStream, password);
        }

        // An alias that is not in the store gives null, so the next line throws
        // NullPointerException. An entry that holds no private key fails this cast.
        var clientEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(camDigiKeyConfiguration.getKeyAlias(), new KeyStore.PasswordProtection(password));
        var clientChain = clientEntry.getCertificateChain();

        // Arrays.copyOf turns the Certificate[] chain into the X509Certificate[] that keyManager
        // takes. It throws ArrayStoreException if an element is not X.509. Only trustedRootCert is
        // trusted, not the JDK's default roots.
        SslContext sslContext = SslContextBuilder.forClient()
                .keyManager(clientEntry.getPrivateKey(), Arrays.copyOf(clientChain, clientChain.length, X509Certificate[].class))
                .trustManager(trustedRootCert)
                .build();
        this.httpClient = HttpClient.create().secure(sslSpec -> sslSpec.sslContext(sslContext));
    }

    /**
     * @param url is the whole url of the api; the callers send their request to it without a uri
     * @return a WebClient whose base url is url
     */
    public WebClient getWebClient(String url) throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException, SSLException {
        // A new builder on each call. The base url is the whole api url, so callers add no uri.
        return WebClient.builder()
                .baseUrl(url)
                .clientConnector(new ReactorClientHttpConnector(httpClient))
                .build();
    }
}
