package com.selvavel.common.spring.scope.tenant;

import com.selvavel.common.spring.scope.ScopeHandler;

/**
 * Runs tasks inside the scope of a tenant, given by its id.
 */
public interface TenantScopeHandler extends ScopeHandler<String> {

    DefaultTenantScopeHolder getScopeHolder();
}
