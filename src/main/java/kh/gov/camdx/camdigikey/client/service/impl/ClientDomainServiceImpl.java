/*
 * Replaces the locally stored list of client domains with the list served by the CamDigiKey
 * server, and answers membership checks against that stored list. refreshClientDomains fetches,
 * parses and rewrites the table in one transaction. existsClientDomain only reads what the last
 * successful refresh wrote, so lookups see no new domain until a refresh runs.
 */
package kh.gov.camdx.camdigikey.client.service.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.SSLException;
import javax.transaction.Transactional;

import kh.gov.camdx.camdigikey.client.configuration.CamDigiKeyConfiguration;
import kh.gov.camdx.camdigikey.client.connection.WebClientFactory;
import kh.gov.camdx.camdigikey.client.model.ClientDomain;
import kh.gov.camdx.camdigikey.client.repository.ClientDomainRepository;
import kh.gov.camdx.camdigikey.client.service.ClientDomainService;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class ClientDomainServiceImpl implements ClientDomainService {
    private final CamDigiKeyConfiguration camDigiKeyConfiguration;
    private final WebClientFactory webClientFactory;
    private final ObjectMapper objectMapper;
    private final ClientDomainRepository clientDomainRepository;

    /**
     * Blocks on a GET of the clients endpoint, parses the JSON body into a map and rewrites the
     * table only when "error" is 0. Any other code leaves the stored domains untouched, and a
     * missing "error" key throws on unboxing.
     */
    @Override
    @Transactional
    public void refreshClientDomains() throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException, SSLException, JsonProcessingException {
        var connection = webClientFactory.getWebClient(camDigiKeyConfiguration.getServerBasedUrl() + "/api/v1.5/clients");
        var responseStr = connection.get()
                .retrieve()
                .bodyToMono(String.class)
                .block();

        var response = objectMapper.readValue(responseStr, HashMap.class);

        if ((Integer)response.get("error") == 0) {
            clientDomainRepository.deleteAll();
            // Flushing sends the deletes to the database, so the old rows are gone before the
            // first new row is inserted.
            clientDomainRepository.flush();

            for(var clientDomainStr: (ArrayList<String>)response.get("data")) {
                var clientDomain = new ClientDomain();
                clientDomain.setDomain(clientDomainStr);
                // Each string in "data" becomes one row, flushed as soon as it is saved.
                clientDomainRepository.saveAndFlush(clientDomain);
            }

            clientDomainRepository.findAll();
        }
    }

    @Override
    public boolean existsClientDomain(String domain) {
        return clientDomainRepository.existsClientDomainByDomain(domain);
    }
}
