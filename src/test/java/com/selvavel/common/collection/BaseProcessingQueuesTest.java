/*
 * Exercises ConcurrentProcessingQueue and RateLimitProcessingQueue through add, poll, take and
 * purge. A limit read from the environment caps each key, and each key hands out one task at a
 * time in insertion order. A rejection fails the oldest waiting task's future and reports the key
 * and count to the callback. A rate limiter's wait puts a task back with its key still locked, so
 * only a later take returns it.
 */
package com.selvavel.common.collection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvavel.common.collection.ProcessingQueue.PendingTask;
import com.google.common.util.concurrent.ListenableFuture;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;

class BaseProcessingQueuesTest {

    @Test
    void concurrentQueueRunsOneTaskPerKeyAndSplitsTheGlobalLimitOverKeys() throws Exception {
        StandardEnvironment environment = new StandardEnvironment();
        environment.getPropertySources().addFirst(new MapPropertySource("test", Map.of("queue.limit", "4")));
        List<String> rejected = new ArrayList<>();
        // Each rejection is recorded as "key:count", so "a:1" means one task of key a was dropped.
        ConcurrentProcessingQueue queue = new ConcurrentProcessingQueue("q", environment, "queue.limit", (perKey, count) -> rejected.add(perKey.getKey() + ":" + count));
        assertEquals(4, queue.totalLimit());

        List<String> ran = new ArrayList<>();
        queue.add("b", () -> ran.add("b1"));
        ListenableFuture<String> a1 = queue.add("a", () -> "a1");
        ListenableFuture<String> a2 = queue.add("a", () -> "a2");
        ListenableFuture<String> a3 = queue.add("a", () -> "a3");
        // Key a holds only two tasks, so its third add drops the oldest, a1, and leaves a2 and a3
        // waiting.
        assertEquals(List.of("a:1"), rejected);
        // The dropped task's future fails with RejectedExecutionException wrapped in
        // ExecutionException.
        assertTrue(assertThrows(ExecutionException.class, a1::get).getCause() instanceof RejectedExecutionException);
        assertEquals(3, queue.size());
        // The level counts keys that have tasks, here a and b.
        assertEquals(2, queue.concurrencyLevel());

        PendingTask first = queue.poll();
        PendingTask second = queue.poll();
        // Each key already has a task out, so nothing else can be handed out until one of them
        // runs.
        assertNull(queue.poll());
        // The order of the two polled tasks is not fixed, so both run before anything is checked.
        first.run();
        second.run();
        assertEquals(List.of("b1"), ran);
        assertEquals("a2", a2.get());
        // a3 becomes available only once a2 has run and freed key a.
        queue.poll().run();
        assertEquals("a3", a3.get());
        assertEquals(0, queue.size());
    }

    @Test
    void rejectingACallableDoesNotWaitForATakerInsideTheMonitor() {
        // The preemptive timeout turns a deadlock between the add and the taker into a failure
        // after 10 seconds, not a hung build.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            // The limit supplier and the taker need the queue before it is built, so they reach it
            // through this reference.
            AtomicReference<ConcurrentProcessingQueue> queue = new AtomicReference<>();
            // The taker waits up to 10 ms for a task, which it should get once the add has let go
            // of the key's lock.
            FutureTask<PendingTask> taken = new FutureTask<>(() -> queue.get().take(10, TimeUnit.MILLISECONDS));
            Thread taker = new Thread(taken);
            // A daemon thread cannot keep the JVM alive if it stays stuck.
            taker.setDaemon(true);
            queue.set(new ConcurrentProcessingQueue("q", new QueueLimitSupplier() {
                @Override
                public long limitFor(ProcessingQueue owner, String key) {
                    // The third add holds the key's lock here until the taker, inside the monitor, waits for it.
                    if (queue.get().size() == 3 && taker.getState() == Thread.State.NEW) {
                        taker.start();
                        // BLOCKED means the taker is waiting to enter a lock, so the rejection
                        // that follows happens while it waits.
                        while (taker.getState() != Thread.State.BLOCKED) {
                            Thread.onSpinWait();
                        }
                    }
                    // A limit of 2 makes the third add drop one task.
                    return 2;
                }

                @Override
                public long totalLimit() {
                    // The total limit never binds here, so only the per-key limit decides.
                    return Long.MAX_VALUE;
                }
            }, (perKey, count) -> {}));
            ListenableFuture<String> a1 = queue.get().add("a", () -> "a1");
            queue.get().add("a", () -> "a2");
            queue.get().add("a", () -> "a3");
            // The add completed and failed a1 instead of waiting on the blocked taker.
            assertTrue(assertThrows(ExecutionException.class, a1::get).getCause() instanceof RejectedExecutionException);
            // The taker got key a's next task, so the lock was released after the rejection.
            assertEquals("a", taken.get().getKey());
        });
    }

    @Test
    void rateLimitedTasksHoldTheirKey() throws Exception {
        AtomicLong nextWait = new AtomicLong(100_000);
        // Each key's limiter returns the stored wait and resets it to 0, so only the first run of
        // a task is delayed.
        RateLimitProcessingQueue queue = new RateLimitProcessingQueue("rate", QueueLimitSupplier.UNLIMITED, key -> () -> nextWait.getAndSet(0),
                (perKey, count) -> {});
        ListenableFuture<String> limited = queue.add("k", () -> "done");
        // Running the task only meets the limiter's wait, so the task goes back undone.
        queue.poll().run();
        assertFalse(limited.isDone());
        // The key stays locked while the task waits, so no other task of k can be handed out.
        assertTrue(queue.isLocked("k"));
        // take blocks until the wait has passed and then returns the same task.
        PendingTask again = queue.take(5, TimeUnit.SECONDS);
        assertNotNull(again);
        again.run();
        assertEquals("done", limited.get());

        List<String> ran = new ArrayList<>();
        // Setting the wait again delays the first run for the next key, r.
        nextWait.set(100_000);
        queue.add("r", () -> ran.add("r"));
        queue.poll().run();
        assertEquals(List.of(), ran);
        queue.take(5, TimeUnit.SECONDS).run();
        assertEquals(List.of("r"), ran);

        // Purging a task that has not been taken removes the key and its count.
        queue.add("p", () -> ran.add("purged"));
        queue.purge("p");
        assertFalse(queue.exist("p"));
        assertEquals(0, queue.size());
        // The task is taken before the purge, so it is in flight when its key is removed.
        queue.add("p", () -> ran.add("running"));
        PendingTask running = queue.poll();
        queue.purge("p");
        running.run();
        // Running it afterwards still executes the task but must not recreate the key or change
        // the size.
        assertFalse(queue.exist("p"), "a task finishing after the purge does not bring its key back");
        assertEquals(0, queue.size());
    }
}
