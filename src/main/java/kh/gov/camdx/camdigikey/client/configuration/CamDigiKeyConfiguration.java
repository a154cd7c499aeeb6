package kh.gov.camdx.camdigikey.client.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The camdigikey.* settings: where the server is, who this client is, and the files that hold the
 * client's TLS key and the trusted root certificate.
 */
@Configuration
@ConfigurationProperties(prefix = "camdigikey")
@Getter
@Setter
public class CamDigiKeyConfiguration {
    private String serverBasedUrl;
    private String clientId;
    private String clientDomain;
    /** Path of the PKCS12 file that holds the client's TLS key and its chain. */
    private String keyStore;
    private String keyStorePassword;
    private String keyAlias;
    /** Path of the PEM file of the root that the server's certificates are issued by. */
    private String trustedRootCert;

    /**
     * Read once, when the context starts. A missing or unreadable file stops startup with
     * IOException, and text that is not an X.509 certificate stops it with CertificateException.
     */
    @Bean
    public X509Certificate trustedRootCert() throws IOException, CertificateException {
        try (InputStream inputStream = Files.newInputStream(Path.of(trustedRootCert))) {
            // generateCertificate reads only one certificate, so a PEM file holding several yields
            // its first.
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(inputStream);
        }
    }
}
