/*
 * Tests each client job through the Spring context of ClientExample, over mutual TLS to the server
 * in stubs/. That server runs as a separate process started once for the class, with keys made by
 * stubs/pki.sh. State is shared across tests and their order is not fixed. The state includes that
 * process's in-memory tokens and sign-ins, the beans and database rows, and the files domains.txt
 * and chain.pem, which that server rereads on each request. So every test that depends on stored
 * rows first clears or refreshes them, and every test that rewrites a file or the configuration
 * restores it in a finally block.
 */
package kh.gov.camdx.camdigikey.client;

import static kh.gov.camdx.camdigikey.client.ClientExample.data;
import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.management.UnixOperatingSystemMXBean;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kh.gov.camdx.camdigikey.client.configuration.CamDigiKeyConfiguration;
import kh.gov.camdx.camdigikey.client.connection.WebClientFactory;
import kh.gov.camdx.camdigikey.client.exception.InvalidCertificateChainException;
import kh.gov.camdx.camdigikey.client.exception.InvalidTokenSignatureException;
import kh.gov.camdx.camdigikey.client.model.ClientDomain;
import kh.gov.camdx.camdigikey.client.repository.ClientDomainRepository;
import kh.gov.camdx.camdigikey.client.repository.SignerCertificateRepository;
import kh.gov.camdx.camdigikey.client.service.ClientDomainService;
import kh.gov.camdx.camdigikey.client.service.SSOAuthenticationService;
import kh.gov.camdx.camdigikey.client.service.impl.SignerCertificateServiceImpl;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Each job through the services as the example application joins them, over mutual TLS to the
 * stand-in server of stubs/, which is started here with keys of its own.
 */
@SpringBootTest(classes = ClientExample.class)
class ClientJobsTest {
    /**
     * Directory that pki.sh fills and the stubs/ server reads; a rewrite of DOMAINS or CHAIN
     * changes that server's very next answer.
     */
    static final Path PKI = Path.of("target/pki");
    static final Path DOMAINS = PKI.resolve("domains.txt");
    static final Path CHAIN = PKI.resolve("chain.pem");
    /**
     * The stubs/ server strips lines and drops empty ones, so the trailing newline adds no domain.
     */
    static final String LISTED_DOMAINS = "client.example\nother.example\n";
    /**
     * Compared through Map.equals with the maps the services return, so map type and key order do
     * not matter.
     */
    static final Map<String, String> PERSON = Map.of("personalCode", "012345678", "name", "Sok Dara");
    static Process standIn;

    @Autowired CamDigiKeyConfiguration configuration;
    @Autowired WebClientFactory webClientFactory;
    @Autowired ObjectMapper objectMapper;
    @Autowired ClientDomainService clientDomainService;
    @Autowired ClientDomainRepository clientDomainRepository;
    /**
     * The implementation type is injected because the tests call its loadX509CertificateFromPem
     * and its constructor.
     */
    @Autowired SignerCertificateServiceImpl signerCertificateService;
    @Autowired SignerCertificateRepository signerCertificateRepository;
    @Autowired SSOAuthenticationService sso;

    @BeforeAll
    static void startStandIn() throws Exception {
        // Makes the keys, certificates and chain in target/pki; a non-zero exit fails setup, so no
        // test of the class runs.
        assertEquals(0, new ProcessBuilder("bash", "stubs/pki.sh", PKI.toString()).inheritIO().start().waitFor());
        // Written before the server starts, so its first clients request finds the list.
        Files.writeString(DOMAINS, LISTED_DOMAINS);
        // Runs the server from source with port 18443 and target/pki. Errors go to the test
        // output, while stdout stays piped so the next line can read it.
        standIn = new ProcessBuilder("java", "stubs/SsoServer.java", "18443", PKI.toString()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the server prints ready, which it does once it listens, so no test calls it
        // earlier.
        assertEquals("ready", new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine());
    }

    @AfterAll
    static void stopStandIn() {
        // Ending the process drops every token and sign-in the server keeps in memory.
        standIn.destroy();
    }

    /** The person signs in at the stand-in; its answer holds authToken and accountToken. */
    Map<?, ?> signIn() throws Exception {
        // Takes a fresh login token through the service for each sign-in.
        return ClientExample.signIn(webClientFactory, configuration, data(sso.getLoginToken(), "loginToken"), PERSON.get("personalCode"), PERSON.get("name"));
    }

    String userAccessToken() throws Exception {
        // Exchanges the auth token of a fresh sign-in for a user access token.
        return data(sso.getUserAccessToken((String) signIn().get("authToken")), "accessToken");
    }

    String organizationAccessToken() throws Exception {
        return data(sso.getOrganizationAccessToken(), "accessToken");
    }

    Object status(String accessToken) throws Exception {
        // The stubs/ server reports true here until refresh or logout ends the token.
        return ((Map<?, ?>) sso.getAccessTokenStatus(accessToken).get("data")).get("status");
    }

    X509Certificate certificate(String pemFile) throws Exception {
        // Parses a PEM file from pki.sh with the service's own parser, so both sides of a
        // comparison are decoded alike.
        return signerCertificateService.loadX509CertificateFromPem(Files.readString(PKI.resolve(pemFile)));
    }

    // ClientDomainService

    @Test
    void refreshClientDomainsReplacesTheStoredDomains() throws Exception {
        // A list with a stale entry first, so the second refresh must drop old.example rather than
        // add to what is stored.
        Files.writeString(DOMAINS, "client.example\nold.example\n");
        clientDomainService.refreshClientDomains();
        Files.writeString(DOMAINS, LISTED_DOMAINS);
        clientDomainService.refreshClientDomains();
        // After the second refresh, only the two listed domains may remain.
        assertEquals(List.of("client.example", "other.example"), clientDomainRepository.findAll().stream().map(ClientDomain::getDomain).toList());
    }

    @Test
    void existsClientDomainAnswersFromTheStoredDomains() throws Exception {
        // Refreshes first, because the check reads stored rows and no test order is guaranteed.
        clientDomainService.refreshClientDomains();
        assertTrue(clientDomainService.existsClientDomain("client.example"));
        assertFalse(clientDomainService.existsClientDomain("unlisted.example"));
    }

    @Test
    void refreshClientDomainsKeepsTheStoredDomainsWhenTheServerAnswersAnError() throws Exception {
        clientDomainService.refreshClientDomains();
        // Without the file, the stubs/ server answers the clients request with error 1 instead of
        // a list.
        Files.delete(DOMAINS);
        // There is no catch, so the test fails if the refresh throws; either way, the finally
        // restores the file for later tests.
        try {
            clientDomainService.refreshClientDomains();
        } finally {
            Files.writeString(DOMAINS, LISTED_DOMAINS);
        }
        // A domain from the first refresh is still present, so the error answer left the rows in
        // place.
        assertTrue(clientDomainService.existsClientDomain("other.example"));
    }

    // SignerCertificateService

    @Test
    void signerCertificateIsTheServersTokenSigner() throws Exception {
        // The table is emptied so the certificate must come from the server's chain, not from a
        // stored row.
        signerCertificateRepository.deleteAll();
        // Certificate equality compares the encoded bytes, so this checks for exactly the signer
        // certificate that pki.sh made.
        assertEquals(certificate("signer.pem"), signerCertificateService.signerCertificate());
    }

    @Test
    void signerCertificateIsServedFromTheStoredRowUntilItExpires() throws Exception {
        signerCertificateRepository.deleteAll();
        assertEquals(signerCertificateService.signerCertificate(), signerCertificateService.signerCertificate());
        // One row after two calls: the second call did not store another.
        assertEquals(1, signerCertificateRepository.count());
    }

    @Test
    void chainThatDoesNotLeadToTheTrustedRootIsRefusedAndNotStored() throws Exception {
        signerCertificateRepository.deleteAll();
        // A second service that trusts client.pem in place of the configured root, so the server's
        // chain is expected not to lead to it.
        var service = new SignerCertificateServiceImpl(webClientFactory, configuration, objectMapper, certificate("client.pem"), signerCertificateRepository);
        assertThrows(InvalidCertificateChainException.class, service::signerCertificate);
        // The refused chain left no row.
        assertEquals(0, signerCertificateRepository.count());
    }

    @Test
    void chainThroughAnIssuerThatIsNoValidAuthorityIsRefused() throws Exception {
        signerCertificateRepository.deleteAll();
        // Saved so that the finally can put the chain back for later tests.
        String chain = Files.readString(CHAIN);
        try {
            for (String refused : List.of("stray.pem", "lapsed.pem")) {
                // Each refusal stores nothing, so the next iteration fetches the replaced file
                // again.
                Files.copy(PKI.resolve(refused), CHAIN, StandardCopyOption.REPLACE_EXISTING);
                // The file name is the failure message, showing which case was accepted.
                assertThrows(InvalidCertificateChainException.class, signerCertificateService::signerCertificate, refused);
            }
        } finally {
            Files.writeString(CHAIN, chain);
        }
    }

    // SSOAuthenticationService

    @Test
    void validateJwtAnswersValidWithTheStatusForAnActiveToken() throws Exception {
        // A fresh user token must be valid, with status true in its payload.
        var answer = sso.validateJwt(userAccessToken());
        assertEquals(true, answer.get("is_valid"));
        assertEquals(true, ((Map<?, ?>) answer.get("payload")).get("status"));
    }

    @Test
    void getOrganizationAccessTokenGivesAToken() throws Exception {
        assertNotNull(organizationAccessToken());
    }

    @Test
    void getLoginTokenGivesAToken() throws Exception {
        assertNotNull(data(sso.getLoginToken(), "loginToken"));
    }

    @Test
    void getUserAccessTokenGivesAToken() throws Exception {
        assertNotNull(userAccessToken());
    }

    @Test
    void getUserInfoGivesThePerson() throws Exception {
        assertEquals(PERSON, sso.getUserInfo(userAccessToken()).get("payload"));
    }

    @Test
    void getLoginTokenFromAPathTheServerDoesNotKnowIsNullAndLeavesNoConnectionOpen() throws Exception {
        // This cast holds only on JVMs for Unix-like systems, whose bean counts open file
        // descriptors.
        var openFiles = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        String serverBasedUrl = configuration.getServerBasedUrl();
        // Changes the shared configuration bean, and the test relies on the service reading the
        // URL at each call. The stubs/ server answers 404 for paths outside /api/ and /sign-in,
        // and the finally restores the URL.
        configuration.setServerBasedUrl(serverBasedUrl + "/moved");
        long before = openFiles.getOpenFileDescriptorCount();
        try {
            // If each of the twenty calls left its connection open, the count would rise by about
            // twenty.
            for (int i = 0; i < 20; i++) {
                assertNull(sso.getLoginToken());
            }
        } finally {
            configuration.setServerBasedUrl(serverBasedUrl);
        }
        // Fewer than ten new descriptors allows for unrelated files while ruling out one per call.
        assertTrue(openFiles.getOpenFileDescriptorCount() - before < 10);
    }

    @Test
    void getUserInfoHandsAnErrorAnswerBackAsItCame() throws Exception {
        // An organization token is not a user token, so the stubs/ server's user-info answers
        // error 1 with a message.
        var answer = sso.getUserInfo(organizationAccessToken());
        // Exactly these two keys: the service must pass the error answer back without adding or
        // dropping fields.
        assertEquals(Set.of("error", "message"), answer.keySet());
        assertEquals(1, answer.get("error"));
    }

    @Test
    void refreshUserAccessTokenReplacesTheToken() throws Exception {
        String accessToken = userAccessToken();
        // The stubs/ server ends the old token and issues a new user token for the same person.
        String refreshed = data(sso.refreshUserAccessToken(accessToken), "accessToken");
        assertEquals(PERSON, sso.getUserInfo(refreshed).get("payload"));
        // The old token is now reported as ended.
        assertEquals(false, status(accessToken));
    }

    @Test
    void getAccessTokenStatusAnswersTrueForAnActiveToken() throws Exception {
        assertEquals(true, status(userAccessToken()));
    }

    @Test
    void logoutAccessTokenEndsTheToken() throws Exception {
        String accessToken = userAccessToken();
        // error 0 is the stubs/ server's success code.
        assertEquals(0, sso.logoutAccessToken(accessToken).get("error"));
        assertEquals(false, status(accessToken));
        // The token's signature still checks after logout, so for this to pass, validateJwt must
        // also take the ended status into account.
        assertEquals(false, sso.validateJwt(accessToken).get("is_valid"));
    }

    @Test
    void lookupUserProfileGivesAPersonWhoSignedIn() throws Exception {
        // The sign-in registers the person at the server, which the look-up needs to find them.
        signIn();
        assertEquals(PERSON, sso.lookupUserProfile(organizationAccessToken(), PERSON.get("personalCode")).get("data"));
    }

    @Test
    void verifyAccountTokenGivesTheAccountsPerson() throws Exception {
        // The account token comes from the sign-in answer.
        assertEquals(PERSON, sso.verifyAccountToken((String) signIn().get("accountToken")).get("data"));
    }

    @Test
    void tokenWhoseSignatureDoesNotCheckIsRefused() throws Exception {
        String[] parts = userAccessToken().split("\\.");
        // Keeps the header and signature but swaps in another payload, so the signature no longer
        // covers header.payload.
        String forged = parts[0] + "." + Base64.getUrlEncoder().withoutPadding().encodeToString("{\"sub\":\"999999999\"}".getBytes()) + "." + parts[2];
        // assertAll runs every call and reports each one that did not throw.
        assertAll(
                () -> assertThrows(InvalidTokenSignatureException.class, () -> sso.getUserAccessToken(forged)),
                () -> assertThrows(InvalidTokenSignatureException.class, () -> sso.getUserInfo(forged)),
                () -> assertThrows(InvalidTokenSignatureException.class, () -> sso.refreshUserAccessToken(forged)),
                () -> assertThrows(InvalidTokenSignatureException.class, () -> sso.getAccessTokenStatus(forged)),
                () -> assertThrows(InvalidTokenSignatureException.class, () -> sso.logoutAccessToken(forged)),
                () -> assertThrows(InvalidTokenSignatureException.class, () -> sso.lookupUserProfile(forged, "999999999")),
                () -> assertThrows(InvalidTokenSignatureException.class, () -> sso.verifyAccountToken(forged)));
        // validateJwt answers is_valid false instead of throwing, and does so also for a token
        // with no signature part.
        assertEquals(false, sso.validateJwt(forged).get("is_valid"));
        assertEquals(false, sso.validateJwt(parts[0] + "." + parts[1]).get("is_valid"));
    }
}
