/*
 * Declares the client's token operations, each of which gives back the server's answer as a map.
 * All of them except validateJwt declare InvalidTokenSignatureException, and the tests expect it
 * whenever a token's signature does not check.
 */
package kh.gov.camdx.camdigikey.client.service;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import kh.gov.camdx.camdigikey.client.exception.InvalidTokenSignatureException;

public interface SSOAuthenticationService {
    /**
     * Declares no checked exception: the tests expect is_valid false, not an exception, for a
     * forged or unsigned token.
     */
    HashMap<String, Object> validateJwt(String jwt);

    HashMap<String, Object> getOrganizationAccessToken() throws InvalidTokenSignatureException;

    HashMap<String, Object> getLoginToken() throws InvalidTokenSignatureException;

    /**
     * In the tests, authCode is the auth token that the sign-in answer holds.
     */
    HashMap<String, Object> getUserAccessToken(String authCode) throws InvalidTokenSignatureException, UnsupportedEncodingException;

    HashMap<String, Object> getUserInfo(String accessToken) throws InvalidTokenSignatureException;

    HashMap<String, Object> refreshUserAccessToken(String accessToken) throws InvalidTokenSignatureException;

    HashMap<String, Object> getAccessTokenStatus(String accessToken) throws InvalidTokenSignatureException;

    HashMap<String, Object> logoutAccessToken(String accessToken) throws InvalidTokenSignatureException;

    /**
     * In the tests, accessToken is an organization access token.
     */
    HashMap<String, Object> lookupUserProfile(String accessToken, String personalCode) throws InvalidTokenSignatureException;

    HashMap<String, Object> verifyAccountToken(String accountToken) throws InvalidTokenSignatureException;
}
