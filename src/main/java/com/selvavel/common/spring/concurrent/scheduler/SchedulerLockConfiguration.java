/*
 * Immutable pair of lock key and timeout, with getters generated by Lombok.
 */
package com.selvavel.common.spring.concurrent.scheduler;

import lombok.Value;

@Value
public class SchedulerLockConfiguration {

    String key;

    /**
     * In milliseconds.
     */
    int timeout;
}
