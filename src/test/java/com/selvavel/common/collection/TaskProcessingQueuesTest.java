/*
 * Runs the same checks against ConcurrentTaskProcessingQueue and
 * SelfSizingConcurrentTaskProcessingQueue, each built by a QueueFactory lambda from queues(). The
 * checks cover per-key order with push jumping ahead, one task per key at a time, dropping the
 * oldest waiting task at a per-key limit, rate limiter waits and holdFor keeping a key locked,
 * purge failing waiting futures, and a blocking limit making add wait. The last test covers
 * DirectExecutionTaskProcessingQueue, which runs each task at once on the calling thread.
 */
package com.selvavel.common.collection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvavel.common.collection.ProcessingQueue.PendingTask;
import com.selvavel.common.collection.ProcessingQueue.ProcessingQueueListener;
import com.selvavel.common.collection.callback.QueueRejectionCallback;
import com.selvavel.common.concurrent.RateLimiterSupplier;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;
import org.junit.jupiter.api.Test;

class TaskProcessingQueuesTest {

    /**
     * Lets each parameterized test build either queue with its own limits, rejection callback and
     * rate limiter.
     */
    interface QueueFactory {
        TaskProcessingQueue create(QueueLimitSupplier limits, QueueRejectionCallback callback, RateLimiterSupplier limiter);
    }

    static Stream<QueueFactory> queues() {
        return Stream.of(
                (limits, callback, limiter) -> new ConcurrentTaskProcessingQueue("concurrent", limits, ProcessingQueueListener.NO_OP_LISTENER, callback, limiter),
                (limits, callback, limiter) -> new SelfSizingConcurrentTaskProcessingQueue("self-sizing", limits, ProcessingQueueListener.NO_OP_LISTENER, callback, limiter));
    }

    /**
     * The total limit never binds, so only the per-key limit counts, and block chooses whether add
     * waits or rejects at that limit.
     */
    private static QueueLimitSupplier perKeyLimit(long limit, boolean block) {
        return new QueueLimitSupplier() {
            @Override
            public long limitFor(ProcessingQueue queue, String key) {
                return limit;
            }

            @Override
            public long totalLimit() {
                return Long.MAX_VALUE;
            }

            @Override
            public boolean blockOnLimit() {
                return block;
            }
        };
    }

    /**
     * No limits, a logging rejection callback and a limiter that never waits, for tests about
     * ordering alone.
     */
    private static TaskProcessingQueue unlimited(QueueFactory factory) {
        return factory.create(QueueLimitSupplier.UNLIMITED, QueueRejectionCallback.LOGGING, key -> ConcurrentTaskProcessingQueue.UNLIMITED);
    }

    @ParameterizedTest
    @MethodSource("queues")
    void keyedFifoWithOneTaskPerKeyAtATime(QueueFactory factory) throws Exception {
        TaskProcessingQueue queue = unlimited(factory);
        ListenableFuture<String> a1 = queue.add("a", () -> "a1");
        ListenableFuture<String> a2 = queue.add("a", () -> "a2");
        // Pushed to the front of key a, so a0 runs before a1.
        queue.push("a", () -> "a0");
        ListenableFuture<String> b1 = queue.add("b", () -> "b1");
        assertEquals(4, queue.size());
        // Two keys have tasks, a and b.
        assertEquals(2, queue.concurrencyLevel());

        PendingTask first = queue.poll();
        PendingTask second = queue.poll();
        assertNotEquals(first.getKey(), second.getKey());
        // Both keys already have a task out, so a third poll gets nothing.
        assertNull(queue.poll(), "a key runs one task at a time");
        first.run();
        second.run();
        assertEquals("b1", b1.get());
        // This is the pushed a0, which is why a1 completes only on the poll after it.
        PendingTask next = queue.poll();
        next.run();
        assertEquals("a1", a1.get());
        queue.poll().run();
        assertEquals("a2", a2.get());
        assertEquals(0, queue.size());
        // An unknown key reports -1, not 0.
        assertEquals(-1, queue.sizeFor("unknown"));
        // The unlimited supplier does not block on its limit.
        assertFalse(queue.isBlocking());
    }

    @ParameterizedTest
    @MethodSource("queues")
    void aTaskPushedAfterTheTakeGuardPeekedTheKeyIsTakenFirst(QueueFactory factory) throws Exception {
        TaskProcessingQueue queue = unlimited(factory);
        queue.add("a", () -> "a1");
        queue.add("b", () -> "b1");
        // Key a was added first, so this poll takes and runs a1.
        queue.poll().run();
        queue.add("a", () -> "a2");
        // While b is handed out, the guard has already looked at a2 as key a's next task.
        assertEquals("b", queue.poll().getKey(), "the take guard peeks a2 meanwhile");
        // a0 is pushed after that look, but must still come before a2.
        ListenableFuture<String> a0 = queue.push("a", () -> "a0");
        // The next task of key a is the pushed a0, not the a2 seen earlier.
        queue.poll().run();
        assertTrue(a0.isDone());
    }

    @ParameterizedTest
    @MethodSource("queues")
    void perKeyLimitRejectsTheOldestWaitingTasks(QueueFactory factory) throws Exception {
        List<String> rejected = new ArrayList<>();
        // Each key allows 2 tasks, and rejections are recorded as "key:count".
        TaskProcessingQueue queue = factory.create(perKeyLimit(2, false), (perKey, count) -> rejected.add(perKey.getKey() + ":" + count),
                key -> ConcurrentTaskProcessingQueue.UNLIMITED);
        ListenableFuture<String> running = queue.add("k", () -> "running");
        PendingTask taken = queue.poll();
        ListenableFuture<String> oldest = queue.add("k", () -> "oldest");
        // Only two tasks wait, yet the running task still counts, so this add passes the limit of
        // 2.
        ListenableFuture<String> newest = queue.add("k", () -> "newest");

        // One task, the oldest waiting one, is dropped; the running task is never the one
        // rejected.
        assertEquals(List.of("k:1"), rejected);
        ExecutionException failure = assertThrows(ExecutionException.class, oldest::get);
        assertTrue(failure.getCause() instanceof RejectedExecutionException);
        // The taken task still runs and completes after the rejection.
        taken.run();
        assertEquals("running", running.get());
        queue.poll().run();
        assertEquals("newest", newest.get());
    }

    @ParameterizedTest
    @MethodSource("queues")
    void holdAndRateLimiterWaitHoldTheKey(QueueFactory factory) throws Exception {
        // The first call to the limiter returns a wait, later calls return 0, so only the first
        // run is delayed.
        AtomicLong nextWait = new AtomicLong(100_000);
        TaskProcessingQueue queue = factory.create(QueueLimitSupplier.UNLIMITED, QueueRejectionCallback.LOGGING, key -> () -> nextWait.getAndSet(0));
        ListenableFuture<String> limited = queue.add("k", () -> "done");
        queue.poll().run();
        // Running the task only meets the wait, so it is put back undone.
        assertFalse(limited.isDone(), "the limiter's wait puts the task back");
        assertTrue(queue.isLocked("k"));
        // The key stays locked during the wait, so poll gets nothing and only take, which waits,
        // returns the task.
        assertNull(queue.poll());
        PendingTask again = queue.take(5, TimeUnit.SECONDS);
        assertNotNull(again);
        again.run();
        assertEquals("done", limited.get());

        queue.add("h", () -> "held");
        // holdFor keeps key h from being handed out for 150 ms, so poll gets nothing now.
        queue.holdFor("h", 150, TimeUnit.MILLISECONDS);
        assertNull(queue.poll());
        long start = System.nanoTime();
        assertNotNull(queue.take(5, TimeUnit.SECONDS));
        // take returned only after at least 100 ms, which shows it waited for the hold.
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(100));
    }

    @ParameterizedTest
    @MethodSource("queues")
    void purgeRejectsTheWaitingTasks(QueueFactory factory) throws Exception {
        TaskProcessingQueue queue = unlimited(factory);
        ListenableFuture<String> waiting = queue.add("k", () -> "never");
        queue.add("k", () -> "never either");
        // Purge fails the futures of the key's waiting tasks and removes the key.
        queue.purge("k");
        assertTrue(waiting.isDone());
        // The future is done, but with an exception instead of a result.
        assertThrows(ExecutionException.class, waiting::get);
        assertFalse(queue.exist("k"));
        assertEquals(0, queue.size());
        assertNull(queue.poll());
    }

    @ParameterizedTest
    @MethodSource("queues")
    void blockingSupplierMakesAddWait(QueueFactory factory) throws Exception {
        // A limit of 1 with blocking makes add wait instead of rejecting.
        TaskProcessingQueue queue = factory.create(perKeyLimit(1, true), QueueRejectionCallback.LOGGING, key -> ConcurrentTaskProcessingQueue.UNLIMITED);
        assertTrue(queue.isBlocking());
        queue.add("k", () -> "first");
        // The second add runs on another thread because it blocks the caller.
        CompletableFuture<ListenableFuture<String>> second = CompletableFuture.supplyAsync(() -> queue.add("k", () -> "second"));
        // The pause gives that add time to reach its wait.
        Thread.sleep(200);
        assertFalse(second.isDone(), "add waits while the key is full");
        // Running the first task frees room, so the waiting add can return.
        queue.poll().run();
        ListenableFuture<String> added = second.get(5, TimeUnit.SECONDS);
        // take waits for the second task, which may still be on its way into the queue.
        queue.take(5, TimeUnit.SECONDS).run();
        assertEquals("second", added.get());

        // The key is full again, so the next add waits.
        queue.add("k", () -> "full");
        CompletableFuture<ListenableFuture<String>> waiting = CompletableFuture.supplyAsync(() -> queue.add("k", () -> "purged while waiting"));
        Thread.sleep(200);
        // Purging the key releases the waiting add.
        queue.purge("k");
        ListenableFuture<String> purged = waiting.get(5, TimeUnit.SECONDS);
        // That add returns a future that has already failed with RejectedExecutionException.
        assertTrue(assertThrows(ExecutionException.class, purged::get).getCause() instanceof RejectedExecutionException);
    }

    @Test
    void directExecutionRunsOnTheCallingThread() throws Exception {
        DirectExecutionTaskProcessingQueue queue = new DirectExecutionTaskProcessingQueue("direct");
        Thread caller = Thread.currentThread();
        // The result is the calling thread, so the task ran on it before add returned; push
        // behaves the same.
        assertSame(caller, queue.add("k", Thread::currentThread).get());
        assertSame(caller, queue.push("k", Thread::currentThread).get());
        // An exception from the task does not escape add but becomes the cause in the returned
        // future.
        ListenableFuture<Object> failed = queue.add("k", () -> {
            throw new IllegalStateException("failed");
        });
        assertTrue(assertThrows(ExecutionException.class, failed::get).getCause() instanceof IllegalStateException);
        // Nothing is kept between calls, so size is 0 and poll finds no task.
        assertEquals(0, queue.size());
        assertNull(queue.poll());
    }
}
