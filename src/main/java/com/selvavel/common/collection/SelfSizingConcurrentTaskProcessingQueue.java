/*
 * Spreads keyed tasks over per-key sub-queues and hands them to workers one at a time. Producers
 * call add or push. Each sub-queue is created on the first task for its key and inserts under its
 * own lock, either blocking until there is room or rejecting the excess, depending on the limit
 * supplier. Workers call poll or take: these wait on a Guava Monitor guard that holds while any
 * sub-queue has a task to offer, then visit the sub-queues round-robin. On its first run each task
 * asks a per-key rate limiter for a wait; a non-zero wait holds its key's sub-queue and makes the
 * task takeable again. Finishing a task calls done, which removes it, lowers the total size and
 * may retire the now empty sub-queue; signalWorker then makes waiting workers check the guard
 * again.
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

public class SelfSizingConcurrentTaskProcessingQueue implements TaskProcessingQueue {

    /**
     * A limiter that always reports a wait of zero, which run() reads as NO_WAIT, so tasks run on
     * their first attempt.
     */
    public static final Limiter UNLIMITED = () -> 0L;
    private final Monitor monitor = new Monitor();
    /**
     * The guard is checked while the monitor is held, and Guava checks it again for waiting
     * threads whenever a thread leaves the monitor. It holds when some unlocked sub-queue's
     * strategy offers a task.
     */
    private final Monitor.Guard canTake = new Monitor.Guard(monitor) {
        @Override
        public boolean isSatisfied() {
            return peek() != null;
        }
    };

    /**
     * Entries are added only by queueFor, under synchronized(queues). They are removed by
     * shutDownIfEmpty or purge.
     */
    private final Map<String, SimpleProcessingTaskQueue> queues = new ConcurrentHashMap<>();

    private final ScheduledExecutorService scheduler;
    private final QueueLimitSupplier limitSupplier;

    private final String name;
    private final QueueRejectionCallback rejectionCallback;
    private final ProcessingQueueListener queueListener;
    private final RateLimiterSupplier limiter;
    /**
     * Total across all sub-queues: raised after each successful insert, lowered in remove and by
     * purge.
     */
    private final AtomicLong size = new AtomicLong(0);
    /**
     * Cycles endlessly over the live values view; queuesToTake caps each pass, so each take
     * continues from where the previous one stopped.
     */
    private final Iterator<SimpleProcessingTaskQueue> toTake = Iterators.cycle(queues.values());
    /**
     * Each sub-queue keeps the strategy it was created with, so setTakeStrategy affects only
     * sub-queues created afterwards.
     */
    private PendingTaskTakeStrategy takeStrategy = new DefaultPendingTaskTakeStrategy(1);

    public SelfSizingConcurrentTaskProcessingQueue(String name) {
        this(name, QueueLimitSupplier.UNLIMITED);
    }

    public SelfSizingConcurrentTaskProcessingQueue(String name, QueueLimitSupplier supplier) {
        this(name, supplier, ProcessingQueueListener.NO_OP_LISTENER, QueueRejectionCallback.LOGGING);
    }

    public SelfSizingConcurrentTaskProcessingQueue(String name, QueueLimitSupplier supplier, ProcessingQueueListener queueListener, QueueRejectionCallback callback, RateLimiterSupplier limiter) {
        this.name = name;
        this.limitSupplier = supplier;
        // In the shown code only holdFor uses this single daemon thread, to wake workers when a
        // hold ends.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryBuilder()
                        .setNameFormat(name + "-queue-scheduler-%d")
                        .setDaemon(true).build()
        );
        this.rejectionCallback = callback;
        this.queueListener = queueListener;
        this.limiter = limiter;
    }

    public SelfSizingConcurrentTaskProcessingQueue(String name, QueueLimitSupplier supplier, ProcessingQueueListener queueListener, QueueRejectionCallback callback) {
        // Every key gets UNLIMITED, so tasks are never held by rate limiting.
        this(name, supplier, queueListener, callback, key -> UNLIMITED);
    }

    /**
     * Used by findNotTaken so that rejection skips tasks a worker has already taken.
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
        return limitSupplier.blockOnLimit();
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
        SimpleProcessingTaskQueue queue = queues.get(key);
        if (queue != null) {
            return queue.size();
        }
        // -1 tells callers there is no sub-queue for the key, as opposed to an existing empty one
        // (0).
        return -1;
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
        // Unknown keys are ignored, so a hold never creates a sub-queue.
        if (!queues.containsKey(key)) {
            return;
        }
        log.info("{} hold for {} for {} ms", name, key, unit.toMillis(time));
        // While held, the sub-queue's peek returns null, so the guard ignores it.
        queueFor(key).lockFor(time, unit);
        // Nothing else may leave the monitor when the hold ends, so a wakeup is scheduled for that
        // moment to let waiting takers see the key again.
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                signalWorker();
            }
        }, time, unit);
    }

    @Override
    public boolean isLocked(String key) {
        if (!queues.containsKey(key)) {
            return false;
        }
        return queueFor(key).isLocked();
    }

    @Override
    public <T> ListenableFuture<T> add(String key, Callable<T> t) {
        return add(key, pendingTaskFor(key, t));
    }

    @SuppressWarnings("unchecked")
    <T> ListenableFuture<T> add(String key, final CallablePendingTask<T> pendingTask) {
        try {
            // The predicate runs under the sub-queue's lock and may block there until the limit
            // leaves room.
            SimpleProcessingTaskQueue queue = waitForQueue(key, new Predicate<SimpleProcessingTaskQueue>() {
                @Override
                public boolean apply(SimpleProcessingTaskQueue queue) {
                    return queue.add(pendingTask);
                }
            });
            // Counted only after waitForQueue has returned, i.e. once insert reported success.
            size.incrementAndGet();
            queueListener.addedElementsTo(queue, 1);
            return pendingTask.getResult();
        } finally {
            // Runs even when the insert throws (interrupt or max wait), so waiting takers still
            // check the guard again.
            signalWorker();
        }

    }

    @Override
    public void add(String key, final Runnable t) {
        try {
            SimpleProcessingTaskQueue queue = waitForQueue(key, new Predicate<SimpleProcessingTaskQueue>() {
                @Override
                public boolean apply(SimpleProcessingTaskQueue queue) {
                    // The task is built inside the operation, so each retry after a shut sub-queue
                    // wraps the Runnable again; no future is exposed.
                    return queue.add(pendingTaskFor(key, t));
                }
            });
            size.incrementAndGet();
            queueListener.addedElementsTo(queue, 1);
        } finally {
            signalWorker();
        }
    }

    @Override
    public <T> ListenableFuture<T> push(String key, Callable<T> t) {
        try {
            final CallablePendingTask<T> pendingTask = pendingTaskFor(key, t);
            SimpleProcessingTaskQueue queue = waitForQueue(key, new Predicate<SimpleProcessingTaskQueue>() {
                @Override
                public boolean apply(SimpleProcessingTaskQueue queue) {
                    return queue.push(pendingTask);
                }
            });
            size.incrementAndGet();
            queueListener.addedElementsTo(queue, 1);
            return pendingTask.getResult();
        } finally {
            signalWorker();
        }
    }

    @Override
    public void push(String key, final Runnable t) {
        try {
            SimpleProcessingTaskQueue queue = waitForQueue(key, new Predicate<SimpleProcessingTaskQueue>() {
                @Override
                public boolean apply(SimpleProcessingTaskQueue queue) {
                    return queue.push(pendingTaskFor(key, t));
                }
            });
            size.incrementAndGet();
            queueListener.addedElementsTo(queue, 1);
        } finally {
            signalWorker();
        }
    }

    // retries with a fresh sub-queue when the current one was shut down meanwhile
    private SimpleProcessingTaskQueue waitForQueue(String key, Predicate<SimpleProcessingTaskQueue> operation) {
        SimpleProcessingTaskQueue queue;
        // insert returns false only for a shut sub-queue, which shutDownIfEmpty also took out of
        // the map. The next queueFor call therefore creates a new one, and the loop ends on the
        // first accepted insert.
        do {
            queue = queueFor(key);
        } while (!operation.apply(queue));
        return queue;
    }

    private SimpleProcessingTaskQueue queueFor(String key) {
        SimpleProcessingTaskQueue queue = queues.get(key);
        if (queue == null) {
            // Double-checked creation under the map's lock, so concurrent first adds for one key
            // share a single sub-queue and the listener hears of it once.
            synchronized (queues) {
                queue = queues.get(key);
                if (queue == null) {
                    queue = new SimpleProcessingTaskQueue(name, key.intern(), limitSupplier, this, rejectionCallback, queueListener, takeStrategy);
                    queues.put(key.intern(), queue);
                    queueListener.createdSubqueue(queue);
                    log.debug("Add subqueue for queue: {} key:{}", getName(), key);
                }
            }
        }
        return queue;
    }

    @Override
    public int concurrencyLevel() {
        // Sum of what each sub-queue's take strategy reports.
        return queues.values()
                .stream()
                .mapToInt(SimpleProcessingTaskQueue::concurrencyLevel).sum();
    }

    @Override
    public PendingTask poll() {
        // enterIf acquires the monitor but checks the guard once without waiting for it, so poll
        // returns null at once when no sub-queue offers a task.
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
        // Visits at most queues.size() sub-queues per call and returns the first task taken, so
        // successive calls rotate across keys.
        Iterator<SimpleProcessingTaskQueue> i = queuesToTake();
        while (i.hasNext()) {
            SimpleProcessingTaskQueue tasks = i.next();
            PendingTask task = tasks.take();
            if (task != null) {
                queueListener.processingStarted(tasks, 1);
                return task;
            }
        }
        return null;
    }

    @Override
    public PendingTask take(long timeout, TimeUnit unit) throws InterruptedException {
        // Waits up to the timeout for the guard; each signalWorker or monitor exit prompts a new
        // check, and null means the time ran out.
        if (monitor.enterWhen(canTake, timeout, unit)) {
            try {
                return takeNext();
            } finally {
                monitor.leave();
            }
        }
        return null;
    }


    /**
     * Scans in map order and stops at the first offer. Each sub-queue it visits also fills its
     * cachedNext as a side effect.
     */
    private PendingTask peek() {
        for (SimpleProcessingTaskQueue tasks : queues.values()) {
            PendingTask task = tasks.peek();
            if (task != null) {
                return task;
            }
        }
        return null;
    }

    public Collection<? extends PerKeyQueue> queues() {
        return queues.values();
    }

    private Iterator<SimpleProcessingTaskQueue> queuesToTake() {
        return Iterators.limit(toTake, queues.size());
    }

    /**
     * Called by a task after it runs. If its key has no sub-queue any more (purged, for example),
     * nothing is removed, but workers are still signalled.
     */
    protected void done(PendingTask task) {
        try {
            if (!queues.containsKey(task.getKey())) {
                return;
            }
            SimpleProcessingTaskQueue queue = queues.get(task.getKey());
            remove(task);
            queueListener.processingFinished(queue, 1);
        } finally {
            signalWorker();
        }
    }

    /**
     * The total drops only when the sub-queue really held the task, so a second removal of the
     * same task counts nothing. A sub-queue left empty is then retired.
     */
    protected void remove(PendingTask task) {
        SimpleProcessingTaskQueue queue = queues.get(task.getKey());
        if (queue != null && queue.remove(task)) {
            size.decrementAndGet();
            if (queue.shutDownIfEmpty(queues)) {
                queueListener.removedSubqueue(queue);
                log.debug("Delete subqueue for queue:{} key:{}", getName(), task.getKey());
            }
        }
    }

    /**
     * The empty enter/leave acts as a broadcast: leaving the monitor makes Guava check the guard
     * again for threads blocked in take.
     */
    protected void signalWorker() {
        monitor.enter();
        monitor.leave();
    }


    public Set<String> keys() {
        return queues.keySet();
    }

    @Override
    public void purge(String key) {
        // Removing the map entry first means later adds for this key create a new sub-queue. The
        // listener and total size change only if this call did the purge.
        SimpleProcessingTaskQueue removed = queues.remove(key);
        if (removed != null && removed.purge()) {
            queueListener.removedSubqueue(removed);
            size.addAndGet(-removed.size());
            log.info("Delete subqueue for queue:{} key:{}", getName(), key);
        }

    }

    public void setTakeStrategy(PendingTaskTakeStrategy takeStrategy) {
        // Null is rejected. The new strategy reaches only sub-queues created from now on.
        this.takeStrategy = Preconditions.checkNotNull(takeStrategy, "take strategy can't be null");
    }

    protected PendingTask pendingTaskFor(final String key, final Runnable t) {
        // Wraps the Runnable as a Callable returning null, so both kinds share the rate-limited
        // task type.
        return pendingTaskFor(key, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                t.run();
                return null;
            }
        });
    }

    protected <T> CallablePendingTask<T> pendingTaskFor(String key, Callable<T> t) {
        return new RateLimitCallablePendingTask<>(key, t, limiter);
    }

    /**
     * A PendingTask whose future completes when the task runs, fails or is rejected.
     */
    public interface CallablePendingTask<T> extends PendingTask {

        ListenableFuture<T> getResult();
    }

    /**
     * A per-key deque whose inserts, removals and takes run under queueLock. Once shut it refuses
     * inserts, so waitForQueue retries; once purged it accepts tasks and rejects them immediately.
     */
    private static class SimpleProcessingTaskQueue implements ProcessingTaskQueue, PerKeyQueue {

        /**
         * 3 × 60 × 1000 = 180000 ms: the total time a blocking insert may wait for room.
         */
        private final static long MAX_WAIT = 3 * 60 * 1000L;
        private final String name;
        private final String key;
        private final QueueLimitSupplier limitSupplier;
        private final TaskProcessingQueue processingQueue;
        private final QueueRejectionCallback rejectionCallback;
        private final ProcessingQueueListener queueListener;
        private final PendingTaskTakeStrategy takeStrategy;

        /**
         * Raised in insert and lowered in remove; limits and ensureSize read it.
         */
        private final AtomicInteger size = new AtomicInteger(0);
        private final Deque<PendingTask> queue = new ConcurrentLinkedDeque<>();

        private volatile boolean purged = false;
        private volatile boolean shut = false;
        private volatile DateTime lockedTill = null;
        /**
         * Volatile because the guard's peek reads it without queueLock. Insert, remove and take
         * clear it.
         */
        private volatile PendingTask cachedNext;
        /**
         * Guards the deque and is the object blocked inserters wait on.
         */
        private Object queueLock = new Object();

        public SimpleProcessingTaskQueue(String name, String key, QueueLimitSupplier limitSupplier, TaskProcessingQueue queue, QueueRejectionCallback rejectionCallback, ProcessingQueueListener queueListener, PendingTaskTakeStrategy takeStrategy) {
            this.name = name;
            this.key = key;
            this.limitSupplier = limitSupplier;
            this.processingQueue = queue;
            this.rejectionCallback = rejectionCallback;
            this.queueListener = queueListener;
            this.takeStrategy = takeStrategy;
        }

        public boolean remove(PendingTask task) {
            synchronized (queueLock) {
                if (queue.remove(task)) {
                    size.decrementAndGet();
                    cachedNext = null;
                    // Blocked inserters exist only in blocking mode. One slot freed, so one waiter
                    // is woken.
                    if (limitSupplier.blockOnLimit(key)) {
                        queueLock.notify();
                    }
                    return true;
                }
            }
            return false;
        }

        @Override
        public Iterator<PendingTask> iterator() {
            return queue.iterator();
        }

        public int size() {
            return size.get();
        }

        /**
         * Must be called with queueLock held (add/push do this) because it calls wait on it. false
         * means "retry elsewhere"; true covers both insertion and immediate rejection.
         */
        private boolean insert(final PendingTask pendingTask, boolean front) {
            if (shut) {
                return false;
            }
            if (purged) {
                pendingTask.reject();
                return true;
            }
            boolean block = limitSupplier.blockOnLimit(key);
            if (block) {
                // The limit is read once, before any waiting.
                final long limit = limitSupplier.blockingLimitFor(processingQueue, key);
                long startTime = 0;
                long waitFor = MAX_WAIT;
                // Loop, because a wakeup does not guarantee that room exists. A purge ends the wait.
                while (!purged && size() >= limit) {
                    try {
                        // Set only before the first wait, so the deadline counts from when
                        // blocking began.
                        if (startTime == 0) {
                            startTime = System.currentTimeMillis();
                        }
                        // wait releases queueLock, so removals and purges can proceed meanwhile.
                        queueLock.wait(waitFor);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag before turning the interrupt into an
                        // unchecked exception.
                        Thread.currentThread().interrupt();
                        throw new IllegalStateException(ie);
                    }
                    if (size() >= limit) {
                        long waited = System.currentTimeMillis() - startTime;
                        if (waited >= MAX_WAIT) {
                            throw new SelvavelException("Max task queue wait exceeded");
                        }

                        // Example: still full after 60000 ms of waiting, so the next wait is
                        // 180000 − 60000 = 120000 ms. The floor of 1 keeps it off wait(0), which
                        // would have no timeout.
                        waitFor = Math.max(1, MAX_WAIT - waited);
                    }
                }

            }

            // wait() releases queueLock, so shutDownIfEmpty or purge may have run meanwhile.
            if (shut) {
                return false;
            }
            if (purged) {
                pendingTask.reject();
                return true;
            }

            // push puts the task at the head, add at the tail.
            if (front) {
                queue.push(pendingTask);
            } else {
                queue.add(pendingTask);
            }
            size.incrementAndGet();
            cachedNext = null;
            // In non-blocking mode the excess is rejected instead of waited out.
            if (!block) {
                ensureSize();
            }
            return true;
        }

        public boolean add(PendingTask pendingTask) {
            synchronized (queueLock) {
                return insert(pendingTask, false);
            }
        }

        public boolean push(PendingTask pendingTask) {
            synchronized (queueLock) {
                return insert(pendingTask, true);
            }
        }


        private void ensureSize() {
            // Example: limit 10, size 13, so 3 tasks are rejected: the first 3 not-taken tasks
            // from the head. Each reject re-enters queueLock (reentrant) through the outer remove.
            final long requiredSize = limitSupplier.limitFor(processingQueue, key);
            final int queueSize = size.get();
            if (queueSize > requiredSize) {
                int rejected = (int) (queueSize - requiredSize);
                for (PendingTask reject : findNotTaken(rejected)) {
                    reject.reject();
                }
                // The callback and listener get the computed excess, not the number of tasks
                // actually found.
                rejectionCallback.handle(this, rejected);
                queueListener.processingRejected(this, rejected);
            }
        }

        /**
         * Caches the strategy's choice until take(), an insert or a removal clears it, so repeated
         * guard checks do not consult the strategy again.
         */
        @Override
        public PendingTask peek() {
            if (!isLocked()) {
                PendingTask cached = cachedNext;
                if (cached != null) {
                    return cached;
                } else {
                    return cachedNext = takeStrategy.nextTask(processingQueue, this);
                }
            }
            return null;
        }

        public PendingTask take() {
            // Holding queueLock keeps inserts and removals from clearing cachedNext between peek
            // and take. The task is only marked taken; it stays in the deque, and in size, until
            // done removes it.
            synchronized (queueLock) {
                PendingTask first = peek();
                if (first != null) {
                    cachedNext = null;
                    return first.take();
                }
            }
            return null;
        }

        public boolean shutDownIfEmpty(Map<String, SimpleProcessingTaskQueue> queues) {
            synchronized (queueLock) {
                // Holding the lock means no insert can slip in between the size check and the shut
                // flag. Afterwards every insert returns false, and true is returned only if this
                // call removed the map entry.
                if (!shut && size.get() == 0) {
                    shut = true;
                    return queues.remove(key) != null;
                }
            }
            return false;
        }

        private ImmutableList<PendingTask> findNotTaken(final int rejected) {
            // Copies into a list so reject can remove from the deque without disturbing this
            // iteration.
            return FluentIterable.from(queue).filter(notTaken()).limit(rejected).toList();
        }

        public void lockFor(long time, TimeUnit unit) {
            // Replaces any earlier deadline.
            lockedTill = DateTime.now().plusMillis((int) unit.toMillis(time));
        }

        private boolean isLocked() {
            // Reads the volatile once, and lazily clears a deadline that has passed.
            DateTime lockTime = lockedTill;
            if (lockTime != null) {
                final boolean locked = lockTime.isAfterNow();
                if (!locked) {
                    log.trace("{} lock expired for {}", name, key);
                    lockedTill = null;
                }
                return locked;
            } else {
                return false;
            }
        }

        public boolean isEmpty() {
            return queue.isEmpty();
        }

        public boolean purge() {
            synchronized (queueLock) {
                // Only the first call purges and returns true.
                if (purged) {
                    return false;
                }
                purged = true;
                for (PendingTask task : ImmutableList.copyOf(queue)) {
                    // Tasks already taken stay, so their running work can finish and be removed by
                    // done.
                    if (task.isTaken()) {

                        continue;
                    }
                    if (queue.remove(task)) {
                        task.reject();
                    }
                }
                if (limitSupplier.blockOnLimit(key)) {
                    // Wakes every blocked inserter; each leaves its loop because purged is set,
                    // then rejects its task.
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


    /**
     * An inner class so it can reach the outer holdFor, signalWorker, done and remove.
     */
    private class RateLimitCallablePendingTask<T> implements CallablePendingTask<T> {
        final public static int NO_WAIT = 0;
        /**
         * The queue name only appears in the future's warning log.
         */
        private final ProcessingQueueFuture<T> result = ProcessingQueueFuture.create(name);
        private final Callable<T> task;
        private final String key;
        private final RateLimiterSupplier limiter;

        /**
         * Only the first run consults the limiter; the run after a hold executes without asking
         * again.
         */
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
            taken = true;
            return this;
        }

        @Override
        public void run() {
            try {
                // Example: acquire returns 500, so the sub-queue is held 500 µs and the task
                // requeued. acquire returns 0, so the task runs now.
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
                        // done(this) removes the task and may retire its sub-queue before the done
                        // flag is set.
                        done(this);
                        done = true;
                    }

                } else {
                    // rate limited: hold the key's queue and let the task be taken again later
                    holdFor(getKey(), waitTime, TimeUnit.MICROSECONDS);
                    firstAtempt = false;
                    // Clearing taken lets the sub-queue offer this same task again once the hold
                    // expires.
                    taken = false;
                    signalWorker();
                }
            } catch (Exception ex) {
                // Covers failures of the limiter or holdFor: the future fails unless already
                // completed, and the task is still released through done.
                if (!result.isDone()) {
                    result.setException(ex);
                }
                done(this);
            }
        }


        @Override
        public void reject() {
            assert !isTaken();

            // Only untaken tasks are rejected: the task is removed from its sub-queue, then its
            // future fails.
            if (!isTaken()) {
                remove(this);
                result.setException(new RejectedExecutionException("Too many tasks for " + getKey()));
            }
        }

        @Override
        public ListenableFuture<T> getResult() {
            return result;
        }
    }


    /**
     * Forwards to a SettableFuture. Overload choice happens at compile time, so reject() with its
     * statically typed RejectedExecutionException uses the non-logging setter, while run's
     * Throwable path logs a warning.
     */
    private static final class ProcessingQueueFuture<T> implements ListenableFuture<T> {

        private static final Logger log = LoggerFactory.getLogger(ProcessingQueueFuture.class);
        private final String name;
        private final SettableFuture<T> future;

        public static <T> ProcessingQueueFuture<T> create(String name) {
            return new ProcessingQueueFuture<>(name, SettableFuture.<T>create());
        }

        public void setException(RejectedExecutionException throwable) {
            future.setException(throwable);
        }

        public void setException(Throwable throwable) {
            log.warn("'{}' error message while processing task from '{}' queue", throwable.getMessage(), name);
            future.setException(throwable);
        }

        public void set(T call) {
            future.set(call);
        }

        @Override
        public void addListener(Runnable listener, Executor executor) {
            future.addListener(listener, executor);
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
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


    private static final Logger log = LoggerFactory.getLogger(SelfSizingConcurrentTaskProcessingQueue.class);


}
