/*
 * Delegates each Cache method to the wrapped SelvavelConcurrentMapCache. Reads and writes use its
 * normal methods, so the two removal calls are the only ones that behave differently from using
 * that cache directly.
 */
package com.selvavel.common.spring.cache.concurrent;

import java.util.concurrent.Callable;

import org.springframework.cache.Cache;

/**
 * Cache whose evict and clear change the wrapped cache without telling its listeners.
 */
public class SelvavelNativeCacheWrapper implements Cache {

    private final SelvavelConcurrentMapCache cache;

    public SelvavelNativeCacheWrapper(SelvavelConcurrentMapCache cache) {
        this.cache = cache;
    }

    @Override
    public String getName() {
        return cache.getName();
    }

    @Override
    public Object getNativeCache() {
        return cache.getNativeCache();
    }

    @Override
    public ValueWrapper get(Object key) {
        return cache.get(key);
    }

    @Override
    public <T> T get(Object key, Class<T> type) {
        return cache.get(key, type);
    }

    @Override
    public <T> T get(Object key, Callable<T> valueLoader) {
        return cache.get(key, valueLoader);
    }

    @Override
    public void put(Object key, Object value) {
        // Writes go through the normal put and behave exactly as they do on the wrapped cache.
        cache.put(key, value);
    }

    @Override
    public ValueWrapper putIfAbsent(Object key, Object value) {
        return cache.putIfAbsent(key, value);
    }

    @Override
    public void evict(Object key) {
        // Goes to nativeEvict rather than evict on the wrapped cache.
        cache.nativeEvict(key);
    }

    @Override
    public void clear() {
        // Goes to nativeClear for the same reason as evict.
        cache.nativeClear();
    }
}
