/*
 * Runs long-lived workers on an ExecutorServiceFactory pool; each worker loops on
 * ProcessingQueue.take and runs the tasks it gets. afterPropertiesSet or start launches one worker
 * per core slot. After each completed task a worker may add more workers, up to both the queue's
 * concurrency level and the pool's max size. activeCount, shared by all workers, counts each
 * worker from its creation until its loop exits, and executorLock lets only one thread spawn at a
 * time.
 */
package com.selvavel.common.spring.concurrent;

import com.selvavel.common.collection.ProcessingQueue;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public class ProcessingQueueExecutorService implements InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(ProcessingQueueExecutorService.class);
    private final ExecutorServiceFactory executorService;
    private final ProcessingQueue queue;
    private final long timeout;
    private final TimeUnit unit;
    /**
     * The number of consecutive empty takes a non-master worker tolerates before it may stop.
     */
    private final int maxNumberOfIdleCycles;

    public ProcessingQueueExecutorService(ExecutorServiceFactory executorService, ProcessingQueue queue) {
        // Defaults are a 5-minute take timeout and 2 idle cycles.
        this(executorService, queue, 5, TimeUnit.MINUTES, 2);
    }

    public ProcessingQueueExecutorService(ExecutorServiceFactory executorService, ProcessingQueue queue, long timeout, TimeUnit unit, int maxNumberOfIdleCycles) {
        this.executorService = executorService;
        this.queue = queue;
        this.timeout = timeout;
        this.unit = unit;
        this.maxNumberOfIdleCycles = maxNumberOfIdleCycles;
    }

    /**
     * Serializes the start-up round and the spawn checks that workers make.
     */
    private final ReentrantLock executorLock = new ReentrantLock();


    @Override
    public void afterPropertiesSet() {
        executorLock.lock();
        try {
            for (int i = 0; i < executorService.getCorePoolSize(); i++) {
                // scheduleNext skips once activeCount reaches the max pool size, so this loop can
                // start fewer workers than the core size.
                scheduleNext();
            }
        } finally {
            executorLock.unlock();
        }
    }


    /**
     * Each call schedules another round of workers.
     */
    public void start() {
        afterPropertiesSet();
    }

    private void scheduleNext() {
        if (getActiveCount() < executorService.getMaxPoolSize()) {
            executorService.execute(newWorker());
            log.debug("create new worker {}/{}", getActiveCount(), executorService.getMaxPoolSize());
        }
    }

    private PendingTaskWorker newWorker() {
        // The counter rises before the worker runs, so workers scheduled together see distinct
        // counts. A worker created while the count is 0 becomes master.
        long active = activeCount.getAndIncrement();
        return new PendingTaskWorker(active == 0);
    }

    private final AtomicLong activeCount = new AtomicLong(0);

    public long getActiveCount() {
        return activeCount.get();
    }

    private class PendingTaskWorker implements Runnable {

        volatile int idleCycles = 0;

        private final boolean master;

        private PendingTaskWorker(boolean master) {
            this.master = master;
        }

        @Override
        public void run() {
            try {
                // Thread.interrupted clears the flag, and an interrupt from the pool's shutdownNow
                // ends the loop.
                while (!Thread.interrupted()) {
                    try {
                        // A null result counts as a timed-out wait, that is, one idle cycle.
                        final ProcessingQueue.PendingTask task = queue.take(timeout, unit);
                        if (task != null) {
                            task.run();
                            resetIdleCycles();
                            // Only a completed task triggers growth; a task that throws skips both
                            // the reset and the spawn check.
                            scheduleNextIfNeeded();
                        } else {
                            // The check runs before the increment, so with the default 2 cycles a
                            // non-master worker exits on its third consecutive null take. That is
                            // about 15 minutes if each take waits its full timeout.
                            if (shouldBeStopped()) {
                                log.debug("stopping worker because of idle {}/{}", getActiveCount(), executorService.getMaxPoolSize());
                                break;
                            }
                            idleCycle();
                        }
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        break;
                    } catch (Exception ex) {
                        log.error("Unhandled exception while processing a task from queue {} cause {}-{}", queue.getName(), ex.getClass().getName(), ex.getMessage());
                        log.debug("Unhandled exception while processing a task from queue", ex);
                    }
                }
            } finally {
                // Runs on every exit path, so a stopped worker frees its slot for scheduleNext.
                ProcessingQueueExecutorService.this.activeCount.decrementAndGet();
                log.debug("exiting worker {}/{} - interrupted {}, idle cycles : {}", getActiveCount(), executorService.getMaxPoolSize(), Thread.currentThread().isInterrupted(), idleCycles);
            }
        }

        private void idleCycle() {
            idleCycles++;
            // Wraps the counter back to 0 when it reaches Integer.MAX_VALUE.
            idleCycles %= Integer.MAX_VALUE;
        }

        private void resetIdleCycles() {
            idleCycles = 0;
        }

        private boolean shouldBeStopped() {
            // The master never stops, and no worker stops while the count is at or below the core
            // size.
            return !master && idleCycles >= maxNumberOfIdleCycles && getActiveCount() > executorService.getCorePoolSize();
        }

        private void scheduleNextIfNeeded() {
            if (getActiveCount() < executorService.getMaxPoolSize() && !executorService.isShutdown()) {
                // With tryLock, a worker that finds another thread spawning skips the check
                // instead of waiting.
                if (executorLock.tryLock()) {
                    try {
                        int concurrencyLevel = queue.concurrencyLevel();
                        if (concurrencyLevel >= getActiveCount()) {
                            log.trace("check if new worker needed");
                            // Example: concurrency level 6, 4 active workers and max 10 give 2 new
                            // workers, and scheduleNext checks the max again each time. Level 3
                            // with 4 active spawns none.
                            long toSpawn = concurrencyLevel - getActiveCount();
                            if  (toSpawn > 0) {
                                log.info("spawning workers {}", toSpawn);
                                for (int numberOfWorkers = 0; numberOfWorkers < toSpawn; numberOfWorkers++) {
                                    scheduleNext();
                                }
                            }
                        } else {
                            log.trace("No need to start of new workers concurrencyLevel = {}", concurrencyLevel);
                        }
                    } finally {
                        executorLock.unlock();
                    }
                }
            } else {
                log.trace("No need to start of new workers active={}, max = {}, shutdown = {}", getActiveCount(), executorService.getMaxPoolSize(), executorService.isShutdown());
            }

        }
    }

}
