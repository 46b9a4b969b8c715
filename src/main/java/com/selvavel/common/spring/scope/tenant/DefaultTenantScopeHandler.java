/*
 * Tenant-scope handler over the holder's per-thread context. Entering pushes the tenant id and
 * leaving pops it. Destruction clears the container of the tenant that is on top.
 */
package com.selvavel.common.spring.scope.tenant;

import com.selvavel.common.spring.scope.BaseScopeHandler;

/**
 * Pushes the tenant on the thread's tenant stack of the holder while a task runs.
 */
public class DefaultTenantScopeHandler extends BaseScopeHandler<String> implements TenantScopeHandler {

    private final DefaultTenantScopeHolder scopeHolder;

    public DefaultTenantScopeHandler(DefaultTenantScopeHolder scopeHolder) {
        this.scopeHolder = scopeHolder;
    }

    @Override
    public DefaultTenantScopeHolder getScopeHolder() {
        return scopeHolder;
    }

    @Override
    protected String currentContext() {
        // doWithinScope compares this with the requested id and does not enter again for the same
        // tenant.
        return scopeHolder.getCurrentActiveTenant().getTenantId();
    }

    @Override
    protected void doEnterScope(String tenantId) {
        scopeHolder.getTenantContext().pushActiveTenantId(tenantId);
    }

    @Override
    protected String doLeaveScope() {
        return scopeHolder.getTenantContext().popActiveTenantId();
    }

    @Override
    public void markScopeForDestruction() {
        // The flag is read back through the context when doWithinScope finishes the task.
        scopeHolder.getCurrentActiveTenant().setMarkedForDestruction(true);
    }

    @Override
    protected boolean isMarkedForDestruction() {
        return scopeHolder.getTenantContext().isActiveTenantMarkedForDestruction();
    }

    @Override
    protected void doDestroyScope() {
        // BaseScopeHandler runs this before doLeaveScope, so currentContext() still gives the
        // tenant being left.
        scopeHolder.destroyScope(currentContext());
    }
}
