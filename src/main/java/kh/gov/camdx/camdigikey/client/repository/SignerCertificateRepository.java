/*
 * Spring Data repository of stored signer certificates.
 */
package kh.gov.camdx.camdigikey.client.repository;

import java.sql.Timestamp;

import kh.gov.camdx.camdigikey.client.model.SignerCertificate;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SignerCertificateRepository extends JpaRepository<SignerCertificate, Long> {
    /**
     * Derived query that gives one row whose validDate is later than the argument, or null when
     * there is no such row.
     */
    SignerCertificate getFirstSignerCertificateByValidDateAfter(Timestamp validDate);
}
