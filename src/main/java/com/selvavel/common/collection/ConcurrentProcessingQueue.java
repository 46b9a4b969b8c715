/*
 * Supplies the base queue's task objects: one wraps a Callable and completes a settable future,
 * the other wraps a Runnable with no result. A task is marked taken when handed to a worker, runs
 * its body, then calls done on its enclosing queue, which drops it from its key's deque and wakes
 * takers; rejection drops it through remove instead.
 */
package com.selvavel.common.collection;

import com.selvavel.common.collection.callback.QueueRejectionCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;

import org.springframework.core.env.Environment;

public class ConcurrentProcessingQueue extends BaseProcessingQueue {

    public ConcurrentProcessingQueue(String name, Environment env, String propertyName, QueueRejectionCallback rejectionCallback) {
        this(name, new GlobalQueueLimitSupplier(env, propertyName), rejectionCallback);
    }
    public ConcurrentProcessingQueue(String name, QueueLimitSupplier limitSupplier, QueueRejectionCallback rejectionCallback) {
        super(name, limitSupplier, rejectionCallback);
    }

    @Override
    protected <T> CallablePendingTask<T> pendingTaskFor(String key, Callable<T> t) {
        return new CallableTask<>(key, t);
    }

    @Override
    protected PendingTask pendingTaskFor(String key, Runnable t) {
        return new RunnableTask(key, t);
    }

    private class CallableTask<T> implements CallablePendingTask<T> {

        private final SettableFuture<T> result = SettableFuture.create();
        private final Callable<T> callable;
        private final String key;

        /**
         * Set by take under the key deque's lock; volatile so peekAvailable and reject see it from
         * other threads.
         */
        private volatile boolean taken = false;
        private volatile boolean done = false;
		/**
		 * Enclosing queue, through which the task removes itself when finished or rejected.
		 */
		private ConcurrentProcessingQueue owner = ConcurrentProcessingQueue.this;

        public CallableTask(String key, Callable<T> callable) {
            this.callable = callable;
            this.key = key;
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
            taken = true;
            return this;
        }

        @Override
        public void run() {
            try {
                result.set(callable.call());
            } catch (InterruptedException e) {
                // The interrupt status was cleared when the exception was thrown, so it is set
                // again for the worker thread before the future fails.
                Thread.currentThread().interrupt();
                result.setException(e);
            } catch (Exception e) {
                result.setException(e);
            } finally {
				// Called before done is set, so isDone turns true only after the task has left its
				// deque; done runs even when the callable throws.
				owner.done(this);
                done = true;
            }
        }

        @Override
        public void reject() {
            // Checked only when assertions are enabled.
            assert !isTaken();
			owner.remove(this);
            // The submitter sees a failed future; the message names the key whose limit was
            // exceeded.
            result.setException(new RejectedExecutionException("Too many tasks for " + getKey()));
        }

		@Override
		public ListenableFuture<T> getResult() {
            return result;
        }
    }

    private class RunnableTask implements PendingTask {

        private final String key;
        private final Runnable runnable;

        private volatile boolean taken = false;
        private volatile boolean done = false;
		private ConcurrentProcessingQueue owner = ConcurrentProcessingQueue.this;

        public RunnableTask(String key, Runnable runnable) {
            this.runnable = runnable;
            this.key = key;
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
            taken = true;
            return this;
        }

        @Override
        public void run() {
            try {
                runnable.run();
            } finally {
                owner.done(this);
                done = true;
            }
        }

        @Override
        public void reject() {
            assert !isTaken();
			// With no future to fail, rejecting a runnable only removes it and lowers the total,
			// leaving the submitter unnotified except through the rejection callback.
			owner.remove(this);
        }
    }

}
