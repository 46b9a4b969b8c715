/*
 * Shows that JwtReader.fromToken looks in the token header before its claims, while
 * fromTokenClaims looks in the claims only, and that absent fields give an empty Optional.
 */
package com.selvavel.common.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.springframework.security.jwt.Jwt;
import org.springframework.security.jwt.JwtHelper;
import org.springframework.security.jwt.crypto.sign.MacSigner;

class JwtReaderTest {

    /**
     * "kid" is set in both the header and the claims with different values, so each lookup shows
     * which part it read.
     */
    private final Jwt jwt = JwtHelper.encode("{\"sub\":\"bob\",\"ten\":\"t1\",\"kid\":\"from-claims\"}", new MacSigner("secret"), Map.of("kid", "from-header"));

    @Test
    void headerFieldsWinOverClaimsAndMissingFieldsAreEmpty() {
        assertEquals(Optional.of("from-header"), JwtReader.fromToken("kid", jwt));
        assertEquals(Optional.of("bob"), JwtReader.fromToken("sub", jwt));
        assertEquals(Optional.of("from-claims"), JwtReader.fromTokenClaims("kid", jwt));
        // A token decoded from its encoded string gives the same claim.
        assertEquals(Optional.of("t1"), JwtReader.fromTokenClaims("ten", JwtHelper.decode(jwt.getEncoded())));
        assertFalse(JwtReader.fromToken("missing", jwt).isPresent());
        // "alg" exists only in the header, so the claims-only lookup finds nothing.
        assertFalse(JwtReader.fromTokenClaims("alg", jwt).isPresent());
    }
}
