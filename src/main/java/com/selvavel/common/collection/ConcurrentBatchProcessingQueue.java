/*
 * Groups elements into per-key subqueues and hands them out as batches of work for worker threads.
 * add and push store an element under a key, creating its subqueue on first use, and then briefly
 * enter the Monitor so that blocked takers re-check whether any subqueue is ready. poll and take
 * visit subqueues round-robin, pop a batch of up to maxBulkSize elements, wrap it with the
 * factory's Runnable and mark that key as processing. Running the task clears the flag and signals
 * again, so unless setAllowConcurrent(true) is called, a key is not handed out while its batch
 * runs. A processing factory must be set before taking, or takeNext throws IllegalStateException.
 */
package com.selvavel.common.collection;

import com.selvavel.common.collection.callback.QueueRejectionCallback;
import com.google.common.collect.Iterators;
import com.google.common.util.concurrent.Monitor;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections.iterators.ReverseListIterator;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConcurrentBatchProcessingQueue<T> implements BatchProcessingQueue<T> {
    private static final Logger log = LoggerFactory.getLogger(ConcurrentBatchProcessingQueue.class);

    private final Monitor monitor = new Monitor();

    /**
     * Guava re-evaluates this guard only when some thread leaves the monitor, so a time-based
     * unlock alone never wakes a waiting taker.
     */
    private final Monitor.Guard canTake = new Monitor.Guard(monitor) {
        @Override
        public boolean isSatisfied() {
            return hasElementsToTake();
        }
    };
    /**
     * A concurrent map lets producers look up subqueues without holding the monitor; only takers
     * serialize on it.
     */
    private final Map<String, BatchQueue<T>> queues = new ConcurrentHashMap<String, BatchQueue<T>>();
    private final AtomicLong size = new AtomicLong(0L);
    /**
     * Cycles over the live values view and keeps its position between calls, so each takeNext
     * starts after the subqueue that was served last.
     */
    private final Iterator<BatchQueue<T>> toTake = Iterators.cycle(queues.values());
    private final QueueLimitSupplier limitSupplier;

    private final String name;
    private final ScheduledExecutorService scheduler;
    private final int maxBulkSize;
    private BatchProcessingFactory<T> processingFactory;
    private BatchConditionSupplier<T> conditionSupplier;
    private final QueueRejectionCallback rejectionCallback;
    private final ProcessingQueueListener queueListener;
    private boolean allowConcurrent = false;

    public ConcurrentBatchProcessingQueue(String name, QueueLimitSupplier limitSupplier, int maxBulkSize,
	    ProcessingQueueListener queueListener, QueueRejectionCallback rejectionCallback) {

	this.limitSupplier = limitSupplier;
	this.name = name;
	// This single daemon thread only delivers the delayed wake-up signals scheduled by holdFor,
	// and it does not keep the JVM alive.
	this.scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setNameFormat(name + "-batch-queue-scheduler-%d")
		.setDaemon(true).build());
	this.maxBulkSize = maxBulkSize;
	this.rejectionCallback = rejectionCallback;
	this.queueListener = queueListener;
    }

    @Override
    public void setBatchProcessingFactory(BatchProcessingFactory<T> factory) {
	// The factory is set-once: a second call is ignored with a warning rather than replacing the
	// factory.
	if (processingFactory != null) {
	    log.warn("Processing factory can be set only once for queue. Skipping overwrite try for {}", name);
	    return;
	}
	this.processingFactory = factory;
    }

    @Override
    public void setBatchConditionSupplier(BatchConditionSupplier<T> conditionSuplier) {
	if (conditionSupplier != null) {
	    log.warn("Condition Supplier can be set only once for queue. Skipping overwrite try for {}", name);
	    return;
	}

	this.conditionSupplier = conditionSuplier;
    }

    /**
     * Counts non-empty subqueues whether or not they are locked or processing; keys holding 5, 0
     * and 2 elements give 2.
     */
    @Override
    public int concurrencyLevel() {
	int numberOfNonEmptyQueues = 0;
	for (PerKeyQueue queue : queues()) {
	    if (!queue.isEmpty()) {
		numberOfNonEmptyQueues++;
	    }
	}
	return numberOfNonEmptyQueues;
    }

    public void setAllowConcurrent(boolean allowConcurrent) {
	this.allowConcurrent = allowConcurrent;
    }

    @Override
    public Collection<? extends PerKeyQueue> queues() {
	return queues.values();
    }

    @Override
    public String getName() {
	return name;
    }

    @Override
    public void add(String key, T elem) {
	try {
	    BatchQueue<T> queue = queueFor(key);
	    queue.add(elem);
	    queueListener.addedElementsTo(queue, 1);
	} finally {
	    // Signalling sits in finally so waiting takers still re-check the guard if the insert, the
	    // rejection callback or the listener throws.
	    signalWorker();
	}
    }

    @Override
    public void add(String key, Collection<T> elements) {
	try {
	    BatchQueue<T> queue = queueFor(key);
	    queue.add(elements);
	    queueListener.addedElementsTo(queue, elements.size());
	} finally {
	    signalWorker();
	}
    }

    @Override
    public void push(String key, T elem) {
	try {
	    BatchQueue<T> queue = queueFor(key);
	    queue.push(elem);
	    queueListener.addedElementsTo(queue, 1);
	} finally {
	    signalWorker();
	}
    }

    @Override
    public void push(String key, Collection<T> elems) {
	try {
	    BatchQueue<T> queue = queueFor(key);
	    queue.push(elems);
	    queueListener.addedElementsTo(queue, elems.size());
	} finally {
	    signalWorker();
	}
    }

    @Override
    public long size() {
	return size.get();
    }

    @Override
    public long totalLimit() {
	return limitSupplier.totalLimit();
    }

    @Override
    public int sizeFor(String key) {
	// The containsKey check keeps queueFor from creating a subqueue; -1 separates an unknown key
	// from an existing empty subqueue, which returns 0.
	if (queues.containsKey(key)) {
	    return queueFor(key).size();
	} else {
	    return -1;
	}
    }

    @Override
    public boolean exist(String key) {
	return queues.containsKey(key);
    }

    @Override
    public void holdFor(final String key, long time, TimeUnit unit) {
	// An unknown key is ignored rather than creating a subqueue just to lock it.
	if (!queues.containsKey(key)) {
	    return;
	}
	log.debug("{} hold for tenant {} for {} ms", name, key, unit.toMillis(time));
	queueFor(key).lockFor(time, unit);
	// When the hold expires nothing else leaves the monitor, so this scheduled signal is what
	// wakes takers that wait on this key.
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
    public PendingTask poll() {
	// enterIf enters only if the guard holds and never waits; takeNext can still return null if
	// the ready subqueue changed meanwhile.
	if (monitor.enterIf(canTake)) {
	    try {
		return takeNext();
	    } finally {
		monitor.leave();
	    }
	} else {
	    return null;
	}
    }

    @Override
    public PendingTask take(long timeout, TimeUnit unit) throws InterruptedException {
	// Returns null if no subqueue becomes ready within the timeout, and throws
	// InterruptedException if interrupted while waiting.
	if (monitor.enterWhen(canTake, timeout, unit)) {
	    try {
		return takeNext();
	    } finally {
		monitor.leave();
	    }
	} else {
	    return null;
	}
    }

    @Override
    public Set<String> keys() {
	return queues.keySet();
    }

    @Override
    public void purge(String key) {
	// Removing the mapping first means later adds for this key build a fresh subqueue, while purge
	// subtracts the old elements from the shared size.
	BatchQueue<T> queue = queues.remove(key);
	if (queue != null) {
	    queue.purge();
	    queueListener.removedSubqueue(queue);

	    log.info("Delete subqueue for queue:{} key:{}", getName(), key);
	}
    }

    private boolean hasElementsToTake() {
	for (BatchQueue<T> queue : queues.values()) {
	    if (queue.isReady()) {
		return true;
	    }
	}
	return false;
    }

    /**
     * Visits each subqueue at most once, starting after the last one served. With keys A, B and C,
     * where A was just served and B is locked, B yields an empty list and C's batch is returned.
     */
    private PendingTask takeNext() {
	checkFactoryExists();

	Iterator<BatchQueue<T>> it = queuesIterator();
	while (it.hasNext()) {
	    BatchQueue<T> queue = it.next();
	    List<T> elems = queue.take();

	    if (!elems.isEmpty()) {
		BatchPendingTask batchPendingTask = new BatchPendingTask(queue.getKey(), processingFactory.fromCollection(
			queue.getKey(), elems), elems.size());
		// The flag makes isReady false for this key until finish clears it after the task runs.
		queue.processing = true;
		queueListener.processingStarted(queue, elems.size());
		return batchPendingTask;
	    }
	}

	return null;
    }

    private void checkFactoryExists() {
	if (processingFactory == null) {
	    log.warn("processing factory is not set for batch queue {}", name);
	    throw new IllegalStateException("processing factory is not set for batch queue " + name);
	}
    }

    private Iterator<BatchQueue<T>> queuesIterator() {
	// Limiting the endless cycle to the current number of subqueues makes one fruitless pass end
	// instead of spinning.
	return Iterators.limit(toTake, queues.size());
    }

    /**
     * enter waits for a thread that holds the monitor, which may be a taker that found nothing
     * and is about to wait, so the signal is not lost.
     */
    private void signalWorker() {
	monitor.enter();
	// Leaving the monitor makes Guava re-check canTake and wake a taker whose guard is now
	// satisfied.
	monitor.leave();
    }

    private BatchQueue<T> queueFor(String key) {
	BatchQueue<T> queue = queues.get(key);
	if (queue == null) {
	    // A second lookup under the lock makes two producers racing on a new key share one
	    // subqueue, so createdSubqueue fires once.
	    synchronized (queues) {
		queue = queues.get(key);
		if (queue == null) {
		    queue = new BatchQueue<T>(name, key.intern(), limitSupplier,
			    rejectionCallback, conditionSupplier, this);
		    queues.put(key.intern(), queue);
		    queueListener.createdSubqueue(queue);

		    log.info("Add subqueue for queue:{} key:{}", getName(), key);
		}
	    }
	}
	return queue;
    }

    private void finish(BatchPendingTask task) {
	// A task whose key was purged while it ran is ignored, because queueFor would otherwise
	// recreate that subqueue.
	if (!queues.containsKey(task.getKey())) {
	    return;
	}

	BatchQueue<T> batchQueue = queueFor(task.getKey());
	batchQueue.processing = false;
	queueListener.processingFinished(batchQueue, task.size);
    }

    /**
     * An inner class, so every instance shares the outer size counter, maxBulkSize,
     * allowConcurrent and listener. The deque is guarded by synchronizing on itself.
     */
    private class BatchQueue<E> implements PerKeyQueue {
	private final String name;
	private final String key;
	private final QueueLimitSupplier limitSupplier;
	private final ConcurrentBatchProcessingQueue<E> processingQueue;
	private final QueueRejectionCallback rejectionCallback;
	private final BatchConditionSupplier<E> conditionSupplier;

	private final Deque<E> queue = new LinkedList<E>();
	private volatile boolean processing = false;
	/**
	 * Starting at the current instant means a new subqueue is not locked.
	 */
	private volatile DateTime lockedTill = new DateTime();

	public BatchQueue(String name, String key, QueueLimitSupplier limitSupplier, QueueRejectionCallback rejectionCallback,
		BatchConditionSupplier<E> conditionSupplier, ConcurrentBatchProcessingQueue<E> processingQueue) {

	    this.name = name;
	    this.key = key;
	    this.limitSupplier = limitSupplier;
	    this.rejectionCallback = rejectionCallback;
	    this.conditionSupplier = conditionSupplier;
	    this.processingQueue = processingQueue;
	}

	public void remove(E element) {
	    synchronized (queue) {
		queue.remove(element);
		size.decrementAndGet();
	    }
	}

	@Override
	public int size() {
	    return queue.size();
	}

	public void add(E element) {
	    synchronized (queue) {
		queue.add(element);
		size.incrementAndGet();
		rejectIfQueueSizeExceeded(1);
	    }
	}

	public void add(Collection<E> elements) {
	    synchronized (queue) {
		queue.addAll(elements);
		size.addAndGet(elements.size());
		rejectIfQueueSizeExceeded(elements.size());
	    }
	}

	public void push(E element) {
	    synchronized (queue) {
		queue.push(element);
		size.incrementAndGet();
		rejectIfQueueSizeExceeded(1);
	    }
	}

	/**
	 * Pushing in reverse keeps the batch's order at the head: pushing [a, b, c] onto [x] gives [a,
	 * b, c, x].
	 */
	public void push(Collection<E> elements) {
	    synchronized (queue) {
		ReverseListIterator iterator = new ReverseListIterator(new ArrayList<E>(elements));
		while (iterator.hasNext()) {
		    queue.push((E) iterator.next());
		}
		size.addAndGet(elements.size());
		rejectIfQueueSizeExceeded(elements.size());
	    }
	}

	public List<E> take() {
	    synchronized (queue) {
		// Readiness is re-checked under the deque lock before popping, so an empty, locked or
		// processing subqueue yields an empty list.
		if (!isReady()) {
		    return Collections.emptyList();
		}

		List<E> result = takeElems(maxBulkSize, conditionSupplier);
		size.addAndGet(-result.size());
		return result;
	    }
	}

	public void purge() {
	    synchronized (queue) {
		size.addAndGet(-queue.size());
		queue.clear();
	    }
	}

	/**
	 * Compares the size before this insert with the key's limit. With a limit of 10, a queue of 9
	 * plus 3 stays at 12. A queue of 10 plus 3 gives 13 - 3 = 10, which is not below 10, so 3
	 * elements are popped from the head and reported: the oldest after add, the just-pushed ones
	 * after push.
	 */
	private void rejectIfQueueSizeExceeded(int elementsAdded) {
	    int queueSize = queue.size();
	    long requiredSize = limitSupplier.limitFor(processingQueue, key);
	    if (queueSize - elementsAdded < requiredSize) {
		return;
	    }

	    takeElems(elementsAdded, null);
	    size.addAndGet(-elementsAdded);
	    rejectionCallback.handle(this, elementsAdded);
	    queueListener.processingRejected(this, elementsAdded);
	}

	/**
	 * Pops from the head; the nested synchronized is reentrant for callers that already hold the
	 * deque lock.
	 */
	private List<E> takeElems(int maxCount, BatchConditionSupplier<E> conditionSupplier) {
	    List<E> result;
	    synchronized (queue) {
		result = new ArrayList<E>(maxCount);
		while (shouldTakeElement(result, maxCount, conditionSupplier)) {
		    result.add(queue.pop());
		}
	    }
	    return result;
	}

	private boolean shouldTakeElement(List<E> prevElems, int maxCount, BatchConditionSupplier<E> conditionSupplier) {
	    if (queue.isEmpty()) {
		return false;
	    }
	    // The first element is always taken, so a batch from a non-empty queue holds at least one
	    // element even if the condition supplier would refuse it.
	    if (prevElems.isEmpty()) {
		return true;
	    }
	    return prevElems.size() < maxCount && canTakeNext(prevElems, conditionSupplier);
	}

	private boolean canTakeNext(List<E> prevElems, BatchConditionSupplier<E> conditionSupplier) {
	    // With no supplier, elements are taken up to maxCount; otherwise wantNext sees the batch
	    // so far and the head element that would join it.
	    return conditionSupplier == null || conditionSupplier.wantNext(key, prevElems, queue.peekFirst());
	}

	public void lockFor(long time, TimeUnit unit) {
	    this.lockedTill = new DateTime().plusMillis((int) unit.toMillis(time));
	}

	public boolean isReady() {
	    // With concurrency allowed, a key can be handed out again while an earlier batch is still
	    // running.
	    if (allowConcurrent) {
		return !isLocked() && !isEmpty();
	    }

	    return !isLocked() && !isProcessing() && !isEmpty();
	}

	private boolean isLocked() {
	    return lockedTill != null && lockedTill.isAfterNow();
	}

	private boolean isProcessing() {
	    return processing;
	}

	@Override
	public boolean isEmpty() {
	    return queue.isEmpty();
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
     * size is the batch's element count, reported back to the listener when the task finishes.
     */
    private class BatchPendingTask implements PendingTask {
	private boolean taken = false;
	private boolean done = false;
	private String key;
	private Runnable runnable;
	private int size;

	public BatchPendingTask(String key, Runnable runnable, int size) {
	    this.runnable = runnable;
	    this.key = key;
	    this.size = size;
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
	public void reject() {
	}

	@Override
	public PendingTask take() {
	    taken = true;
	    return this;
	}

	@Override
	public boolean isTaken() {
	    return taken;
	}

	@Override
	public void run() {
	    log.debug("Executing Batch Processing task for key {}", key);
	    try {
		runnable.run();
	    } finally {
		done = true;
		finish(this);
		signalWorker();
	    }
	}
    }

}
