package kh.gov.camdx.camdigikey.client.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.springframework.stereotype.Component;

@Component
public class DigestHelper {
    /**
     * @param data is the bytes to hash
     * @return the SHA-256 digest of data
     */
    public byte[] digest(byte[] data) throws NoSuchAlgorithmException {
        // A new MessageDigest on each call, because an instance holds state between updates.
        return MessageDigest.getInstance("SHA-256").digest(data);
    }
}
