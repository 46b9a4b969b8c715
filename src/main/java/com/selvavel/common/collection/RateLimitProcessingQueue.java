/*
 * Wraps submitted Runnable and Callable work in tasks that ask a per-key rate limiter for
 * permission before running, on top of the queueing in BaseProcessingQueue. When acquire returns
 * zero, the task runs and reports completion through done. Any other value is treated as a wait in
 * microseconds: the task asks the queue to hold its key that long, clears its taken flag so it can
 * be picked up again, and signals a worker. Callable tasks also expose a future that carries the
 * result, the thrown exception or a rejection.
 */
package com.selvavel.common.collection;

import com.selvavel.common.collection.callback.QueueRejectionCallback;
import com.selvavel.common.concurrent.Limiter;
import com.selvavel.common.concurrent.RateLimiterSupplier;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public class RateLimitProcessingQueue extends BaseProcessingQueue {

    /**
     * A limiter whose acquire always returns zero, so a task given it never waits.
     */
    public static final Limiter UNLIMITED = new Limiter() {
        public final long acquire() {
            return 0;
        }
    };

    /**
     * Resolves a limiter per key each time a task runs, and is shared by every task this queue
     * creates.
     */
    private final RateLimiterSupplier limiterSupplier;

    public RateLimitProcessingQueue(
            String name,
            QueueLimitSupplier limitSupplier,
            RateLimiterSupplier limiterSupplier,
            QueueRejectionCallback queueRejectionCallback) {
        super(name, limitSupplier, queueRejectionCallback);
        this.limiterSupplier = limiterSupplier;
    }

    @Override
    protected PendingTask pendingTaskFor(String key, Runnable task) {
        return new RateLimitedRunnableTask(key, task, limiterSupplier);
    }

    @Override
    protected <T> CallablePendingTask<T> pendingTaskFor(String key, Callable<T> task) {
        return new RateLimitedCallableTask<T>(key, task, limiterSupplier);
    }

    private class RateLimitedRunnableTask implements PendingTask {

        private final Runnable task;
        private final String key;
        private final RateLimiterSupplier limiter;

        /**
         * Volatile, so a flag written by the running thread is visible to other threads that check
         * it.
         */
        private volatile boolean taken = false;
        private volatile boolean done = false;

        public RateLimitedRunnableTask(String key, Runnable task, RateLimiterSupplier limiter) {
            this.task = task;
            this.key = key;
            this.limiter = limiter;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public boolean isDone() {
            return done;
        }

        @Override
        public boolean isTaken() {
            return taken;
        }

        @Override
        public PendingTask take() {
            this.taken = true;
            return this;
        }

        @Override
        public void run() {
            long delay;
            // The limiter is asked again on every attempt, including retries after a hold. For
            // example, if acquire returns 250, the key is held for 250 microseconds and the task
            // is not run.
            if ((delay = limiter.get(key).acquire()) == 0) {
                try {
                    task.run();
                } finally {
                    // Inside finally, so completion is recorded even when task.run throws, while
                    // the exception still propagates.
                    done(this);
                    done = true;
                }
            } else {
                holdFor(getKey(), delay, TimeUnit.MICROSECONDS);
                // Resetting taken after the hold makes the task available to be taken again, and
                // signalWorker then wakes a worker to retry it.
                taken = false;
                signalWorker();
            }
        }

        @Override
        public void reject() {
            // Only an untaken task may be rejected. With assertions disabled, this check is
            // skipped.
            assert !isTaken();
            remove(this);
        }
    }

    private class RateLimitedCallableTask<T> implements CallablePendingTask<T> {

        private final SettableFuture<T> future = SettableFuture.create();
        private final Callable<T> callable;
        private final String key;
        private final RateLimiterSupplier limiter;
        // the limit is only checked on the first attempt; after a hold the task runs directly
        private volatile boolean needsLimitCheck = true;
        private volatile boolean taken = false;
        private volatile boolean done = false;

        public RateLimitedCallableTask(String key, Callable<T> callable, RateLimiterSupplier limiter) {
            this.callable = callable;
            this.key = key;
            this.limiter = limiter;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public boolean isDone() {
            return done;
        }

        @Override
        public boolean isTaken() {
            return taken;
        }

        @Override
        public PendingTask take() {
            this.taken = true;
            return this;
        }

        @Override
        public void run() {
            long delay;
            // On a retry after a hold, needsLimitCheck is false, so delay is forced to zero and
            // the call runs without acquiring again.
            if ((delay = needsLimitCheck ? limiter.get(key).acquire() : 0) == 0) {
                try {
                    future.set(callable.call());
                } catch (InterruptedException ex) {
                    // Restores the interrupt status before the exception fails the future.
                    Thread.currentThread().interrupt();
                    future.setException(ex);
                } catch (Throwable throwable) {
                    // Any other failure, Errors included, completes the future exceptionally
                    // instead of propagating.
                    future.setException(throwable);
                } finally {
                    done(this);
                    done = true;
                }
            } else {
                holdFor(getKey(), delay, TimeUnit.MICROSECONDS);
                // Cleared before taken is reset, so the next run skips the limiter.
                needsLimitCheck = false;
                taken = false;
                signalWorker();
            }
        }

        @Override
        public void reject() {
            assert !isTaken();
            remove(this);
            // Callers waiting on getResult receive a RejectedExecutionException that names the
            // key.
            future.setException(new RejectedExecutionException("Too many tasks for " + getKey()));
        }

        @Override
        public ListenableFuture<T> getResult() {
            return future;
        }
    }
}
