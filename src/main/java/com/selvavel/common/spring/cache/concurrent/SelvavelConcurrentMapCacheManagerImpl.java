/*
 * Concurrent-map cache manager whose caches report evictions to listeners registered on the
 * manager.
 */
package com.selvavel.common.spring.cache.concurrent;

import java.util.ArrayList;
import java.util.List;

import org.springframework.cache.Cache;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;

public class SelvavelConcurrentMapCacheManagerImpl extends ConcurrentMapCacheManager implements SelvavelConcurrentMapCacheManager {

    /**
     * Private monitor guarding additions to the listener list.
     */
    private final Object lock = new Object[0];
    private final List<CacheChangesListener> cacheChangesListenerList = new ArrayList<>();

    public SelvavelConcurrentMapCacheManagerImpl() {
    }

    public SelvavelConcurrentMapCacheManagerImpl(final String... cacheNames) {
        super(cacheNames);
    }

    @Override
    protected Cache createConcurrentMapCache(String name) {
        // Caches made here get this same list object, not a copy, so a listener registered later
        // also reaches caches created earlier.
        return new SelvavelConcurrentMapCache(name, cacheChangesListenerList);
    }

    @Override
    public void registerCacheChangesListener(final CacheChangesListener cacheChangesListener) {
        synchronized (lock) {
            cacheChangesListenerList.add(cacheChangesListener);
        }
    }
}
