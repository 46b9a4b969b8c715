/*
 * Acquires the lock for a configuration; an empty result makes the executor skip the task.
 */
package com.selvavel.common.spring.concurrent.scheduler;

import java.util.Optional;

public interface SchedulerLockProvider {

    Optional<SimpleLock> lock(SchedulerLockConfiguration config);

    interface SimpleLock {
        void unlock();
    }
}
