/*
 * Spring Data repository of ClientDomain rows.
 */
package kh.gov.camdx.camdigikey.client.repository;

import kh.gov.camdx.camdigikey.client.model.ClientDomain;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ClientDomainRepository extends JpaRepository<ClientDomain, Long> {
    /**
     * Derived query that is true when any row's domain equals the argument.
     */
    boolean existsClientDomainByDomain(String domain);
}
