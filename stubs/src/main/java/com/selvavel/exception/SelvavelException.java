// Stand-in for the platform model (com.selvavel.model / com.selvavel.exception), which is not in this
// repository: only the members this library calls, see the README.
package com.selvavel.exception;

public class SelvavelException extends RuntimeException {

    public SelvavelException(String message) {
        super(message);
    }

    public SelvavelException(String message, Throwable cause) {
        super(message, cause);
    }
}
