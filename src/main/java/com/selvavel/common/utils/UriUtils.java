package com.selvavel.common.utils;

public final class UriUtils {

    /**
     * Private constructor to prevent instantiation.
     *
     * @throws UnsupportedOperationException always as this is an utility class
     */
    private UriUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Null counts as having no trailing slash, so callers need no separate null check; "/" alone
     * returns true.
     */
    public static final boolean hasTrailingSlash(final String uri) {
        return uri != null && uri.endsWith("/");
    }
}
