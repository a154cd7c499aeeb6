/*
 * Checked exception that carries only a message.
 */
package kh.gov.camdx.camdigikey.client.exception;

public class InvalidAccessTokenTypeException extends Exception {
    public InvalidAccessTokenTypeException(String message) {
        super(message);
    }
}
