/*
 * Checked exception that carries only a message.
 */
package kh.gov.camdx.camdigikey.client.exception;

public class InvalidTokenSignatureException extends Exception {
    public InvalidTokenSignatureException(String message) {
        super(message);
    }
}
