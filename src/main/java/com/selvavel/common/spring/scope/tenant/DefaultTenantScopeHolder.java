/*
 * Shared state behind the tenant scope and its handler: a per-thread tenant context built from the
 * default id, and a concurrent map of scope containers by tenant id.
 */
package com.selvavel.common.spring.scope.tenant;

import com.selvavel.common.spring.scope.DefaultScopeContainer;
import com.selvavel.common.spring.scope.ScopeContainer;
import com.selvavel.common.spring.scope.tenant.context.ActiveTenant;
import com.selvavel.common.spring.scope.tenant.context.DefaultTenantContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps each thread's stack of active tenants, falling back to the default tenant, and one scope
 * container per tenant.
 */
public class DefaultTenantScopeHolder {

    private final String defaultTenantId;

    private final ThreadLocal<DefaultTenantContext> tenantContext;

    private final Map<String, ScopeContainer> containers = new ConcurrentHashMap<>();

    public DefaultTenantScopeHolder(String defaultTenantId) {
        this.defaultTenantId = defaultTenantId;
        // Each thread gets its own context on its first get(), so tenants pushed on one thread are
        // not seen by other threads.
        this.tenantContext = ThreadLocal.withInitial(() -> new DefaultTenantContext(defaultTenantId));
    }

    public String getDefaultTenantId() {
        return defaultTenantId;
    }

    public ActiveTenant getCurrentActiveTenant() {
        return getTenantContext().currentActiveTenant();
    }

    DefaultTenantContext getTenantContext() {
        return tenantContext.get();
    }

    ScopeContainer getScopeContainer(String tenantId) {
        // computeIfAbsent creates at most one container per tenant id, even on concurrent first
        // access.
        return containers.computeIfAbsent(tenantId, id -> new DefaultScopeContainer());
    }

    void destroyScope(String tenantId) {
        // The container is removed before clearing, so a later lookup starts a fresh one. An
        // unknown tenant is ignored.
        ScopeContainer container = containers.remove(tenantId);
        if (container != null) {
            container.clear();
        }
    }
}
