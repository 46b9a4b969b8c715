/*
 * Contract for a keyed task queue: add appends to a key's sub-queue and push prepends, with
 * Callables returning futures. A pluggable strategy picks each sub-queue's next task.
 */
package com.selvavel.common.collection;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Callable;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public interface TaskProcessingQueue extends ProcessingQueue {


    <T> ListenableFuture<T> add(String key, Callable<T> task);

    void add(String key, Runnable task);

    <T> ListenableFuture<T> push(String key, Callable<T> task);

    void push(String key, Runnable task);



    interface ProcessingTaskQueue extends PerKeyQueue, Iterable<PendingTask> {

        PendingTask peek();

        default Stream<PendingTask> stream() {
            return StreamSupport.stream(spliterator(), false);
        }

    }


    /**
     * Chooses which task a sub-queue offers next (null for none) and how many of its tasks may run
     * at once.
     */
    interface PendingTaskTakeStrategy {

        PendingTask nextTask(ProcessingQueue queue, ProcessingTaskQueue taskQueue);

        int concurrencyLevel(ProcessingQueue queue, ProcessingTaskQueue taskQueue);


    }
}
