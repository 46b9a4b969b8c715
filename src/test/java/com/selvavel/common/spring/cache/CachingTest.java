/*
 * Two tests. The first starts the context and cache auto-configurations. It checks that
 * SelvavelConcurrentMapCacheManager keeps separate caches per tenant, that request-scope cache
 * entries don't outlive a single callWithinContext, and that changes made through the manager
 * notify a registered CacheChangesListener while those made through SelvavelNativeCacheProvider do
 * not. The second shows that @Cacheable works with the configuration imported by
 * EnableCachingConfiguration and a SimpleCachingConfigurer.
 */
package com.selvavel.common.spring.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvavel.common.context.ContextAutoConfiguration;
import com.selvavel.common.context.SelvavelContextService;
import com.selvavel.common.spring.cache.concurrent.CacheChangesListener;
import com.selvavel.common.spring.cache.concurrent.SelvavelConcurrentMapCacheManager;
import com.selvavel.common.spring.cache.concurrent.SelvavelNativeCacheProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.cache.annotation.CachingConfigurer;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

class CachingTest {

    @Test
    void tenantCachesAreSeparateAndProviderEvictsSilently() throws Exception {
        try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(ContextAutoConfiguration.class, CacheAutoConfiguration.class)) {
            SelvavelContextService contextService = spring.getBean(SelvavelContextService.class);
            SelvavelConcurrentMapCacheManager manager = spring.getBean(SelvavelConcurrentMapCacheManager.class);
            SelvavelNativeCacheProvider provider = spring.getBean(SelvavelNativeCacheProvider.class);
            // The request-scope manager is fetched by bean name, since it is a second CacheManager
            // next to the tenant one.
            CacheManager requestCaches = spring.getBean("requestScopeCacheManager", CacheManager.class);
            List<String> evicted = new ArrayList<>();

            contextService.callWithinContext("a", () -> {
                manager.getCache("c").put("k1", "v1");
                manager.getCache("c").put("k2", "v2");
                requestCaches.getCache("r").put("k", "v");
                return null;
            });
            // Tenant "b" has its own cache "c", so the key written under "a" is absent.
            assertNull(contextService.callWithinContext("b", () -> manager.getCache("c").get("k1")));
            // The same tenant in a new call gets a fresh request-scope cache, so the earlier entry
            // is gone.
            assertNull(contextService.callWithinContext("a", () -> requestCaches.getCache("r").get("k")));

            contextService.callWithinContext("a", () -> {
                provider.registerCacheChangesListener(new CacheChangesListener() {
                    @Override
                    public void onEvict(String cacheName, Object key) {
                        evicted.add(cacheName + ":" + key);
                    }

                    @Override
                    public void onEvictAll(String cacheName) {
                        evicted.add(cacheName + ":*");
                    }
                });
                // Trace through the manager: evicting k1 records "c:k1", clear records "c:*",
                // evictIfPresent of k3 records "c:k3", and invalidate records "c:*". The
                // provider's evict and clear record nothing.
                manager.getCache("c").evict("k1");
                provider.getCache("c").evict("k2");
                // The eviction through the provider still removed the entry from the cache the
                // manager sees.
                assertNull(manager.getCache("c").get("k2"));
                provider.getCache("c").clear();
                manager.getCache("c").clear();
                manager.getCache("c").put("k3", "v3");
                manager.getCache("c").put("k4", "v4");
                assertTrue(manager.getCache("c").evictIfPresent("k3"));
                assertTrue(manager.getCache("c").invalidate());
                // The provider's put, evictIfPresent and invalidate add nothing to the list
                // either.
                provider.getCache("c").put("k5", "v5");
                provider.getCache("c").evictIfPresent("k5");
                provider.getCache("c").invalidate();
                return null;
            });
            assertEquals(List.of("c:k1", "c:*", "c:k3", "c:*"), evicted);
        }
    }

    public interface Squares {
        int square(int value);
    }

    @Configuration
    @Import(EnableCachingConfiguration.class)
    static class CachedService {
        /**
         * The static counter counts real invocations of the method, not cached answers.
         */
        static final AtomicInteger calls = new AtomicInteger();

        @Bean
        public CachingConfigurer cachingConfigurer() {
            // ConcurrentMapCacheManager creates caches on demand, so "squares" needs no prior
            // declaration.
            return new SimpleCachingConfigurer(new ConcurrentMapCacheManager());
        }

        @Bean
        public Squares squares() {
            return new Squares() {
                @Override
                @Cacheable("squares")
                public int square(int value) {
                    calls.incrementAndGet();
                    return value * value;
                }
            };
        }
    }

    @Test
    void cacheableMethodsCache() {
        try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(CachedService.class)) {
            Squares squares = spring.getBean(Squares.class);
            assertEquals(9, squares.square(3));
            assertEquals(9, squares.square(3));
            assertEquals(16, squares.square(4));
            // Two real calls, one each for 3 and 4; the second square(3) came from the cache.
            assertEquals(2, CachedService.calls.get());
        }
    }
}
