/*
 * Supplies a fixed CacheManager and a default key generator to the caching setup, which reads both
 * once when it builds its interceptor.
 */
package com.selvavel.common.spring.cache;

import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.CachingConfigurer;
import org.springframework.cache.interceptor.KeyGenerator;
import org.springframework.cache.interceptor.SimpleKeyGenerator;

public class SimpleCachingConfigurer implements CachingConfigurer {

    private final CacheManager cacheManager;

    public SimpleCachingConfigurer(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    @Override
    public CacheManager cacheManager() {
        return cacheManager;
    }

    @Override
    public KeyGenerator keyGenerator() {
        // Each call returns a new generator; keys come from the method arguments.
        return new SimpleKeyGenerator();
    }

}
