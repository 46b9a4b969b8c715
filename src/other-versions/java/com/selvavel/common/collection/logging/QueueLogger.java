/*
 * Collects per-key traffic counters for one processing queue and logs them periodically. Queue
 * events update a QueueMetadata entry per key, created on first use and dropped when the subqueue
 * is removed. A watcher task rereads {queueName}.logging.check.interval every 10 minutes, starting
 * after 1 minute, and replaces the logging task whenever the value changes. The logging task walks
 * all keys and logs then resets an entry once its traffic reaches the items threshold or its
 * window exceeds the millis threshold. Both thresholds are read through a cache, so edits to them
 * take effect within about 10 minutes.
 */
package com.selvavel.common.collection.logging;

import com.selvavel.common.collection.ProcessingQueue.PerKeyQueue;
import com.selvavel.common.collection.ProcessingQueue.ProcessingQueueListener;
import com.selvavel.model.DateTimeConverter;
import com.selvavel.model.util.DateTimeUtils;
import com.google.common.base.MoreObjects;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;

/**
 * Logger for per-key before-queues.
 * Configuration for thresholds and logging interval could be changed in run-time, without
 * restarting the application. Logging can be disabled by setting {queueName}.logging.check.interval
 * property to 0 or less.
 */
public class QueueLogger implements ProcessingQueueListener {

    private static final Logger log = LoggerFactory.getLogger(QueueLogger.class);

    private final Environment environment;
    private final ScheduledExecutorService scheduler;
    /**
     * Entries expire 10 minutes after loading, after which the property is read again; a
     * non-numeric value makes parseInt throw, which surfaces from getUnchecked as an unchecked
     * exception.
     */
    private final LoadingCache<String, Optional<Integer>> config = CacheBuilder.newBuilder()
            .expireAfterWrite(10, TimeUnit.MINUTES).build(new CacheLoader<String, Optional<Integer>>() {
                @Override
                public Optional<Integer> load(String key) {
                    final String property = environment.getProperty(key);
                    // the cache does not accept null values, so a missing property is kept as empty
                    return property != null ? Optional.of(Integer.parseInt(property)) : Optional.<Integer>empty();
                }
            });
    /**
     * Concurrent because queue threads update entries while the logger thread iterates over them.
     */
    private final Map<String, QueueMetadata> queuesMetadata = new ConcurrentHashMap<>();
    /**
     * Last applied interval; it starts null, so the first check always counts as a change, even
     * when the property is missing.
     */
    private Integer checkInterval;
    private ScheduledFuture<?> scheduledFuture;

    public QueueLogger(final String queueName, final Environment environment) {
        this.environment = environment;
        // Two daemon threads, one for the watcher and one for the logging task, so neither keeps
        // the JVM alive.
        this.scheduler = Executors
                .newScheduledThreadPool(2, new ThreadFactoryBuilder().setNameFormat(queueName + "-logger-%d")
                        .setDaemon(true).build());
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // A missing property defaults to -1, which means disabled; changing it, e.g. from
                // 5000 to 0, cancels the old task and schedules nothing.
                final Integer currentCheckInterval = Integer
                        .parseInt(environment.getProperty(queueName + ".logging.check.interval", "-1"));
                if (!currentCheckInterval.equals(checkInterval)) {
                    checkInterval = currentCheckInterval;
                    if (scheduledFuture != null) {
                        // Passing true may interrupt a logging pass that is running at that
                        // moment.
                        scheduledFuture.cancel(true);
                    }
                    if (currentCheckInterval > 0) {
                        log.info("Scheduling new logger for {} every {} ms", queueName, currentCheckInterval);
                        // First pass after 1 second, then every currentCheckInterval milliseconds.
                        scheduledFuture = scheduler.scheduleAtFixedRate(logMetadata(queueName), 1000, currentCheckInterval, TimeUnit.MILLISECONDS);
                    }
                }
            }
        }, 1, 10, TimeUnit.MINUTES);
    }

    private Runnable logMetadata(final String queueName) {
        return new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<String, QueueMetadata> entry : queuesMetadata.entrySet()) {
                    final QueueMetadata metadata = entry.getValue();
                    // Missing properties fall back to 1000 items and 300000 ms; both are looked up
                    // again for each entry.
                    final Integer itemsThreshold = MoreObjects.firstNonNull(config.getUnchecked(queueName + ".logging.threshold.items").orElse(null), 1000);
                    final Integer intervalThreshold = MoreObjects.firstNonNull(config.getUnchecked(queueName + ".logging.threshold.millis").orElse(null), 300000);
                    // Example: 600 added, 300 started and 100 processed sum to 1000, which reaches
                    // the default threshold, so the entry is logged and reset.
                    if (metadata.isQueueTrafficThresholdReached(itemsThreshold) || metadata
                            .isOlderThen(intervalThreshold)) {
                        log.info("{} metadata for key {}: {}", queueName, entry.getKey(), metadata);
                        // Resets the counters and the window start but keeps the last recorded
                        // size.
                        metadata.clear();
                    }
                }
            }
        };
    }

    @Override
    public void addedElementsTo(PerKeyQueue queue, int count) {
        QueueMetadata metadata = queueMetadataFor(queue.getKey());
        metadata.added(count);
        // The size is read after the counter update, so it reflects the queue right after this
        // event.
        metadata.updateSize(queue.size());
    }

    @Override
    public void processingStarted(PerKeyQueue queue, int count) {
        QueueMetadata metadata = queueMetadataFor(queue.getKey());
        metadata.processingStarted(count);
        metadata.updateSize(queue.size());
    }

    @Override
    public void processingFinished(PerKeyQueue queue, int count) {
        QueueMetadata metadata = queueMetadataFor(queue.getKey());
        metadata.processingFinished(count);
        metadata.updateSize(queue.size());
    }

    @Override
    public void removedSubqueue(PerKeyQueue queue) {
        // Counts not yet logged for this key are dropped; a later event for the key starts a fresh
        // entry.
        queuesMetadata.remove(queue.getKey());
    }

    private QueueMetadata queueMetadataFor(String key) {
        // computeIfAbsent is atomic here, so concurrent first events for a key share one entry.
        return queuesMetadata.computeIfAbsent(key, k -> new QueueMetadata());
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, QueueMetadata> getQueuesMetadata() {
        return queuesMetadata;
    }

    /**
     * Counters since the last clear, plus the most recently observed queue size.
     */
    private static final class QueueMetadata {

        private final AtomicInteger size = new AtomicInteger(0);
        private final AtomicInteger added = new AtomicInteger(0);
        private final AtomicInteger started = new AtomicInteger(0);
        private final AtomicInteger processed = new AtomicInteger(0);
        private DateTime sinceDateTime = DateTimeUtils.nowLocal();

        public void added(int count) {
            added.addAndGet(count);
        }

        public void processingStarted(int count) {
            started.addAndGet(count);
        }

        public void processingFinished(int count) {
            processed.addAndGet(count);
        }

        public void clear() {
            added.set(0);
            started.set(0);
            processed.set(0);
            sinceDateTime = DateTimeUtils.nowLocal();
        }

        public boolean isQueueTrafficThresholdReached(int threshold) {
            // Sums all three counters, so one item that is added, started and finished counts
            // three times.
            return (added.get() + started.get() + processed.get()) >= threshold;
        }

        public boolean isOlderThen(long duration) {
            // Strictly greater, so a window exactly equal to the duration is not yet old.
            return DateTimeUtils.nowLocal().getMillis() - sinceDateTime.getMillis() > duration;
        }

        public void updateSize(int size) {
            this.size.set(size);
        }

        @Override
        public String toString() {
            return "{" +
                    "size=" + size +
                    ", added=" + added +
                    ", started=" + started +
                    ", processed=" + processed +
                    ", sinceDateTime=" + DateTimeConverter.date2String(sinceDateTime) +
                    '}';
        }
    }
}
