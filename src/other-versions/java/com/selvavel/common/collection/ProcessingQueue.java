/*
 * Contract for a queue that keeps work under string keys and hands pending tasks to workers
 * through poll or a timed take. Callers can read sizes per key or overall, check the total limit,
 * call holdFor and isLocked with a key, and purge a key. The nested types define listener
 * callbacks, the handle for a pending task and a read-only view of one key's queue.
 */
package com.selvavel.common.collection;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public interface ProcessingQueue {

    String getName();

    long size();

    long totalLimit();

    int sizeFor(String key);

    boolean exist(String key);

    void holdFor(String key, long time, TimeUnit unit);

    boolean isLocked(String key);

    int concurrencyLevel();

    PendingTask poll() throws InterruptedException;

    PendingTask take(long timeout, TimeUnit unit) throws InterruptedException;

    Set<String> keys();

    Collection<? extends PerKeyQueue> queues();

    void purge(String key);

    interface ProcessingQueueListener {
        /**
         * Shared listener that only inherits the empty default callbacks, for queues with no
         * observer.
         */
        ProcessingQueueListener NO_OP_LISTENER = new ProcessingQueueListener() {};

        default void addedElementsTo(PerKeyQueue queue, int numberOfElements) {
        }

        default void processingStarted(PerKeyQueue queue, int numberOfElements) {
        }

        default void processingFinished(PerKeyQueue queue, int numberOfElements) {
        }

        default void processingRejected(PerKeyQueue queue, int rejectedNumber) {
        }

        default void createdSubqueue(PerKeyQueue queue) {
        }

        default void removedSubqueue(PerKeyQueue queue) {
        }
    }

    interface PendingTask extends Runnable {
        String getKey();
        boolean isDone();
        void reject();
        PendingTask take();
        boolean isTaken();
    }

    interface PerKeyQueue {
        String getKey();

        String getName();

        int size();

        default boolean isEmpty() {
            // Emptiness is derived from size, so implementations only need to supply size.
            return size() == 0;
        }
    }
}
