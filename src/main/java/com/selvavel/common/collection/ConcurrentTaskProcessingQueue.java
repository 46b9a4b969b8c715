/*
 * Runs keyed tasks through one shared queue. Each key gets its own subqueue, created on first use,
 * and workers pull tasks with poll or take, visiting the subqueues round robin so every key gets a
 * turn. Each task wraps a Callable and asks a per-key rate limiter on its first run; it then
 * either completes its future or holds the key and waits to be taken again. A task stays in its
 * subqueue while it runs and is removed only when done, so sizes and limits count running tasks
 * too. Every change ends with signalWorker, so a thread blocked in take re-checks the Guava
 * Monitor guard.
 */
package com.selvavel.common.collection;

import com.selvavel.common.collection.callback.QueueRejectionCallback;
import com.selvavel.common.concurrent.Limiter;
import com.selvavel.common.concurrent.RateLimiterSupplier;
import com.selvavel.exception.SelvavelException;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Monitor;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConcurrentTaskProcessingQueue implements TaskProcessingQueue {

    private final static Logger log = LoggerFactory.getLogger(ConcurrentTaskProcessingQueue.class);

    /**
     * A limiter whose acquire answers 0, the NO_WAIT value, so a task run under it calls its
     * Callable at once.
     */
    public static final Limiter UNLIMITED = () -> 0;

    private final Monitor monitor = new Monitor();
    /**
     * Guard for poll and take, satisfied while some unlocked subqueue offers a task; Monitor
     * re-evaluates it only when a thread leaves the monitor, which is why state changes call
     * signalWorker.
     */
    private final Monitor.Guard canTake = new Monitor.Guard(monitor) {

        @Override
        public boolean isSatisfied() {
            return peek() != null;
        }
    };
    private final Map<String, SimpleProcessingTaskQueue> queues = new ConcurrentHashMap<>();
    private final AtomicLong size = new AtomicLong(0);
    /**
     * Endless iterator over the live values view of queues, so subqueues added later join the
     * cycle; it is shared state advanced by takeNext, which poll and take call inside the monitor.
     */
    private final Iterator<SimpleProcessingTaskQueue> toTake = Iterators.cycle(queues.values());
    private final QueueLimitSupplier limitSupplier;
    private final String name;
    private final ScheduledExecutorService scheduler;
    private final QueueRejectionCallback rejectionCallback;
    private final ProcessingQueueListener queueListener;
    private final RateLimiterSupplier limiter;
    /**
     * Handed to each subqueue when queueFor creates it, so setTakeStrategy affects only keys whose
     * subqueue is created afterwards.
     */
    private PendingTaskTakeStrategy takeStrategy = new DefaultPendingTaskTakeStrategy(1);

    public ConcurrentTaskProcessingQueue(String name) {
        this(name, QueueLimitSupplier.UNLIMITED);
    }

    public ConcurrentTaskProcessingQueue(String name, QueueLimitSupplier supplier) {
        this(name, supplier, ProcessingQueueListener.NO_OP_LISTENER, QueueRejectionCallback.LOGGING);
    }

    public ConcurrentTaskProcessingQueue(String name, QueueLimitSupplier supplier, ProcessingQueueListener queueListener, QueueRejectionCallback callback, RateLimiterSupplier limiter) {
        this.name = name;
        this.limitSupplier = supplier;
        // Single thread used by holdFor to wake takers when a hold ends; as a daemon it does not
        // keep the JVM alive.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
                .setNameFormat(name + "-queue-scheduler-%d")
                .setDaemon(true)
                .build());
        this.rejectionCallback = callback;
        this.queueListener = queueListener;
        this.limiter = limiter;
    }

    public ConcurrentTaskProcessingQueue(String name, QueueLimitSupplier supplier, ProcessingQueueListener queueListener, QueueRejectionCallback callback) {
        // Every key maps to UNLIMITED, so no task is held for rate limiting.
        this(name, supplier, queueListener, callback, k -> UNLIMITED);
    }

    /**
     * Used by findNotTaken so overflow rejection passes over tasks already handed to a worker.
     */
    private static Predicate<PendingTask> notTaken() {
        return new Predicate<PendingTask>() {
            @Override
            public boolean apply(@Nullable PendingTask pendingTask) {
                return !pendingTask.isTaken();
            }
        };
    }

    @Override
    public boolean isBlocking() {
        return this.limitSupplier.blockOnLimit();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long size() {
        return size.get();
    }

    @Override
    public int sizeFor(String key) {
        // Answers -1 for a key with no subqueue, keeping unknown keys apart from empty ones, and
        // does not create a subqueue.
        if (queues.containsKey(key)) {
            return queueFor(key).size();
        } else {
            return -1;
        }
    }

    @Override
    public long totalLimit() {
        return limitSupplier.totalLimit();
    }

    @Override
    public boolean exist(String key) {
        return queues.containsKey(key);
    }

    @Override
    public void holdFor(String key, long time, TimeUnit unit) {
        // Unknown keys are ignored rather than creating a subqueue just to lock it. While locked,
        // the subqueue's peek returns null and takers may sleep; the hold ending changes no state
        // by itself, hence the signalWorker scheduled after the same delay.
        if (queues.containsKey(key)) {
            log.info("{} hold for {} for {} ms", name, key, unit.toMillis(time));
            queueFor(key).lockFor(time, unit);
            scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    signalWorker();
                }
            }, time, unit);
        }
    }

    @Override
    public boolean isLocked(String key) {
        if (!queues.containsKey(key)) {
            return false;
        } else {
            return queueFor(key).isLocked();
        }
    }

    @Override
    public <T> ListenableFuture<T> add(String key, Callable<T> t) {
        return add(key, pendingTaskFor(key, t));
    }

    <T> ListenableFuture<T> add(String key, CallablePendingTask<T> pendingTask) {
        try {
            SimpleProcessingTaskQueue queue = queueFor(key);
            queue.add(pendingTask);
            size.incrementAndGet();
            queueListener.addedElementsTo(queue, 1);
            return pendingTask.getResult();
        } finally {
            signalWorker();
        }
    }

    @Override
    public void add(String key, Runnable t) {
        try {
            SimpleProcessingTaskQueue queue = queueFor(key);
            PendingTask pendingTask = pendingTaskFor(key, t);
            queue.add(pendingTask);
            size.incrementAndGet();
            queueListener.addedElementsTo(queue, 1);
        } finally {
            signalWorker();
        }
    }

    @Override
    public <T> ListenableFuture<T> push(String key, Callable<T> t) {
        // Same path as add, but the task goes to the head of its subqueue; which task runs next
        // still depends on the take strategy.
        try {
            SimpleProcessingTaskQueue queue = queueFor(key);
            CallablePendingTask<T> pendingTask = pendingTaskFor(key, t);
            queue.push(pendingTask);
            size.incrementAndGet();
            queueListener.addedElementsTo(queue, 1);
            return pendingTask.getResult();
        } finally {
            signalWorker();
        }
    }

    @Override
    public void push(String key, Runnable t) {
        try {
            SimpleProcessingTaskQueue queue = queueFor(key);
            queue.push(pendingTaskFor(key, t));
            size.incrementAndGet();
            queueListener.addedElementsTo(queue, 1);
        } finally {
            signalWorker();
        }
    }

    /**
     * Double-checked creation: the lock-free get serves the common case, and the second get under
     * synchronized(queues) stops two threads from creating two subqueues for one key. The key is
     * interned before it is stored and given to the subqueue.
     */
    private SimpleProcessingTaskQueue queueFor(String key) {
        SimpleProcessingTaskQueue queue = queues.get(key);
        if (queue == null) {
            synchronized (queues) {
                queue = queues.get(key);
                if (queue == null) {
                    queue = new SimpleProcessingTaskQueue(name, key.intern(), limitSupplier, this, rejectionCallback, queueListener, this.takeStrategy);
                    queues.put(key.intern(), queue);
                    queueListener.createdSubqueue(queue);
                    log.info("Add subqueue for queue: {} key:{}", getName(), key);
                }
            }
        }
        return queue;
    }

    @Override
    public int concurrencyLevel() {
        // Recomputed on each call from the current subqueues, empty ones included.
        return queues.values()
                .stream()
                .mapToInt(SimpleProcessingTaskQueue::concurrencyLevel)
                .sum();
    }

    @Override
    public PendingTask poll() {
        // enterIf waits only for the lock, not for the guard, so with no task available poll
        // returns null at once.
        if (monitor.enterIf(canTake)) {
            try {
                return takeNext();
            } finally {
                monitor.leave();
            }
        }
        return null;
    }

    protected PendingTask takeNext() {
        // Visits each subqueue at most once, continuing from where the previous call stopped: with
        // keys a, b and c in map order, a call that took from a starts the next call at b. Null
        // only if every subqueue declined in this pass.
        Iterator<SimpleProcessingTaskQueue> it = queuesToTake();
        while (it.hasNext()) {
            SimpleProcessingTaskQueue tasks = it.next();
            PendingTask task = tasks.take();
            if (task != null) {
                this.queueListener.processingStarted(tasks, 1);
                return task;
            }
        }
        return null;
    }

    @Override
    public PendingTask take(long timeout, TimeUnit unit) throws InterruptedException {
        // Waits up to the timeout for canTake and returns null if it never holds; an interrupt
        // surfaces as InterruptedException from enterWhen.
        if (monitor.enterWhen(canTake, timeout, unit)) {
            try {
                return takeNext();
            } finally {
                monitor.leave();
            }
        }
        return null;
    }

    private PendingTask peek() {
        // Stops at the first subqueue that offers a task; each subqueue peek may fill that
        // subqueue's cachedNext.
        for (SimpleProcessingTaskQueue tasks : queues.values()) {
            PendingTask task = tasks.peek();
            if (task != null) {
                return task;
            }
        }
        return null;
    }

    @Override
    public Collection<? extends PerKeyQueue> queues() {
        return queues.values();
    }

    private Iterator<SimpleProcessingTaskQueue> queuesToTake() {
        // Limiting the shared cycle to the current number of subqueues makes one pass that resumes
        // where the previous one ended.
        return Iterators.limit(toTake, queues.size());
    }

    protected void done(PendingTask task) {
        try {
            // A purged subqueue is gone from the map; returning early keeps queueFor from
            // recreating it just to report a finished task, while finally still signals.
            if (!queues.containsKey(task.getKey())) {
                return;
            }
            remove(task);
            this.queueListener.processingFinished(queueFor(task.getKey()), 1);
        } finally {
            signalWorker();
        }
    }

    protected void remove(PendingTask task) {
        // The outer count drops only when the subqueue really removed the task, so removing the
        // same task again does not decrement twice.
        SimpleProcessingTaskQueue queue = queues.get(task.getKey());
        if (queue != null) {
            if (queue.remove(task)) {
                size.decrementAndGet();
            }
        }
    }

    /**
     * Entering and leaving the Monitor makes it re-check canTake and wake a thread blocked in
     * take(). enter waits for a thread that holds the monitor, which may be a taker that found
     * nothing and is about to wait, so the signal is not lost.
     */
    protected void signalWorker() {
        monitor.enter();
        monitor.leave();
    }

    @Override
    public Set<String> keys() {
        return queues.keySet();
    }

    @Override
    public void purge(String key) {
        // The subqueue leaves the map before it is purged, so new tasks for the key go to a fresh
        // subqueue. purge leaves running tasks in place and does not lower the subqueue's count,
        // so the outer size drops by the count as it stood, running tasks included.
        SimpleProcessingTaskQueue removed = queues.remove(key);
        if (removed != null && removed.purge()) {
            queueListener.removedSubqueue(removed);
            size.addAndGet(-removed.size());
            log.info("Delete subqueue for queue:{} key:{}", getName(), key);
        }
    }

    public void setTakeStrategy(PendingTaskTakeStrategy takeStrategy) {
        this.takeStrategy = Preconditions.checkNotNull(takeStrategy, "take strategy can't be null");
    }

    public interface CallablePendingTask<T> extends PendingTask {

        ListenableFuture<T> getResult();

    }

    private static class SimpleProcessingTaskQueue implements ProcessingTaskQueue, PerKeyQueue {

        /**
         * Three minutes in milliseconds: the longest a blocking insert waits for room.
         */
        private static final long MAX_WAIT = 3 * 60 * 1000;
        private final String name;
        private final String key;
        private final QueueLimitSupplier limitSupplier;
        private final TaskProcessingQueue processingQueue;
        private final QueueRejectionCallback rejectionCallback;
        private final ProcessingQueueListener queueListener;
        private final PendingTaskTakeStrategy takeStrategy;
        /**
         * Counts tasks in the deque, taken or not; size() reads this counter instead of walking
         * the deque.
         */
        private final AtomicInteger size = new AtomicInteger(0);
        private final Deque<PendingTask> queue = new ConcurrentLinkedDeque<>();
        private volatile boolean purged = false;
        private volatile DateTime lockedTill = null;
        /**
         * Task chosen by the strategy and remembered by peek.
         */
        private volatile PendingTask cachedNext;
        /**
         * Guards changes to the deque and is the wait/notify object for blocking inserts.
         */
        private Object queueLock = new Object();

        public SimpleProcessingTaskQueue(String name, String key, QueueLimitSupplier limitSupplier, TaskProcessingQueue processingQueue, QueueRejectionCallback rejectionCallback, ProcessingQueueListener queueListener,
                                         PendingTaskTakeStrategy takeStrategy) {
            this.name = name;
            this.key = key;
            this.limitSupplier = limitSupplier;
            this.processingQueue = processingQueue;
            this.rejectionCallback = rejectionCallback;
            this.queueListener = queueListener;
            this.takeStrategy = takeStrategy;
        }

        public boolean remove(PendingTask task) {
            synchronized (queueLock) {
                if (queue.remove(task)) {
                    size.decrementAndGet();
                    cachedNext = null;
                    // A removal frees one slot, so one blocked inserter is woken; purge frees all
                    // and uses notifyAll.
                    if (limitSupplier.blockOnLimit(key)) {
                        queueLock.notify();
                    }
                    return true;
                }
                return false;
            }
        }

        @Override
        public Iterator<PendingTask> iterator() {
            return queue.iterator();
        }

        @Override
        public int size() {
            return size.get();
        }

        /**
         * With blockOnLimit the caller waits on queueLock until size drops below the blocking
         * limit or the subqueue is purged, or fails after MAX_WAIT; otherwise the task is inserted
         * and the overflow rejected afterwards. A purged subqueue rejects at once.
         */
        private void insert(PendingTask pendingTask, boolean front) {
            synchronized (queueLock) {
                if (purged) {
                    pendingTask.reject();
                    return;
                }
                boolean block = limitSupplier.blockOnLimit(key);
                if (block) {
                    // Read once per insert, so a changed limit applies from the next insert.
                    long limit = limitSupplier.blockingLimitFor(processingQueue, key);
                    long startTime = 0;
                    long waitFor = MAX_WAIT;
                    // The loop also covers spurious wakeups and another inserter taking the freed
                    // slot first. Example: limit 10, size 10, woken after 50000 ms still full, so
                    // the next wait is 130000 ms; once 180000 ms have passed the insert throws.
                    while (!purged && size() >= limit) {
                        try {
                            if (startTime == 0) {
                                startTime = System.currentTimeMillis();
                            }
                            // wait releases queueLock even though add or push already hold it, so
                            // remove and purge can run meanwhile.
                            queueLock.wait(waitFor);
                        } catch (InterruptedException ie) {
                            // Restores the interrupt flag before turning it into an unchecked
                            // exception, since insert declares none.
                            Thread.currentThread().interrupt();
                            throw new IllegalStateException(ie);
                        }
                        if (size() >= limit) {
                            long waited = System.currentTimeMillis() - startTime;
                            if (waited >= MAX_WAIT) {
                                throw new SelvavelException("Max task queue wait exceeded");
                            }
                            // Remaining budget, at least 1 ms, because wait(0) would wait with no
                            // limit.
                            waitFor = Math.max(1, MAX_WAIT - waited);
                        }
                    }
                    // a purge during the wait rejects the task, as before it
                    if (purged) {
                        pendingTask.reject();
                        return;
                    }
                }
                if (front) {
                    queue.push(pendingTask);
                } else {
                    queue.add(pendingTask);
                }
                size.incrementAndGet();
                cachedNext = null;
                // In non-blocking mode the task is always inserted first and the overflow trimmed
                // afterwards.
                if (!block) {
                    ensureSize();
                }
            }
        }

        public void add(PendingTask pendingTask) {
            synchronized (queueLock) {
                insert(pendingTask, false);
            }
        }

        public void push(PendingTask pendingTask) {
            synchronized (queueLock) {
                insert(pendingTask, true);
            }
        }

        private void ensureSize() {
            // Example: limit 5 and size 7 give rejected 2, and the two untaken tasks nearest the
            // head are rejected, which after add are the oldest and after push include the new
            // task. Each reject goes back through the outer remove, which drops it from this deque
            // and both counters on this thread's reentrant hold of queueLock. The callback and
            // listener get the computed count.
            long requiredSize = this.limitSupplier.limitFor(processingQueue, key);
            int queueSize = size.get();
            if (queueSize > requiredSize) {
                int rejected = (int) (queueSize - requiredSize);
                for (PendingTask reject : findNotTaken(rejected)) {
                    reject.reject();
                }
                rejectionCallback.handle(this, rejected);
                queueListener.processingRejected(this, rejected);
            }
        }

        /**
         * The strategy's choice is cached until take(), an insert or a removal clears it; a locked
         * subqueue offers nothing.
         */
        @Override
        public PendingTask peek() {
            if (!isLocked()) {
                PendingTask cached = cachedNext;
                if (cached != null) {
                    return cached;
                }
                // Cache miss: the strategy chooses from this subqueue and the result is stored; a
                // null answer is not cached, so the strategy is asked again on the next peek.
                return cachedNext = takeStrategy.nextTask(processingQueue, this);
            } else {
                return null;
            }
        }

        public PendingTask take() {
            // Under queueLock, so takes on this subqueue are serialized. Clearing the cache makes
            // the next peek ask the strategy again, and the task stays in the deque, marked taken,
            // until done removes it.
            synchronized (queueLock) {
                PendingTask first = peek();
                if (first != null) {
                    cachedNext = null;
                    return first.take();
                }
                return null;
            }
        }

        private ImmutableList<PendingTask> findNotTaken(int rejected) {
            return FluentIterable.from(queue).filter(notTaken()).limit(rejected).toList();
        }

        public void lockFor(long time, TimeUnit unit) {
            // Replaces any earlier hold rather than extending it.
            lockedTill = DateTime.now().plusMillis((int) unit.toMillis(time));
        }

        private boolean isLocked() {
            // Reads the volatile once so the check and the reset use the same value; an expired
            // hold is cleared the first time it is checked.
            DateTime lockTime = lockedTill;
            if (lockTime != null) {
                boolean locked = lockTime.isAfterNow();
                if (!locked) {
                    log.trace("{} lock expired for {}", name, key);
                    lockedTill = null;
                }
                return locked;
            } else {
                return false;
            }
        }

        @Override
        public boolean isEmpty() {
            return queue.isEmpty();
        }

        public boolean purge() {
            synchronized (queueLock) {
                // Returns false on a second purge so the caller reports the removal only once.
                if (purged) {
                    return false;
                }
                purged = true;
                // Iterates a copy while removing from the deque; taken tasks stay, and notifyAll
                // below wakes blocked inserters, which then see purged and reject.
                for (PendingTask task : ImmutableList.copyOf(queue)) {
                    if (!task.isTaken()) {
                        if (queue.remove(task)) {
                            task.reject();
                        }
                    }
                }
                if (limitSupplier.blockOnLimit(key)) {
                    queueLock.notifyAll();
                }
                return true;
            }
        }

        public int concurrencyLevel() {
            return takeStrategy.concurrencyLevel(processingQueue, this);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getKey() {
            return key;
        }

    }

    protected PendingTask pendingTaskFor(final String key, final Runnable t) {
        // Runnables become Callables returning null, so they share the rate limiting, rejection
        // and completion path; the Runnable callers drop the future.
        return pendingTaskFor(key, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                t.run();
                return null;
            }
        });
    }

    protected <T> CallablePendingTask<T> pendingTaskFor(final String key, final Callable<T> t) {
        return new RateLimitCallablePendingTask<>(key, t, limiter);
    }

    /**
     * Inner class so it can report to its queue through done, remove, holdFor and signalWorker;
     * its flags are volatile because other threads read what the running worker writes.
     */
    private class RateLimitCallablePendingTask<T> implements CallablePendingTask<T> {

        public static final int NO_WAIT = 0;
        private final ProcessingQueueFuture<T> result = ProcessingQueueFuture.create(ConcurrentTaskProcessingQueue.this.name);
        private final Callable<T> task;
        private final String key;
        private final RateLimiterSupplier limiter;
        private volatile boolean firstAtempt = true;
        private volatile boolean taken = false;
        protected volatile boolean done = false;

        public RateLimitCallablePendingTask(String key, Callable<T> task, RateLimiterSupplier limiter) {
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
            // Only sets the flag; the task stays in its subqueue, and reject and findNotTaken pass
            // over it from now on.
            this.taken = true;
            return this;
        }

        @Override
        public void run() {
            try {
                // Only the first attempt asks the rate limiter; a run after a hold goes straight
                // to the task. NO_WAIT, as from UNLIMITED, means run now.
                long waitTime = firstAtempt ? limiter.get(key).acquire() : NO_WAIT;
                if (waitTime == NO_WAIT) {
                    try {
                        result.set(task.call());
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        result.setException(ex);
                    } catch (Throwable ex) {
                        result.setException(ex);
                    } finally {
                        // done runs before the flag is set, so when isDone turns true the task has
                        // already left its subqueue and takers have been signalled.
                        ConcurrentTaskProcessingQueue.this.done(this);
                        done = true;
                    }
                } else {
                    // rate limited: hold the key and put this task back for a later attempt
                    ConcurrentTaskProcessingQueue.this.holdFor(getKey(), waitTime, TimeUnit.MICROSECONDS);
                    // waitTime is read as microseconds. The task never left its subqueue; clearing
                    // taken makes it eligible again once the hold ends, and the second run skips
                    // the limiter.
                    firstAtempt = false;
                    taken = false;
                    ConcurrentTaskProcessingQueue.this.signalWorker();
                }
            } catch (Exception ex) {
                // Reached when the limiter or holdFor throws; the future is failed only if still
                // open, and the task is removed as if finished.
                if (!result.isDone()) {
                    result.setException(ex);
                }
                ConcurrentTaskProcessingQueue.this.done(this);
            }
        }

        @Override
        public void reject() {
            // With assertions on, rejecting a taken task fails; without them it is ignored.
            // Removal comes before the future fails, so listeners see the task already gone.
            assert (!isTaken());
            if (!isTaken()) {
                ConcurrentTaskProcessingQueue.this.remove(this);
                result.setException(new RejectedExecutionException("Too many tasks for " + getKey()));
            }
        }

        @Override
        public ListenableFuture<T> getResult() {
            return result;
        }
    }

    // Delegates to a SettableFuture and logs task failures with the queue name.
    private static final class ProcessingQueueFuture<T> implements ListenableFuture<T> {

        private static final Logger log = LoggerFactory.getLogger(ProcessingQueueFuture.class);
        private final String name;
        private final SettableFuture<T> future;

        public static <T> ProcessingQueueFuture<T> create(String name) {
            return new ProcessingQueueFuture<>(name, SettableFuture.<T>create());
        }

        /**
         * Overloads are picked by static type: reject() passes a RejectedExecutionException and
         * skips the warning, while failures from the task itself, typed Throwable, are logged.
         */
        public void setException(RejectedExecutionException throwable) {
            future.setException(throwable);
        }

        public void setException(Throwable throwable) {
            log.warn("'{}' error message while processing task from '{}' queue", throwable.getMessage(), name);
            future.setException(throwable);
        }

        /**
         * SettableFuture ignores a set once the future is already done, for example after cancel.
         */
        public void set(T call) {
            future.set(call);
        }

        @Override
        public void addListener(Runnable listener, Executor executor) {
            future.addListener(listener, executor);
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Settles only the future; the task keeps its place in its subqueue.
            return future.cancel(mayInterruptIfRunning);
        }

        @Override
        public boolean isCancelled() {
            return future.isCancelled();
        }

        @Override
        public boolean isDone() {
            return future.isDone();
        }

        @Override
        public T get() throws InterruptedException, ExecutionException {
            return future.get();
        }

        @Override
        public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            return future.get(timeout, unit);
        }

        private ProcessingQueueFuture(String name, SettableFuture<T> future) {
            this.name = name;
            this.future = future;
        }
    }
}
