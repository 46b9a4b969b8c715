/*
 * Queues tasks in a separate deque per string key and offers only each deque's head to workers, so
 * per key one task runs at a time while it stays at the head. Producers go through queueFor, which
 * creates a key's deque on first use, then raise the shared total and wake waiting takers via
 * signalWorker. Takers wait on a monitor guard until some head is neither held nor taken, and
 * takeNext scans the keys round-robin. Subclasses build the tasks, which leave their deque and
 * lower the total through done or remove; per-key limits reject surplus untaken tasks.
 */
package com.selvavel.common.collection;

import com.selvavel.common.collection.callback.QueueRejectionCallback;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Monitor;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseProcessingQueue implements TaskProcessingQueue {

    private static final Logger LOG = LoggerFactory.getLogger(BaseProcessingQueue.class);

    private final Monitor monitor = new Monitor();
    /**
     * True when some key's head is available; Guava's Monitor re-checks guards of waiting threads
     * only when a thread leaves the monitor, which is why state changes are followed by
     * signalWorker.
     */
    private final Monitor.Guard takeGuard = new Monitor.Guard(monitor) {
        @Override public boolean isSatisfied() {
            for (KeyedQueue queue : queues.values()) {
                ProcessingQueue.PendingTask peek = queue.peekAvailable();
                if (peek != null) {
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * Keys are interned when stored; the concurrent map lets size, lookups and iteration run
     * without the monitor.
     */
    private final Map<String, KeyedQueue> queues = new ConcurrentHashMap<>();
    /**
     * Raised before a task enters its deque and lowered by remove (also reached through reject)
     * or, in bulk, by purge.
     */
    private final AtomicLong totalSize = new AtomicLong(0);
    /**
     * Shared across scans, so each takeNext resumes after the key where the last one stopped;
     * Guava's cycle re-reads the map's values when it wraps, so keys created later are included.
     */
    private final Iterator<KeyedQueue> queueIterator = Iterators.cycle(queues.values());
    private final QueueLimitSupplier limitSupplier;
    private final String name;
    /**
     * Single daemon thread used only to wake takers when a hold ends.
     */
    private final ScheduledExecutorService scheduler;
    private final QueueRejectionCallback rejectionCallback;

    public BaseProcessingQueue(String name, QueueLimitSupplier limitSupplier, QueueRejectionCallback rejectionCallback) {
    	this.limitSupplier = limitSupplier;
    	this.name = name;
        this.scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
                .setNameFormat(name + "-queue-scheduler-%d")
                .setDaemon(true)
                .build());
        this.rejectionCallback = rejectionCallback;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long size() {
        return totalSize.get();
    }

    @Override
    public long totalLimit() {
        return limitSupplier.totalLimit();
    }

    /**
     * One task per key runs at a time, so every key with tasks counts once.
     */
    @Override
    public int concurrencyLevel() {
        return (int) queues.values().stream().filter(queue -> queue.size() > 0).count();
    }

    @Override
    public Collection<? extends PerKeyQueue> queues() {
        return queues.values();
    }

    @Override
    public int sizeFor(String key) {
        return queueFor(key).size();
    }

    @Override
    public boolean exist(String key) {
        return queues.containsKey(key);
    }

    @Override
    public void holdFor(String key, long time, TimeUnit unit) {
        LOG.info("{} hold for {} for {} ms", name, key, unit.toMillis(time));
        // A hold by itself wakes nobody, so a signal is scheduled for the same delay to let
        // blocked takers re-check the guard once the key is free again.
        queueFor(key).hold(time, unit);
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                signalWorker();
            }
        }, time, unit);
    }

    @Override
    public boolean isLocked(String key) {
        return queueFor(key).isHeld();
    }

    @Override
    public <T> ListenableFuture<T> add(String key, Callable<T> t) {
        CallablePendingTask<T> task = pendingTaskFor(key, t);
        return addTask(key, task);
    }

	/**
	 * signalWorker runs in finally, so takers are woken even if inserting throws.
	 */
	private <T> ListenableFuture<T> addTask(String key, CallablePendingTask<T> task) {
		try {
			KeyedQueue queue = queueFor(key);
			// Counted before insertion so that a rejection during the insert, which decrements via
			// remove, matches an earlier increment.
			totalSize.incrementAndGet();
			queue.add(task);
            return task.getResult();
		} finally {
			signalWorker();
		}
	}

    @Override
    public void add(String key, Runnable t) {
        try {
            KeyedQueue queue = queueFor(key);
            PendingTask task = pendingTaskFor(key, t);
            totalSize.incrementAndGet();
            queue.add(task);
        } finally {
            signalWorker();
        }
    }

    protected abstract PendingTask pendingTaskFor(String key, Runnable t);

    @Override
	public <T> ListenableFuture<T> push(String key, Callable<T> t) {
		try {
			KeyedQueue queue = queueFor(key);
			totalSize.incrementAndGet();
			CallablePendingTask<T> task = pendingTaskFor(key, t);
			queue.push(task);
            return task.getResult();
		} finally {
			signalWorker();
		}
	}

    protected abstract <T> CallablePendingTask<T> pendingTaskFor(String key, Callable<T> t);

    @Override
    public void push(String key, Runnable t) {
        try {
            KeyedQueue queue = queueFor(key);
            totalSize.incrementAndGet();
            queue.push(pendingTaskFor(key, t));
        } finally {
            signalWorker();
        }
    }

    /**
     * Double-checked creation: the fast path is a lock-free get, and the lock on the map stops two
     * threads from each installing a deque for one key and losing the tasks put in the discarded
     * one.
     */
    private KeyedQueue queueFor(String key) {
        KeyedQueue queue;
        if ((queue = queues.get(key)) == null) {
            synchronized (queues) {
                if ((queue = queues.get(key)) == null) {
                    queue = new KeyedQueue(name, key.intern(), limitSupplier, this, rejectionCallback);
                    queues.put(key.intern(), queue);
                }
            }
        }
        return queue;
    }

    @Override
    public PendingTask poll() throws InterruptedException {
        // enterIf waits for the monitor lock but not for the guard, so this returns null at once
        // when no head is available.
        if (monitor.enterIf(takeGuard)) {
            try {
                return takeNext();
            } finally {
                monitor.leave();
            }
        }
        return null;
    }

    protected PendingTask takeNext() {
        // Bounds the scan to one pass over the current key count; with keys a, b, c and the last
        // scan ending at a, this checks b, c, then a, and returns null if none yields a task.
        Iterator<KeyedQueue> iterator = Iterators.limit(queueIterator, queues.size());
        while (iterator.hasNext()) {
            KeyedQueue queue = iterator.next();
            ProcessingQueue.PendingTask task = queue.take();
            if (task != null) {
                return task;
            }
        }
        return null;
    }

    @Override
    public PendingTask take(long timeout, TimeUnit unit) throws InterruptedException {
        // Waits at most the timeout for an available head and returns null if none appears.
        if (monitor.enterWhen(takeGuard, timeout, unit)) {
            try {
                return takeNext();
            } finally {
                monitor.leave();
            }
        }
        return null;
    }

    /**
     * Removing the finished task exposes the next head of its key, so takers must be woken
     * afterwards.
     */
    protected void done(PendingTask task) {
        try {
            remove(task);
        } finally {
            signalWorker();
        }
    }

    protected void remove(PendingTask task) {
        // A purged key's tasks were already subtracted, and its queue is not brought back.
        KeyedQueue queue = queues.get(task.getKey());
        if (queue != null && queue.remove(task)) {
            totalSize.decrementAndGet();
        }
    }

    /**
     * Entering and leaving is enough: on leave the monitor signals waiters whose guards have
     * become true.
     */
    protected void signalWorker() {
        monitor.enter();
        monitor.leave();
    }

	@Override
	public Set<String> keys() {
		// Live view of the map's keys, not a copy.
		return queues.keySet();
	}

    @Override
    public void purge(String key) {
        // Removing from the map first means later remove calls for these tasks find no deque and
        // skip the decrement.
        KeyedQueue queue = queues.remove(key);
        if (queue != null) {
            totalSize.addAndGet(-queue.size());
            queue.clear();
        }
    }

    public static interface CallablePendingTask<T> extends ProcessingQueue.PendingTask {

		ListenableFuture<T> getResult();

    }

    /**
     * Holds one key's tasks; the head is the next or running task and stays until removed, and
     * every mutation locks the deque itself.
     */
    private static class KeyedQueue implements Iterable<PendingTask>, PerKeyQueue {

        private final String name;
        private final String key;
        private final QueueLimitSupplier limitSupplier;
        private final TaskProcessingQueue owner;
        private final QueueRejectionCallback rejectionCallback;

        public KeyedQueue(String name, String key, QueueLimitSupplier limitSupplier, TaskProcessingQueue owner, QueueRejectionCallback rejectionCallback) {
			this.name = name;
            this.key = key;
            this.limitSupplier = limitSupplier;
            this.owner = owner;
            this.rejectionCallback = rejectionCallback;
        }

		public final boolean remove(ProcessingQueue.PendingTask task) {
			synchronized (tasks) {
				return tasks.remove(task);
			}
		}

		@Override
        public Iterator<ProcessingQueue.PendingTask> iterator() {
            return tasks.iterator();
        }

        public final int size() {
            return tasks.size();
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public String getName() {
            return name;
        }

		public final void add(ProcessingQueue.PendingTask task) {
			synchronized (tasks) {
				tasks.add(task);
				// The limit is looked up on each insert, by owner and key, so it may differ per
				// key and change over time.
				enforceLimit(limitSupplier.limitFor(owner, key));
			}
		}

		public final void push(ProcessingQueue.PendingTask task) {
			synchronized (tasks) {
				tasks.push(task);
				enforceLimit(limitSupplier.limitFor(owner, key));
			}
		}

		public final ProcessingQueue.PendingTask peekAvailable() {
			synchronized (tasks) {
				ProcessingQueue.PendingTask task = tasks.peek();
				// Null when the key is held, empty, or its head is already taken; the taken check
				// is what keeps a second task of the key from starting.
				return isHeld() || task == null || task.isTaken() ? null : task;
			}
		}

		public final ProcessingQueue.PendingTask take() {
			synchronized (tasks) {
				ProcessingQueue.PendingTask peekAvailable = peekAvailable();
				// Peeking and marking happen under one lock, so two takers cannot both get the
				// same head.
				return peekAvailable != null ? peekAvailable.take() : null;
			}
		}

		/**
		 * Runs with the deque lock held; reject calls back into remove, which re-enters that lock.
		 * With limit 5 and size 7, excess is 2, the first two untaken tasks from the head are
		 * rejected, and the callback gets 2.
		 */
		private void enforceLimit(long limit) {
			int size;
            if ((size = tasks.size()) > limit) {
            	int excess = (int) (size - limit);
				for (ProcessingQueue.PendingTask task : filterRejectable(excess)) {
                    task.reject();
                }
                rejectionCallback.handle(this, excess);
            }
		}

		private ImmutableList<PendingTask> filterRejectable(final int count) {
			synchronized (tasks) {
				return FluentIterable.from(tasks).filter(rejectable()).limit(count).toList();
			}
		}

		/**
		 * Starts at creation time, so a new deque is not held; volatile because holdFor callers
		 * write it and takers read it.
		 */
		private volatile DateTime holdUntil = new DateTime();

        public final void hold(long time,  TimeUnit unit) {
            // The millisecond delay is cast to int before being added.
            holdUntil = new DateTime().plusMillis((int) unit.toMillis(time));
        }

        private boolean isHeld() {
            return holdUntil != null && holdUntil.isAfterNow();
        }

		public final void clear() {
			synchronized (tasks) {
				tasks.clear();
			}
		}

    	/**
    	 * add appends at the tail, while push inserts at the head so the pushed task comes next.
    	 */
    	private final Deque<PendingTask> tasks = new LinkedList<>();

    }

	/**
	 * A taken task is already running, so only untaken ones may be rejected.
	 */
	private static Predicate<ProcessingQueue.PendingTask> rejectable() {
		return new Predicate<ProcessingQueue.PendingTask>() {
			@Override public boolean apply(ProcessingQueue.PendingTask task) {
				return !task.isTaken();
			}
		};
	}

}
