/*
 * Forwards names, existence checks and listener registration to a listener-aware cache manager.
 * getCache yields null when the manager does, otherwise a new wrapper around the manager's cache
 * on every call.
 */
package com.selvavel.common.spring.cache.concurrent;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;

public class SelvavelNativeCacheProviderImpl implements SelvavelNativeCacheProvider {

    private SelvavelConcurrentMapCacheManager selvavelConcurrentMapCacheManager;

    public SelvavelNativeCacheProviderImpl() {
    }

    @Autowired
    public SelvavelNativeCacheProviderImpl(SelvavelConcurrentMapCacheManager selvavelConcurrentMapCacheManager) {
        this.selvavelConcurrentMapCacheManager = selvavelConcurrentMapCacheManager;
    }

    @Override
    public Cache getCache(String name) {

        Cache cache = selvavelConcurrentMapCacheManager.getCache(name);
        if (cache == null) {
            // No wrapper is built when the manager has no cache for the name.
            return null;
        }

        // The cast holds because the manager creates SelvavelConcurrentMapCache instances; any
        // other Cache type would throw ClassCastException here.
        return new SelvavelNativeCacheWrapper((SelvavelConcurrentMapCache) cache);
    }

    @Override
    public boolean cacheExists(String name) {
        if (name == null) {
            return false;
        }

        // Reads only the names the manager already holds and never asks it for the cache, unlike
        // getCache, which on Spring's dynamic concurrent-map manager can create one.
        return selvavelConcurrentMapCacheManager.getCacheNames().contains(name);
    }

    @Override
    public void registerCacheChangesListener(final CacheChangesListener cacheChangesListener) {
        selvavelConcurrentMapCacheManager.registerCacheChangesListener(cacheChangesListener);
    }

    @Override
    public Collection<String> getCacheNames() {
        return selvavelConcurrentMapCacheManager.getCacheNames();
    }
}
