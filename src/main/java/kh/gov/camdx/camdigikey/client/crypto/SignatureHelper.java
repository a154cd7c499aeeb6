package kh.gov.camdx.camdigikey.client.crypto;

import java.security.GeneralSecurityException;

/**
 * Checks a signature over raw bytes. The key and algorithm are the implementation's choice.
 */
public interface SignatureHelper {
    /**
     * @param data is the signed data
     * @param signature is the signature over data
     * @return true if signature is a valid signature of data
     */
    boolean validateSignature(byte[] data, byte[] signature) throws GeneralSecurityException;
}
