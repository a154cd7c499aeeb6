/*
 * Declares the one operation that gives the token-signer certificate. The tests expect
 * InvalidCertificateChainException, and no stored row, when the server's chain does not lead to
 * the trusted root.
 */
package kh.gov.camdx.camdigikey.client.service;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.naming.InvalidNameException;
import javax.net.ssl.SSLException;

import kh.gov.camdx.camdigikey.client.exception.InvalidCertificateChainException;

public interface SignerCertificateService {
    X509Certificate signerCertificate() throws JsonProcessingException, NoSuchAlgorithmException, KeyStoreException, CertificateException, SSLException, UnrecoverableEntryException, InvalidNameException, InvalidCertificateChainException;
}
