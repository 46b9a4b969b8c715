/*
 * Serves the key/value pairs of one Spring Resource as a property source and reloads them at most
 * once per refresh interval. The constructor loads the file once. Each getProperty call first runs
 * refresh, which compares the clock with the time of the last check. If the interval has passed,
 * it reloads under a lock and swaps the new map in through the volatile field. Readers never wait:
 * a thread that loses the tryLock keeps reading the previous map.
 */
package com.selvavel.common.config;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.io.Resource;

class RefreshableResourcePropertySource extends EnumerablePropertySource<Resource> {

    private static final Logger log = LoggerFactory.getLogger(RefreshableResourcePropertySource.class);

    /**
     * Default refresh interval - 1 minute
     */
    public static final long DEFAULT_REFRESH_INTERVAL = TimeUnit.MINUTES.toMillis(1);

    private volatile Map<String, String> properties;

    private final long refreshInterval;

    private final Clock clock;

    /**
     * Clock millis of the last reload attempt. It starts at zero, so the first getProperty call
     * made once the clock is past one interval reloads at once.
     */
    private volatile long checked;

    private volatile Lock lock = new ReentrantLock();

    public RefreshableResourcePropertySource(String name, Resource source) {
        this(name, source, DEFAULT_REFRESH_INTERVAL, Clock.systemDefaultZone());
    }

    public RefreshableResourcePropertySource(String name, Resource source, long refreshInterval, Clock clock) {
        super(name, source);
        this.refreshInterval = refreshInterval;
        this.clock = clock;
        this.properties = loadPropertiesForResource(source);
    }

    @Override
    public String[] getPropertyNames() {
        // Names are not refreshed here; only getProperty triggers a reload.
        final Set<String> objects = properties.keySet();
        return objects.toArray(new String[0]);
    }

    @Override
    public Object getProperty(String name) {
        refresh();
        return properties.get(name);
    }

    /**
     * Refreshes properties content if latest reload is more than <code>refreshInterval</code> ago.
     */
    public void refresh() {
        long now = clock.millis();
        // With the default 60000 ms interval and checked at 1000, a call at 61000 skips the reload
        // (1000 < 1000 is false) and one at 61001 reloads. checked is set before the lock is
        // tried, so other threads in the same window don't also reload.
        if (checked < now - refreshInterval) {
            checked = now;
            // A thread that can't take the lock skips the reload and answers from the current map.
            if (lock.tryLock()) {
                try {
                    this.properties = loadPropertiesForResource(getSource());
                } finally {
                    lock.unlock();
                }
            }
        }
    }

    private Map<String, String> loadPropertiesForResource(Resource resource) {
        Properties props = new Properties();
        // A resource that can't be opened or parsed is logged at debug level and yields an empty
        // map, so a file deleted after startup empties this source on the next reload.
        try (InputStream is = resource.getInputStream()) {
            InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8);
            String filename = resource.getFilename();
            // Names ending in .xml are read in the Properties XML format; all others are read as
            // UTF-8 text.
            if (filename != null && filename.endsWith(".xml")) {
                props.loadFromXML(is);
            } else {
                props.load(reader);
            }
        } catch (IOException ex) {
            log.debug("failed to load config {} - {}", resourceName(resource), ex.getMessage());
            log.trace("cause :", ex);
        }
        return Maps.fromProperties(props);
    }

    /**
     * Picks a label for log messages: the description if it is non-empty, else the URI, else the
     * absolute file path, else the bare filename.
     */
    private static String resourceName(Resource resource) {
        String description = resource.getDescription();
        if (!Strings.isNullOrEmpty(description)) {
            return description;
        }
        try {
            return resource.getURI().toString();
        } catch (IOException e1) {
            try {
                return resource.getFile().getAbsolutePath();
            } catch (IOException e) {
                return resource.getFilename();
            }
        }
    }
}
