/*
 * Concurrent-map cache that tells a list of listeners about evictions and clears. An Iterable key
 * also evicts each of its elements. The native methods change the store without notifying anyone.
 */
package com.selvavel.common.spring.cache.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

import org.springframework.cache.concurrent.ConcurrentMapCache;

public class SelvavelConcurrentMapCache extends ConcurrentMapCache {

    /**
     * Constructors without a list give an empty one, so such caches notify nobody; the list
     * constructor keeps the given list object, so later additions to it reach this cache.
     */
    private List<CacheChangesListener> cacheChangesListenerList;

    public SelvavelConcurrentMapCache(String name) {
        super(name);
        cacheChangesListenerList = new ArrayList<>(0);
    }

    public SelvavelConcurrentMapCache(final String name, final List<CacheChangesListener> cacheChangesListenerList) {
        super(name);
        this.cacheChangesListenerList = cacheChangesListenerList;
    }

    public SelvavelConcurrentMapCache(String name, boolean allowNullValues) {
        super(name, allowNullValues);
        cacheChangesListenerList = new ArrayList<>(0);
    }

    public SelvavelConcurrentMapCache(String name, ConcurrentMap<Object, Object> store, boolean allowNullValues) {
        super(name, store, allowNullValues);
        cacheChangesListenerList = new ArrayList<>(0);
    }

    @Override
    public void evict(Object key) {
        // Routing through evictIfPresent gives both eviction paths the same notification and
        // Iterable handling.
        evictIfPresent(key);
    }

    @Override
    public boolean evictIfPresent(Object key) {
        boolean present = super.evictIfPresent(key);
        // Listeners hear about the key even when it was not present.
        notifyOnEvict(key);

        // an Iterable key also evicts each of its elements
        if (key instanceof Iterable) {
            // Example: key List.of("a","b") removes the list key and notifies it, then evicts "a"
            // and "b", each with its own notification; the returned flag covers only the list key.
            evictElementsFromIterable((Iterable) key);
        }
        return present;
    }

    void nativeEvict(Object key) {
        super.evict(key);
    }

    void notifyOnEvict(Object key) {
        // Listeners run on the evicting thread while the list's monitor is held.
        synchronized (cacheChangesListenerList) {
            for (CacheChangesListener cacheChangesListener : cacheChangesListenerList) {
                cacheChangesListener.onEvict(getName(), key);
            }
        }
    }
    
    @Override
    public void clear() {
        nativeClear();
        notifyOnClear();
    }

    @Override
    public boolean invalidate() {
        boolean notEmpty = super.invalidate();
        notifyOnClear();
        return notEmpty;
    }

    void nativeClear() {
        super.clear();
    }

    void notifyOnClear() {
        synchronized (cacheChangesListenerList) {
            for (CacheChangesListener cacheChangesListener : cacheChangesListenerList) {
                cacheChangesListener.onEvictAll(getName());
            }
        }
    }

    private void evictElementsFromIterable(Iterable keys) {
        for (Object key : keys) {
            evict(key);
        }
    }

}
