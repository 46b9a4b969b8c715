package com.selvavel.common.spring.scope.tenant;

import com.selvavel.common.spring.scope.BaseScope;
import com.selvavel.common.spring.scope.ScopeContainer;

/**
 * The "tenant" scope: one container per tenant, chosen by the current tenant of the holder.
 */
public class TenantScope extends BaseScope {

    private final DefaultTenantScopeHolder scopeHolder;

    public TenantScope(DefaultTenantScopeHolder scopeHolder) {
        super(true);
        this.scopeHolder = scopeHolder;
    }

    @Override
    protected String getContextId() {
        return scopeHolder.getCurrentActiveTenant().getTenantId();
    }

    @Override
    protected ScopeContainer getScopeContainer() {
        return scopeHolder.getScopeContainer(getContextId());
    }
}
