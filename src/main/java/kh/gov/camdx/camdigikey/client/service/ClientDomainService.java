/*
 * Declares upkeep of the stored client domain list. The tests expect a refresh to replace the
 * rows, to keep them when the server answers an error, and expect lookups to read those rows.
 */
package kh.gov.camdx.camdigikey.client.service;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;

import javax.net.ssl.SSLException;

public interface ClientDomainService {
    void refreshClientDomains() throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException, SSLException, JsonProcessingException;

    boolean existsClientDomain(String domain);
}
