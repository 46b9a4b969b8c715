/*
 * Declares the cache beans: a plain concurrent-map manager in the "context" scope, a
 * listener-aware manager in the "tenant" scope, and a singleton provider over the tenant manager.
 * Both scoped managers are exposed as interface proxies, so a singleton holding one reaches the
 * current scope's instance on each call.
 */
package com.selvavel.common.spring.cache;

import com.selvavel.common.spring.cache.concurrent.SelvavelConcurrentMapCacheManager;
import com.selvavel.common.spring.cache.concurrent.SelvavelConcurrentMapCacheManagerImpl;
import com.selvavel.common.spring.cache.concurrent.SelvavelNativeCacheProvider;
import com.selvavel.common.spring.cache.concurrent.SelvavelNativeCacheProviderImpl;

import org.springframework.cache.CacheManager;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;

@Configuration
public class CacheAutoConfiguration {

    @Bean
    @Scope(value = "context", proxyMode = ScopedProxyMode.INTERFACES)
    public CacheManager requestScopeCacheManager() {
        return new ConcurrentMapCacheManager();
    }

    @Bean
    @Scope(value = "tenant", proxyMode = ScopedProxyMode.INTERFACES)
    public SelvavelConcurrentMapCacheManager tenantScopeCacheManager() {
        return new SelvavelConcurrentMapCacheManagerImpl();
    }

    @Bean
    public SelvavelNativeCacheProvider selvavelNativeCacheProvider() {
        // Inside a configuration class this call goes through the container, so the provider gets
        // the tenant-scoped proxy, not one fixed manager.
        return new SelvavelNativeCacheProviderImpl(tenantScopeCacheManager());
    }

}
