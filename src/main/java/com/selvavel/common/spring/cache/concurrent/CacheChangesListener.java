/*
 * Callback that a cache calls on single-key eviction and on clearing.
 */
package com.selvavel.common.spring.cache.concurrent;

public interface CacheChangesListener {

    void onEvict(String cacheName, Object key);

    void onEvictAll(String cacheName);
}
