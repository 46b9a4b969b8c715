/*
 * Queues tasks in per-key subqueues and hands them to worker threads one at a time, round-robin
 * across keys. add and push wrap each Callable or Runnable in a RateLimitCallablePendingTask, put
 * it at the tail or head of the key's SimpleProcessingTaskQueue, count it in the shared size and
 * wake waiters; the subqueue rejects untaken tasks from its head once it passes the limit from
 * QueueLimitSupplier. poll and take enter a Guava Monitor whose guard holds while some unlocked
 * subqueue has a candidate chosen by the PendingTaskTakeStrategy, then mark that task taken.
 * Running a task first asks the key's rate limiter: a nonzero wait locks the key with holdFor and
 * leaves the task queued as untaken, otherwise the result goes to its future and done() removes it
 * and wakes waiters again.
 */
package com.selvavel.common.collection;

import com.selvavel.common.collection.callback.QueueRejectionCallback;
import com.selvavel.common.concurrent.Limiter;
import com.selvavel.common.concurrent.RateLimiterSupplier;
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
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConcurrentTaskProcessingQueue implements TaskProcessingQueue {

	private final static Logger log = LoggerFactory.getLogger(ConcurrentTaskProcessingQueue.class);

	/**
	 * A limiter whose acquire result is 0, which run() treats as no wait, so tasks under it
	 * execute at once; constructors without a RateLimiterSupplier give every key this limiter.
	 */
	public static final Limiter UNLIMITED = () -> 0;

	private final Monitor monitor = new Monitor();

	/**
	 * Satisfied when peek() finds a candidate in any subqueue; Monitor re-checks it whenever a
	 * thread leaves the monitor, which is how signalWorker wakes blocked take() calls.
	 */
	private final Monitor.Guard canTake = new Monitor.Guard(monitor) {

		@Override
		public boolean isSatisfied() {
			return ConcurrentTaskProcessingQueue.this.peek() != null;
		}
	};

	/**
	 * Subqueues by key, created lazily in queueFor and dropped only by purge.
	 */
	private final Map<String, SimpleProcessingTaskQueue> queues = new ConcurrentHashMap<>();

	/**
	 * Total task count across all subqueues, raised by add and push and lowered by remove and
	 * purge, kept apart from each subqueue's own counter.
	 */
	private final AtomicLong size = new AtomicLong(0);

	/**
	 * Endless cycle over the live subqueue collection, shared by all takers, so each takeNext call
	 * resumes after the subqueue served last.
	 */
	private final Iterator<SimpleProcessingTaskQueue> toTake = Iterators.cycle(queues.values());

	private final QueueLimitSupplier limitSupplier;

	private final String name;

	private final ScheduledExecutorService scheduler;

	private final QueueRejectionCallback rejectionCallback;

	private final ProcessingQueueListener queueListener;

	private final RateLimiterSupplier limiter;

	/**
	 * Not final: queueFor passes the current value to each new subqueue, so setTakeStrategy
	 * affects only subqueues created afterwards.
	 */
	private PendingTaskTakeStrategy takeStrategy = new DefaultPendingTaskTakeStrategy();

	public ConcurrentTaskProcessingQueue(String name) {
		this(name, QueueLimitSupplier.UNLIMITED);
	}

	public ConcurrentTaskProcessingQueue(String name, QueueLimitSupplier supplier) {
		this(name, supplier, ProcessingQueueListener.NO_OP_LISTENER, QueueRejectionCallback.LOGGING);
	}

	public ConcurrentTaskProcessingQueue(final String name, final QueueLimitSupplier supplier, final ProcessingQueueListener queueListener, final QueueRejectionCallback callback, final RateLimiterSupplier limiter) {
		this.name = name;
		this.limitSupplier = supplier;
		this.scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setNameFormat(name + "-queue-scheduler-%d").setDaemon(true).build());
		this.rejectionCallback = callback;
		this.queueListener = queueListener;
		this.limiter = limiter;
	}

	public ConcurrentTaskProcessingQueue(final String name, final QueueLimitSupplier supplier, final ProcessingQueueListener queueListener, final QueueRejectionCallback callback) {
		this(name, supplier, queueListener, callback, key -> UNLIMITED);
	}

	private static Predicate<PendingTask> notTaken() {
		return new Predicate<PendingTask>() {

			@Override
			public boolean apply(@Nullable final PendingTask pendingTask) {
				return !pendingTask.isTaken();
			}
		};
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
	public int sizeFor(final String key) {
		// -1 tells an unknown key apart from an existing empty subqueue; checking first also keeps
		// queueFor from creating one.
		if (!queues.containsKey(key)) {
			return -1;
		} else {
			return queueFor(key).size();
		}
	}

	@Override
	public long totalLimit() {
		return limitSupplier.totalLimit();
	}

	@Override
	public boolean exist(final String key) {
		return queues.containsKey(key);
	}

	@Override
	public void holdFor(final String key, final long time, final TimeUnit unit) {
		// Unknown keys are ignored rather than creating a subqueue just to lock it.
		if (!queues.containsKey(key)) {
			return;
		}
		log.info("{} hold for {} for {} ms", name, key, unit.toMillis(time));
		queueFor(key).lockFor(time, unit);
		// Nothing in the lock itself wakes waiters when it ends, so a signal is scheduled for that
		// moment, letting blocked take() calls re-check the guard.
		scheduler.schedule(new Runnable() {

			@Override
			public void run() {
				signalWorker();
			}
		}, time, unit);
	}

	@Override
	public boolean isLocked(final String key) {
		if (!queues.containsKey(key)) {
			return false;
		}
		return queueFor(key).isLocked();
	}

	@Override
	public <T> ListenableFuture<T> add(final String key, final Callable<T> t) {
		return add(key, pendingTaskFor(key, t));
	}

	<T> ListenableFuture<T> add(final String key, final CallablePendingTask<T> pendingTask) {
		// The total is raised before queue.add so that an over-limit rejection inside it, which
		// goes through remove(), lowers a count that already includes this task; the finally wakes
		// waiters even if the listener throws.
		try {
			final SimpleProcessingTaskQueue queue = queueFor(key);
			size.incrementAndGet();
			queue.add(pendingTask);
			queueListener.addedElementsTo(queue, 1);

			return pendingTask.getResult();
		} finally {
			signalWorker();
		}
	}

	@Override
	public void add(final String key, final Runnable t) {
		try {
			final SimpleProcessingTaskQueue queue = queueFor(key);
			final PendingTask pendingTask = pendingTaskFor(key, t);
			size.incrementAndGet();
			queue.add(pendingTask);
			queueListener.addedElementsTo(queue, 1);
		} finally {
			signalWorker();
		}
	}

	@Override
	public <T> ListenableFuture<T> push(final String key, final Callable<T> t) {
		try {
			// push puts the task at the head of the key's deque, so the take strategy, which scans
			// from the head, considers it before older tasks.
			final SimpleProcessingTaskQueue queue = queueFor(key);
			size.incrementAndGet();
			final CallablePendingTask<T> pendingTask = pendingTaskFor(key, t);
			queue.push(pendingTask);
			queueListener.addedElementsTo(queue, 1);
			return pendingTask.getResult();
		} finally {
			signalWorker();
		}
	}

	@Override
	public void push(final String key, final Runnable t) {
		try {
			final SimpleProcessingTaskQueue queue = queueFor(key);
			size.incrementAndGet();
			queue.push(pendingTaskFor(key, t));
			queueListener.addedElementsTo(queue, 1);
		} finally {
			signalWorker();
		}
	}

	/**
	 * Double-checked creation: the lock on the map makes two threads adding the first task for a
	 * key share one subqueue; the key is interned before it is stored.
	 */
	private SimpleProcessingTaskQueue queueFor(final String key) {
		SimpleProcessingTaskQueue queue = queues.get(key);
		if (queue == null) {
			synchronized (queues) {
				queue = queues.get(key);
				if (queue == null) {
					queue = new SimpleProcessingTaskQueue(name, key.intern(), limitSupplier, this, rejectionCallback, queueListener, takeStrategy);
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
		// Sums each subqueue's strategy concurrency; with the default strategy an empty key counts
		// 0 and a non-empty one counts 1.
		return queues.values().stream().mapToInt(SimpleProcessingTaskQueue::concurrencyLevel).sum();
	}

	@Override
	public PendingTask poll() {
		// enterIf does not wait: it returns false straight away when no subqueue has a candidate.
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

	protected PendingTask takeNext() {
		// The limit caps one pass at as many steps as there are subqueues, and the shared cycle
		// makes the next call start after the key served here; example: keys a, b, c with a served
		// last gives b first next time.
		for (final Iterator<SimpleProcessingTaskQueue> it = queuesToTake(); it.hasNext();) {
			final SimpleProcessingTaskQueue tasks = it.next();
			// take() returns null when the subqueue is locked or its strategy finds nothing free,
			// so the loop moves on to the next key.
			final PendingTask task = tasks.take();
			if (task != null) {
				queueListener.processingStarted(tasks, 1);
				return task;
			}
		}
		return null;
	}

	@Override
	public PendingTask take(final long timeout, final TimeUnit unit) throws InterruptedException {
		// Waits up to the timeout for the guard, waking whenever another thread leaves the
		// monitor, as signalWorker does after add, push, done and lock expiry.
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

	/**
	 * Scans subqueues in map order, not round-robin; it only decides whether the guard holds,
	 * while takeNext decides which key is served.
	 */
	private PendingTask peek() {
		for (final SimpleProcessingTaskQueue tasks : queues.values()) {
			final PendingTask task = tasks.peek();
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
		return Iterators.limit(toTake, queues.size());
	}

	/**
	 * Called when a task finishes; removing it lets the next task of the same key become the head,
	 * which under the default strategy is what makes that key eligible again, hence the signal in
	 * finally.
	 */
	protected void done(final PendingTask task) {
		try {
			if (!queues.containsKey(task.getKey())) {
				return;
			}
			remove(task);
			queueListener.processingFinished(queueFor(task.getKey()), 1);
		} finally {
			signalWorker();
		}
	}

	/**
	 * Lowers both the total and the subqueue counter; a key already purged is skipped.
	 */
	protected void remove(final PendingTask task) {
		if (!queues.containsKey(task.getKey())) {
			return;
		}
		final SimpleProcessingTaskQueue queue = queueFor(task.getKey());
		size.decrementAndGet();
		queue.remove(task);
	}

	protected void signalWorker() {
		// Entering and leaving makes Monitor re-check guards and wake a waiter; tryEnter fails
		// only while another thread is inside, and that thread's own leave does the same re-check.
		if (monitor.tryEnter()) {
			monitor.leave();
		}
	}

	@Override
	public Set<String> keys() {
		return queues.keySet();
	}

	@Override
	public void purge(final String key) {
		// Removing the subqueue from the map first stops takers from reaching it; the total drops
		// by its whole size, running tasks included, and only untaken tasks are rejected.
		final SimpleProcessingTaskQueue removed = queues.remove(key);
		if (removed != null) {
			size.addAndGet(-removed.size());
			removed.purge();
			queueListener.removedSubqueue(removed);
			log.info("Delete subqueue for queue:{} key:{}", getName(), key);
		}
	}

	public void setTakeStrategy(final PendingTaskTakeStrategy takeStrategy) {
		this.takeStrategy = Preconditions.checkNotNull(takeStrategy, "take strategy can't be null");
	}

	/**
	 * One key's deque of tasks with its own counter, limit enforcement, optional time lock and
	 * cached next pick; changes to the deque happen under a lock on the deque, while size,
	 * iteration and isEmpty read without it.
	 */
	private static class SimpleProcessingTaskQueue implements ProcessingTaskQueue, PerKeyQueue {

		private final String name;

		private final String key;

		private final QueueLimitSupplier limitSupplier;

		private final TaskProcessingQueue processingQueue;

		private final QueueRejectionCallback rejectionCallback;

		private final ProcessingQueueListener queueListener;

		private final PendingTaskTakeStrategy takeStrategy;

		private final AtomicInteger size = new AtomicInteger(0);

		private final Deque<PendingTask> queue = new ConcurrentLinkedDeque<>();

		/**
		 * Set by purge; afterwards add and push reject new tasks instead of queuing them.
		 */
		private volatile boolean purage = false;

		/**
		 * End of the current hold; null or a past time means unlocked.
		 */
		private volatile DateTime lockedTill = null;

		/**
		 * Task chosen by the strategy and not yet handed out; cleared by take() and remove().
		 */
		private volatile PendingTask cachedNext;

		public SimpleProcessingTaskQueue(final String name, final String key, final QueueLimitSupplier limitSupplier, final TaskProcessingQueue processingQueue,
				final QueueRejectionCallback rejectionCallback, final ProcessingQueueListener queueListener,
				final PendingTaskTakeStrategy takeStrategy) {
			this.name = name;
			this.key = key;
			this.limitSupplier = limitSupplier;
			this.processingQueue = processingQueue;
			this.rejectionCallback = rejectionCallback;
			this.queueListener = queueListener;
			this.takeStrategy = takeStrategy;
		}

		public void remove(final PendingTask task) {
			synchronized (queue) {
				size.decrementAndGet();
				queue.remove(task);
				cachedNext = null;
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

		public void add(final PendingTask pendingTask) {
			synchronized (queue) {
				if (purage) {
					pendingTask.reject();
					return;
				}
				size.incrementAndGet();
				queue.add(pendingTask);
				// Checked after inserting, so the new task counts toward the limit and may itself
				// be rejected if it is among the first untaken ones found.
				ensureSize();
			}
		}

		public void push(final PendingTask pendingTask) {
			synchronized (queue) {
				if (purage) {
					pendingTask.reject();
					return;
				}
				size.incrementAndGet();
				queue.push(pendingTask);
				ensureSize();
			}
		}

		private void ensureSize() {
			final long requiredSize = limitSupplier.limitFor(processingQueue, key);
			final int queueSize = size.get();
			// Example: limit 10 with 12 queued gives 2; the first 2 untaken tasks from the head
			// are rejected, and each rejection removes itself through the outer remove(), lowering
			// both counters.
			if (queueSize > requiredSize) {
				final int rejected = (int) (queueSize - requiredSize);
				for (final PendingTask reject : findNotTaken(rejected)) {
					reject.reject();
				}
				rejectionCallback.handle(this, rejected);
				queueListener.processingRejected(this, rejected);
			}
		}

		/**
		 * Returns the cached pick until take() or a removal clears it, so repeated guard checks do
		 * not re-run the strategy.
		 */
		@Override
		public PendingTask peek() {
			// A locked key offers nothing, which keeps it out of the canTake guard and takeNext
			// until the lock ends.
			if (!isLocked()) {
				final PendingTask _cachedNext = cachedNext;
				if(_cachedNext != null) {
					return _cachedNext;
				} else {
					return cachedNext = takeStrategy.nextTask(processingQueue, this);
				}
			}
			return null;
		}

		public PendingTask take() {
			synchronized (queue) {
				// Runs under the same deque lock as add, push and remove, so the cached pick
				// cannot be cleared between choosing it and marking it taken.
				final PendingTask first = this.peek();
				if (first != null) {
					cachedNext = null;
				}
				return first != null ? first.take() : null;
			}
		}

		private ImmutableList<PendingTask> findNotTaken(final int rejected) {
			// Walks from the head, so tasks pushed to the front are the first candidates for
			// rejection; taken tasks are never chosen.
			return FluentIterable.from(queue).filter(notTaken()).limit(rejected).toList();
		}

		public void lockFor(final long time, final TimeUnit unit) {
			// Absolute deadline, so a second call replaces the earlier hold rather than adding to
			// it.
			this.lockedTill = DateTime.now().plusMillis((int) unit.toMillis(time));
		}

		private boolean isLocked() {
			final DateTime _lockedTill = lockedTill;
			if (_lockedTill != null) {
				// An expired lock is cleared lazily, on the next check.
				final boolean locked = _lockedTill.isAfterNow();
				if (!locked) {
					log.trace("{} lock expired for {}", name, key);
					this.lockedTill = null;
				}
				return locked;
			}
			return false;
		}

		@Override
		public boolean isEmpty() {
			return queue.isEmpty();
		}

		public void purge() {
			synchronized (queue) {
				this.purage = true;
				// Iterates a copy of the deque; taken tasks are left in place to finish, and each
				// untaken one is removed from the deque before it is rejected.
				for (final PendingTask task : ImmutableList.copyOf(queue)) {
					if (!task.isTaken() && queue.remove(task)) {
						task.reject();
					}
				}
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
	 * Runnables are wrapped as Callables returning null, so both kinds share one task class and
	 * future.
	 */
	protected PendingTask pendingTaskFor(final String key, final Runnable t) {
		return pendingTaskFor(key, new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				t.run();
				return null;
			}
		});
	}

	protected <T> CallablePendingTask<T> pendingTaskFor(final String key, final Callable<T> t) {
		// Each task gets the queue's RateLimiterSupplier and looks up its key's limiter only when
		// it runs.
		return new RateLimitCallablePendingTask<>(key, t, limiter);
	}

	/**
	 * Inner class so run() can call the enclosing queue's done, holdFor and signalWorker directly.
	 */
	private class RateLimitCallablePendingTask<T> implements CallablePendingTask<T> {

		public static final int NO_WAIT = 0;
		private final SettableFuture<T> result = SettableFuture.create();
		private final Callable<T> task;
		private final String key;
		private final RateLimiterSupplier limiter;

		/**
		 * Only the first run asks the limiter; a retry after a hold executes without acquiring
		 * again.
		 */
		private volatile boolean firstAtempt = true;
		private volatile boolean taken = false;
		protected volatile boolean done = false;

		public RateLimitCallablePendingTask(final String key, final Callable<T> task, final RateLimiterSupplier limiter) {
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
			this.taken = true;
			return this;
		}

		@Override
		public void run() {
			try {
				// Example: acquire returns 5000, so the key is held 5000 microseconds (5 ms), the
				// task is marked untaken and stays queued, and its next run skips the limiter and
				// executes.
				final long waitTime = firstAtempt ? limiter.get(key).acquire() : 0L;
				if (waitTime == NO_WAIT) {
					try {
						result.set(task.call());
					} catch (final InterruptedException ex) {
						Thread.currentThread().interrupt();
						result.setException(ex);
					} catch (final Throwable ex) {
						result.setException(ex);
					} finally {
						// Removes the task and frees the key whether the call succeeded or failed;
						// the done flag is set only after that.
						done(this);
						done = true;
					}
				} else {
					holdFor(getKey(), waitTime, TimeUnit.MICROSECONDS);
					firstAtempt = false;
					// The task was never removed from the deque, so clearing taken lets the
					// strategy pick it again once the hold ends.
					taken = false;
					signalWorker();
				}
			} catch (final Exception ex) {
				if (!result.isDone()) {
					result.setException(ex);
				}
				done(this);
			}
		}

		@Override
		public void reject() {
			assert !isTaken();
			// Only untaken tasks are rejected; removal from the counts happens before the future
			// fails.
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

	/**
	 * Pending task that also exposes the future its run completes.
	 */
	public interface CallablePendingTask<T> extends PendingTask {

		ListenableFuture<T> getResult();
	}
}
