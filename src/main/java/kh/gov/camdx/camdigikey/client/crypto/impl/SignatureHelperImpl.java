/*
 * Verifies SHA256withRSA signatures under the key given at construction, with a new Signature for
 * each call. The stubs/ server signs the SHA-256 digest of header.payload, so its tokens verify
 * only when data is that digest.
 */
package kh.gov.camdx.camdigikey.client.crypto.impl;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;

import kh.gov.camdx.camdigikey.client.crypto.SignatureHelper;

import lombok.AllArgsConstructor;

/**
 * Checks SHA256withRSA signatures under one public key.
 */
@AllArgsConstructor
public class SignatureHelperImpl implements SignatureHelper {
    private final PublicKey publicKey;

    @Override
    public boolean validateSignature(byte[] data, byte[] signature) throws GeneralSecurityException {
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(publicKey);
        verifier.update(data);
        return verifier.verify(signature);
    }
}
