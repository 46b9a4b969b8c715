// Stand-in for the platform model (com.selvavel.model / com.selvavel.exception), which is not in this
// repository: only the members this library calls, see the README.
package com.selvavel.model.authentication;

public interface SelvavelCredentials {

    <T> T accept(SelvavelCredentialsVisitor<T> visitor);

    interface SelvavelCredentialsVisitor<T> {

        T visit(SelvavelOAuthCredentials credentials);

        T visit(SelvavelBasicCredentials credentials);
    }
}
