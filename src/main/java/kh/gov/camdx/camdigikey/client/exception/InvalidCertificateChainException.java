/*
 * Checked exception that carries only a message.
 */
package kh.gov.camdx.camdigikey.client.exception;

public class InvalidCertificateChainException extends Exception {
    public InvalidCertificateChainException(String message) {
        super(message);
    }
}
