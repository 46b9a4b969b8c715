/*
 * Checks that toAuthorization turns basic credentials into a "Basic " header holding the Base64 of
 * their UTF-8 text, and returns OAuth credentials as their stored string.
 */
package com.selvavel.common.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selvavel.model.authentication.SelvavelBasicCredentials;
import com.selvavel.model.authentication.SelvavelOAuthCredentials;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class SelvavelCredentialsTransformerTest {

    @Test
    void basicCredentialsAreEncodedAndOAuthPassesThrough() {
        String basic = SelvavelCredentialsTransformer.toAuthorization(SelvavelBasicCredentials.from("t1/admin:secret"));
        // The "t1/" prefix is part of the encoded text, so it is not stripped before encoding.
        assertEquals("Basic " + Base64.getEncoder().encodeToString("t1/admin:secret".getBytes(StandardCharsets.UTF_8)), basic);
        assertEquals("Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes(StandardCharsets.UTF_8)),
                SelvavelCredentialsTransformer.toAuthorization(SelvavelBasicCredentials.from("admin:secret")));
        // The value already carries its scheme, so nothing is prepended.
        assertEquals("Bearer abc.def", SelvavelCredentialsTransformer.toAuthorization(new SelvavelOAuthCredentials("Bearer abc.def")));
    }
}
