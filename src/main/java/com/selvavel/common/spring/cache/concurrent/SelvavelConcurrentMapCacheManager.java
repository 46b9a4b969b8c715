/*
 * Cache manager whose caches report evictions to listeners registered through it.
 */
package com.selvavel.common.spring.cache.concurrent;

import org.springframework.cache.CacheManager;

public interface SelvavelConcurrentMapCacheManager extends CacheManager {

    void registerCacheChangesListener(final CacheChangesListener cacheChangesListener);
}
