/*
 * Verifies RSA signatures through the inherited verifier and keeps the key text it was built from,
 * so callers can detect a newer key.
 */
package com.selvavel.common.security;

import java.security.interfaces.RSAPublicKey;

import org.springframework.security.jwt.crypto.sign.RsaVerifier;

public class SelvavelRsaSignatureVerifier extends RsaVerifier{

    private String jwtPublicKey;
    
    public SelvavelRsaSignatureVerifier(RSAPublicKey key, String jwtPublicKey) {
        super(key);
        this.jwtPublicKey = jwtPublicKey;
    }
    
    public boolean verifierUsesOldPublicKey(String newPublicKey) {
        // Any text differing from the stored key, including null, yields true.
        return !this.jwtPublicKey.equals(newPublicKey);
    }

}
