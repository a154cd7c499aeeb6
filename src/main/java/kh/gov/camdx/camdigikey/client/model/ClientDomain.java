/*
 * JPA entity with one domain string per row and a key that the database generates.
 */
package kh.gov.camdx.camdigikey.client.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import lombok.Getter;
import lombok.Setter;

/**
 * One domain of the server's client domain list.
 */
@Entity
@Getter
@Setter
public class ClientDomain {
    /**
     * With IDENTITY, id stays null until the row is inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String domain;
}
