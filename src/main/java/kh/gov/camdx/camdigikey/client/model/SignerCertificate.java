package kh.gov.camdx.camdigikey.client.model;

import java.sql.Timestamp;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;

import lombok.Getter;
import lombok.Setter;

/**
 * The verified token-signer certificate, kept until validDate (the certificate's notAfter).
 */
@Entity
@Getter
@Setter
public class SignerCertificate {
    /**
     * Both text fields below are Lob, because a PEM certificate is far longer than the 255
     * characters JPA gives a String column by default.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** The signer's certificate as PEM. */
    @Lob
    private String certificate;

    /** The server's response text that carried the chain. */
    @Lob
    private String certificateChain;

    /**
     * A row is served only while this lies after the time the repository is given.
     */
    private Timestamp validDate;
}
