// Stand-in for the platform model (com.selvavel.model / com.selvavel.exception), which is not in this
// repository: only the members this library calls, see the README.
package com.selvavel.model.authentication;

import lombok.Value;

/**
 * Carries the authorization header value as it was given.
 */
@Value
public class SelvavelOAuthCredentials implements SelvavelCredentials {

    String authenticationString;

    @Override
    public <T> T accept(SelvavelCredentialsVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
