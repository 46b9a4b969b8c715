/*
 * Extends the processing-queue contract with add and push, which each take a key and either a
 * Callable, returning a future for its result, or a Runnable with no result.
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

    /**
     * One key's queue of pending tasks, which can be peeked at and iterated; stream builds a
     * sequential stream from its spliterator.
     */
    interface ProcessingTaskQueue extends PerKeyQueue, Iterable<PendingTask> {
        ProcessingQueue.PendingTask peek();
        default Stream<PendingTask> stream() {
            return StreamSupport.stream(spliterator(), false);
        }
    }

    /**
     * Picks the next task from one key's pending tasks and reports a concurrency level for that
     * key.
     */
    interface PendingTaskTakeStrategy {
        PendingTask nextTask(ProcessingQueue queue, ProcessingTaskQueue pendingTasks);
        int concurrencyLevel(ProcessingQueue concurrencyExecutor, ProcessingTaskQueue pendingTasks);
    }
}
