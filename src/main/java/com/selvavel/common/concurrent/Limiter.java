package com.selvavel.common.concurrent;

/**
 * Tokens throttle calls to processing code. acquire reports how long it waited, in a unit chosen
 * by the implementation.
 */
public interface Limiter {
    
    /**
     * Acquires a token for calling the processing code, and returns waiting time
     */
    long acquire();
}
