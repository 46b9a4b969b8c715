/*
 * Turns a credentials object into an HTTP Authorization header value using a visitor, so each
 * credential type picks its own format.
 */
package com.selvavel.common.auth;

import com.selvavel.model.authentication.SelvavelBasicCredentials;
import com.selvavel.model.authentication.SelvavelCredentials;
import com.selvavel.model.authentication.SelvavelOAuthCredentials;

import org.apache.commons.codec.binary.Base64;

public final class SelvavelCredentialsTransformer {
    private SelvavelCredentialsTransformer() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Double dispatch: accept calls back the visit overload matching the concrete credentials
     * class.
     */
    public static String toAuthorization(SelvavelCredentials credentials) {
        return credentials.accept(new AuthorizationVisitor());
    }

    private static final class AuthorizationVisitor implements SelvavelCredentials.SelvavelCredentialsVisitor<String> {
        public String visit(SelvavelOAuthCredentials oAuthCredentials) {
            return oAuthCredentials.getAuthenticationString();
        }

        public String visit(SelvavelBasicCredentials basicCredentials) {
            // Basic credentials are Base64-encoded and prefixed with "Basic ", while OAuth
            // credentials are returned exactly as they supply them.
            return "Basic " + Base64.encodeBase64String(basicCredentials.getAuthenticationString().getBytes());
        }
    }
}
