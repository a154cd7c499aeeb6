/*
 * Supplies the X509 certificate whose key verifies token signatures, caching it in a repository.
 * signerCertificate first looks for a stored certificate still valid at the current time. If there
 * is none, it downloads the certificate chain from the CamDigiKey server, checks that the chain
 * leads to the injected trusted root, and stores the first certificate with its expiry. The chain
 * check walks issuer links using compareTwoPrincipal, which matches distinguished names by their
 * RDN sets.
 */
package kh.gov.camdx.camdigikey.client.service.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLException;
import javax.security.auth.x500.X500Principal;

import kh.gov.camdx.camdigikey.client.configuration.CamDigiKeyConfiguration;
import kh.gov.camdx.camdigikey.client.connection.WebClientFactory;
import kh.gov.camdx.camdigikey.client.exception.InvalidCertificateChainException;
import kh.gov.camdx.camdigikey.client.model.SignerCertificate;
import kh.gov.camdx.camdigikey.client.repository.SignerCertificateRepository;
import kh.gov.camdx.camdigikey.client.service.SignerCertificateService;

import lombok.AllArgsConstructor;

import org.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;

@AllArgsConstructor
@Component
public class SignerCertificateServiceImpl implements SignerCertificateService {
    private final WebClientFactory webClientFactory;
    private final CamDigiKeyConfiguration camDigiKeyConfiguration;
    private final ObjectMapper objectMapper;
    private final X509Certificate trustedRootCert;

    private final SignerCertificateRepository signerCertificateRepository;

    /**
     * A stored row is parsed straight from its PEM; the chain and validity checks run only on the
     * fetch path. A fetched certificate is saved with validDate set to its notAfter time, so the
     * cached row stops matching once it expires and the next call fetches again.
     */
    @Override
    public X509Certificate signerCertificate() throws JsonProcessingException, NoSuchAlgorithmException, KeyStoreException, CertificateException, SSLException, UnrecoverableEntryException, InvalidNameException, InvalidCertificateChainException {
        var signerCertificate = signerCertificateRepository.getFirstSignerCertificateByValidDateAfter(new Timestamp(new Date().getTime()));
        X509Certificate signerCert = null;

        if (signerCertificate == null) {
            var result = getCertificateFromCamDigiKey();
            signerCertificate = new SignerCertificate();
            signerCert = (X509Certificate) result.get("signer_cert");
            // The stored PEM is the first in the chain, the same certificate returned as
            // signer_cert.
            signerCertificate.setCertificate(((ArrayList<String>)result.get("cert_chain")).get(0));
            // The chain column receives the full raw JSON response text, not just the PEM list.
            signerCertificate.setCertificateChain((String) result.get("cert_chain_str"));
            signerCertificate.setValidDate(new Timestamp(signerCert.getNotAfter().getTime()));
            signerCertificateRepository.save(signerCertificate);
        } else {
            signerCert = loadX509CertificateFromPem(signerCertificate.getCertificate());
        }

        return signerCert;
    }

    /**
     * Throws InvalidCertificateChainException when the chain does not reach the trusted root,
     * which includes an empty "data" list. Throws a CertificateException when the first
     * certificate, the signer, is expired or not yet valid.
     */
    private HashMap<String, Object> getCertificateFromCamDigiKey() throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException, SSLException, JsonProcessingException, CertificateException, InvalidNameException, InvalidCertificateChainException {
        WebClient connection = webClientFactory.getWebClient(camDigiKeyConfiguration.getServerBasedUrl() + "/api/v1.5/certificates/access-token-certificate-chain");
        var responseStr = connection.get()
                .retrieve()
                .bodyToMono(String.class)
                .block();

        var response = objectMapper.readValue(responseStr, HashMap.class);
        var responseList = (ArrayList<String>)response.get("data");
        var signerCertChain = new X509Certificate[responseList.size()];
        int i = 0;
        HashMap<String, Object> result = new HashMap<>();
        result.put("cert_chain", responseList);
        result.put("cert_chain_str", responseStr);

        for (var pemStr : responseList) {
            signerCertChain[i++] = loadX509CertificateFromPem(pemStr);
        }

        if (!verifyCertificateChain(trustedRootCert, signerCertChain)) {
            throw new InvalidCertificateChainException("Invalid certificate chain validation of signer certificate");
        }

        // load signer certificate
        signerCertChain[0].checkValidity();
        result.put("signer_cert", signerCertChain[0]);

        return result;
    }

    /**
     * Uses the Bouncy Castle CertificateFactory engine directly; the PEM text becomes bytes in the
     * platform default charset, and a null argument throws NullPointerException.
     */
    public X509Certificate loadX509CertificateFromPem(String pemContent) throws CertificateException {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(pemContent.getBytes());
        CertificateFactory certificateFactory = new CertificateFactory();
        return (X509Certificate) certificateFactory.engineGenerateCertificate(byteArrayInputStream);
    }

    /**
     * Compare two X500Principal if they are the same
     * @param p1 is first parameter
     * @param p2 is second parameter
     * @return true if they are the same otherwise false
     */
    private boolean compareTwoPrincipal(X500Principal p1, X500Principal p2) throws InvalidNameException  {
        // Turning both names into RDN lists makes the match independent of RDN order: "CN=A,O=B"
        // and "O=B,CN=A" compare equal.
        List<Rdn> rdn1 = new LdapName(p1.getName()).getRdns();
        List<Rdn> rdn2 = new LdapName(p2.getName()).getRdns();

        // The size check stops a name from matching one with extra RDNs, which containsAll alone
        // would accept.
        if(rdn1.size() != rdn2.size())
            return false;

        return rdn1.containsAll(rdn2);
    }

    /**
     * Verify certificate chain
     * @param trustedRootCert is the trusted root certificate
     * @param certificates is an array of X509Certificate
     */
    private boolean verifyCertificateChain(X509Certificate trustedRootCert, X509Certificate[] certificates) throws InvalidNameException {
        // An empty chain has no signer to check.
        if (certificates.length == 0) {
            return false;
        }

        try {
            // walk from the signer certificate up to the root authority
            X509Certificate current = certificates[0];
            // The loop runs at most one step per certificate, so issuer links that loop back end
            // in false instead of spinning. For [signer, intermediate], step 0 verifies the signer
            // with the intermediate's key and moves up; step 1 finds the intermediate issued by
            // the root, verifies it with the root key and returns true.
            for (int step = 0; step < certificates.length; step++) {
                // test if it is issued by the root authority
                if (compareTwoPrincipal(trustedRootCert.getSubjectX500Principal(), current.getIssuerX500Principal())) {
                    // verify throws on a signature mismatch, and the catch below turns that into
                    // false.
                    current.verify(trustedRootCert.getPublicKey());
                    return true;
                }

                // find the issuer of the current certificate in the chain
                X509Certificate issuer = null;
                // The search starts at index 0, so a self-issued certificate can be found as its
                // own issuer.
                for (int j = 0; j < certificates.length; j++) {
                    if (compareTwoPrincipal(certificates[j].getSubjectX500Principal(), current.getIssuerX500Principal())) {
                        issuer = certificates[j];
                        break;
                    }
                }

                if (issuer == null) {
                    return false;
                }

                // An issuer within the chain must be a certificate authority and valid now.
                issuer.checkValidity();
                // getBasicConstraints returns -1 for a certificate that is not a CA, so such an
                // issuer ends the walk with false.
                if (issuer.getBasicConstraints() < 0) {
                    return false;
                }

                current.verify(issuer.getPublicKey());
                current = issuer;
            }
        } catch (Exception ex) {
            return false;
        }

        // Reached when the steps run out without meeting a certificate whose issuer is the root's
        // subject.
        return false;
    }
}
