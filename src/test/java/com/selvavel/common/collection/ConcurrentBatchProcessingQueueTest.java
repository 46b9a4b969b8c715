/*
 * Tests ConcurrentBatchProcessingQueue with a bulk size of 3. Elements of a key are grouped into
 * batches that the factory turns into tasks. Push puts elements ahead of added ones, a condition
 * can end a batch early, and a per-key limit drops the oldest elements. The fields record what ran
 * and what was rejected.
 */
package com.selvavel.common.collection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selvavel.common.collection.ProcessingQueue.PendingTask;
import com.selvavel.common.collection.ProcessingQueue.ProcessingQueueListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ConcurrentBatchProcessingQueueTest {

    /**
     * Each entry is the key followed by the batch list, for example "a[0, 00, 1]".
     */
    private final List<String> batches = new ArrayList<>();
    private final List<String> rejected = new ArrayList<>();

    /**
     * The same value serves as per-key and total limit.
     */
    private ConcurrentBatchProcessingQueue<String> queue(long perKeyLimit) {
        ConcurrentBatchProcessingQueue<String> queue = new ConcurrentBatchProcessingQueue<>("batches", new QueueLimitSupplier() {
            @Override
            public long limitFor(ProcessingQueue queue, String key) {
                return perKeyLimit;
            }

            @Override
            public long totalLimit() {
                return perKeyLimit;
            }
        }, 3, ProcessingQueueListener.NO_OP_LISTENER, (perKey, count) -> rejected.add(perKey.getKey() + ":" + count));
        // The factory's task only records the batch, so tests see how elements were grouped.
        queue.setBatchProcessingFactory((key, batch) -> () -> batches.add(key + batch));
        return queue;
    }

    @Test
    void batchesUpToTheBulkSizeWithOneBatchPerKeyInFlight() {
        ConcurrentBatchProcessingQueue<String> queue = queue(100);
        queue.add("a", List.of("1", "2", "3", "4"));
        // Pushed elements go before the added ones, so the first batch is [0, 00, 1].
        queue.push("a", List.of("0", "00"));
        PendingTask first = queue.poll();
        // Without allowConcurrent, the key's second batch waits until the first has run.
        assertNull(queue.poll(), "one batch per key in flight");
        first.run();
        queue.poll().run();
        assertEquals(List.of("a[0, 00, 1]", "a[2, 3, 4]"), batches);
        assertNull(queue.poll());
        assertEquals(0, queue.size());
    }

    @Test
    void conditionEndsABatchAndConcurrentBatchesMayBeAllowed() {
        ConcurrentBatchProcessingQueue<String> queue = queue(100);
        // The condition returns false for "stop", so the batch ends before it and "stop" starts
        // the next one.
        queue.setBatchConditionSupplier((key, batch, next) -> !next.equals("stop"));
        // With this set, both batches of key a can be taken before either runs.
        queue.setAllowConcurrent(true);
        queue.add("a", List.of("1", "stop", "2"));
        PendingTask first = queue.poll();
        PendingTask second = queue.poll();
        first.run();
        second.run();
        assertEquals(List.of("a[1]", "a[stop, 2]"), batches);
    }

    @Test
    void elementsPastTheLimitAreRejected() {
        ConcurrentBatchProcessingQueue<String> queue = queue(2);
        queue.add("a", "1");
        queue.add("a", "2");
        // The third element passes the limit of 2, so the oldest, "1", is rejected and the batch
        // holds 2 and 3.
        queue.add("a", "3");
        assertEquals(List.of("a:1"), rejected);
        queue.poll().run();
        assertEquals(List.of("a[2, 3]"), batches);

        ConcurrentBatchProcessingQueue<String> withoutFactory = new ConcurrentBatchProcessingQueue<>("none", QueueLimitSupplier.UNLIMITED, 3,
                ProcessingQueueListener.NO_OP_LISTENER, (perKey, count) -> {});
        withoutFactory.add("a", "1");
        // poll fails with IllegalStateException when there is an element but no factory to build
        // its task.
        assertThrows(IllegalStateException.class, withoutFactory::poll);
    }
}
