/*
 * Runs a ProcessingQueueExecutorService over a ConcurrentTaskProcessingQueue holding 18 tasks, and
 * checks that every task completes on more than one worker thread. Each task records its thread
 * name and sleeps 20 ms. The test waits for every future, stops the executor, and then checks that
 * the queue is empty and that there were between two and four distinct thread names.
 */
package com.selvavel.common.spring.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvavel.common.collection.ConcurrentTaskProcessingQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ProcessingQueueExecutorServiceTest {

    @Test
    void workersDrainTheQueueGrowingWithItsConcurrencyLevel() throws Exception {
        ExecutorServiceFactory executor = ExecutorServiceFactory.of("workers", 0, 1, 4);
        ConcurrentTaskProcessingQueue queue = new ConcurrentTaskProcessingQueue("work");
        Set<String> workerThreads = ConcurrentHashMap.newKeySet();
        List<Future<String>> results = new ArrayList<>();
        // Six rounds over three keys queue 18 tasks, six per key, all before any worker is
        // started.
        for (int i = 0; i < 6; i++) {
            for (String key : List.of("a", "b", "c")) {
                results.add(queue.add(key, () -> {
                    workerThreads.add(Thread.currentThread().getName());
                    Thread.sleep(20);
                    return key;
                }));
            }
        }
        // Started only after every task is queued, so the workers begin with the full backlog.
        new ProcessingQueueExecutorService(executor, queue, 50, TimeUnit.MILLISECONDS, 2).start();
        for (Future<String> result : results) {
            // Each wait is bounded at ten seconds, so a stalled queue fails the test instead of
            // hanging it.
            result.get(10, TimeUnit.SECONDS);
        }
        // A task's future completes just before the task leaves the queue, so the workers are stopped first.
        executor.destroy();
        assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
        assertEquals(0, queue.size());
        assertTrue(workerThreads.size() > 1, "more workers were started: " + workerThreads);
        assertTrue(workerThreads.size() <= 4);
    }
}
