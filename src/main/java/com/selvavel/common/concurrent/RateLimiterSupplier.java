package com.selvavel.common.concurrent;

/**
 * Looks up the Limiter that applies to a key. The meaning of a key is left to the implementation.
 */
public interface RateLimiterSupplier {
    /**
     * Return a {@link Limiter} for the given key
     */
    Limiter get(String key);
}
