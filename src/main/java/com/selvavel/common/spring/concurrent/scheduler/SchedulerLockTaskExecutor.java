package com.selvavel.common.spring.concurrent.scheduler;

/**
 * Runs a task only while the lock of its configuration is held.
 */
public interface SchedulerLockTaskExecutor {

    <T> TaskResult<T> executeWithLock(Task<T> task, SchedulerLockConfiguration config) throws Throwable;

    @FunctionalInterface
    interface Task<T> {
        T call() throws Throwable;
    }

    final class TaskResult<T> {

        private final T result;

        private TaskResult(T result) {
            this.result = result;
        }

        public static <T> TaskResult<T> result(T result) {
            return new TaskResult<>(result);
        }

        /**
         * The result of a task skipped because the lock was held elsewhere: null.
         */
        public static <T> TaskResult<T> notExecuted() {
            return new TaskResult<>(null);
        }

        public T getResult() {
            return result;
        }
    }
}
