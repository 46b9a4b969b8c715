/*
 * Lookup for listener-aware caches: fetch one by name, test whether a name exists, list names and
 * register eviction listeners.
 */
package com.selvavel.common.spring.cache.concurrent;

import java.util.Collection;

import org.springframework.cache.Cache;

public interface SelvavelNativeCacheProvider {

    Cache getCache(String name);
    boolean cacheExists(String name);
    void registerCacheChangesListener(final CacheChangesListener cacheChangesListener);
    Collection<String> getCacheNames();
}
