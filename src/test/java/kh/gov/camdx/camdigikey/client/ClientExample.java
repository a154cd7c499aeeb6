/*
 * Runs the client jobs in the order they depend on each other, against the server the settings
 * name. The domain list is refreshed before it is queried, and the login token must exist before
 * the person signs in. The auth token from that sign-in is exchanged for the user access token
 * used by info, status, refresh and logout, while the profile look-up takes the organization token
 * instead. A refresh ends the old token, so the later calls use the refreshed one. The test class
 * reuses data and signIn and builds its Spring context from this class.
 */
package kh.gov.camdx.camdigikey.client;

import java.util.HashMap;
import java.util.Map;

import kh.gov.camdx.camdigikey.client.configuration.CamDigiKeyConfiguration;
import kh.gov.camdx.camdigikey.client.connection.WebClientFactory;
import kh.gov.camdx.camdigikey.client.model.ClientDomain;
import kh.gov.camdx.camdigikey.client.repository.ClientDomainRepository;
import kh.gov.camdx.camdigikey.client.service.ClientDomainService;
import kh.gov.camdx.camdigikey.client.service.SSOAuthenticationService;
import kh.gov.camdx.camdigikey.client.service.SignerCertificateService;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * A caller's application: it scans the library, takes its settings from application.properties and
 * runs each job once, in the order a caller would, printing each result.
 */
@SpringBootApplication
public class ClientExample {
    public static void main(String[] args) throws Exception {
        // Closing the context in try-with-resources ends the application once the jobs are done.
        try (var context = SpringApplication.run(ClientExample.class, args)) {
            var configuration = context.getBean(CamDigiKeyConfiguration.class);
            var clientDomainService = context.getBean(ClientDomainService.class);
            var signerCertificateService = context.getBean(SignerCertificateService.class);
            var ssoAuthenticationService = context.getBean(SSOAuthenticationService.class);

            // Stores the server's list, which both existence checks below answer from.
            clientDomainService.refreshClientDomains();
            System.out.println("stored client domains: " + context.getBean(ClientDomainRepository.class).findAll().stream().map(ClientDomain::getDomain).toList());
            System.out.println(configuration.getClientDomain() + " is a client domain: " + clientDomainService.existsClientDomain(configuration.getClientDomain()));
            // This domain is not on the list, so the expected answer is false.
            System.out.println("unlisted.example is a client domain: " + clientDomainService.existsClientDomain("unlisted.example"));
            // Throws InvalidCertificateChainException when the server's chain does not lead to the
            // trusted root, as the tests expect.
            System.out.println("signer certificate: " + signerCertificateService.signerCertificate().getSubjectX500Principal());

            var organizationToken = ssoAuthenticationService.getOrganizationAccessToken();
            System.out.println("organization access token: " + organizationToken);
            // This login token goes into the sign-in URL below.
            var loginToken = ssoAuthenticationService.getLoginToken();
            System.out.println("login token: " + loginToken);

            // The person signs in at the server with the login token; the server hands the client an
            // auth token and an account token.
            var signIn = signIn(context.getBean(WebClientFactory.class), configuration, data(loginToken, "loginToken"), "012345678", "Sok Dara");
            System.out.println("signed in: " + signIn);

            // The sign-in answer is a raw Map, so authToken needs a cast.
            var userToken = ssoAuthenticationService.getUserAccessToken((String) signIn.get("authToken"));
            System.out.println("user access token: " + userToken);
            var accessToken = data(userToken, "accessToken");
            System.out.println("user info: " + ssoAuthenticationService.getUserInfo(accessToken));
            // Takes the organization token, not the user's; the look-up finds the person only
            // because the sign-in above registered them.
            System.out.println("profile look-up: " + ssoAuthenticationService.lookupUserProfile(data(organizationToken, "accessToken"), "012345678"));
            System.out.println("validateJwt: " + ssoAuthenticationService.validateJwt(accessToken));
            System.out.println("status: " + ssoAuthenticationService.getAccessTokenStatus(accessToken));

            var refreshed = ssoAuthenticationService.refreshUserAccessToken(accessToken);
            System.out.println("refreshed access token: " + refreshed);
            // The refresh ended the previous token, so the logout below must use the new one.
            accessToken = data(refreshed, "accessToken");
            System.out.println("account token verification: " + ssoAuthenticationService.verifyAccountToken((String) signIn.get("accountToken")));
            System.out.println("logout: " + ssoAuthenticationService.logoutAccessToken(accessToken));
            // Expected to answer is_valid false, as the tests check after a logout.
            System.out.println("validateJwt after logout: " + ssoAuthenticationService.validateJwt(accessToken));
        }
    }

    /** The value of key in the "data" of a server answer. */
    static String data(HashMap<String, Object> answer, String key) {
        // An error answer has no data map and a null answer has no map at all; either throws
        // NullPointerException here, and a non-string value throws ClassCastException.
        return (String) ((Map<?, ?>) answer.get("data")).get(key);
    }

    /** Stands for the person who signs in at the server, as the stand-in server of stubs/ offers it. */
    static Map<?, ?> signIn(WebClientFactory webClientFactory, CamDigiKeyConfiguration configuration, String loginToken, String personalCode, String name) throws Exception {
        // The whole request URL is passed as the base url, as getWebClient expects, so the request
        // names no further uri. The query values are appended as given, and block waits for the
        // answer.
        return webClientFactory.getWebClient(configuration.getServerBasedUrl() + "/sign-in?loginToken=" + loginToken + "&personalCode=" + personalCode + "&name=" + name)
                .get()
                .retrieve()
                .bodyToMono(Map.class)
                .block();
    }
}
