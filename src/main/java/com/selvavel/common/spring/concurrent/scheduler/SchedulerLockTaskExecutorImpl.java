/*
 * Runs a task only while holding the lock the provider returns for the configuration. When no lock
 * is granted, it logs and returns a not-executed result instead of calling the task.
 */
package com.selvavel.common.spring.concurrent.scheduler;

import java.util.Optional;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AllArgsConstructor
class SchedulerLockTaskExecutorImpl implements SchedulerLockTaskExecutor {

    private static final Logger log = LoggerFactory.getLogger(SchedulerLockTaskExecutorImpl.class);

    private final SchedulerLockProvider lockProvider;

    @Override
    public <T> TaskResult<T> executeWithLock(Task<T> task, SchedulerLockConfiguration config) throws Throwable {
        Optional<SchedulerLockProvider.SimpleLock> lock = lockProvider.lock(config);
        if (lock.isPresent()) {
            try {
                log.info("Lock acquired on '{}', executing scheduled task", config.getKey());
                T result = task.call();
                return TaskResult.result(result);
            } finally {
                // Placed in finally so the lock is released even when the task throws; the
                // exception still propagates to the caller.
                lock.get().unlock();
            }
        } else {
            log.info("Scheduled task won't be executed, '{}' is already locked", config.getKey());
            return TaskResult.notExecuted();
        }
    }
}
