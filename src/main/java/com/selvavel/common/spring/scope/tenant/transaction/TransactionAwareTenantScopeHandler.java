/*
 * Moves Spring's thread-bound transaction resources aside while a tenant scope is active and
 * restores them when that scope ends. On entry, every bound resource is unbound and the removed
 * map is stored as the "unboundResourceMap" attribute of the entered tenant. On leave, that same
 * attribute is read back and each entry is rebound, so enter and leave calls must pair on one
 * thread.
 */
package com.selvavel.common.spring.scope.tenant.transaction;

import com.selvavel.common.spring.scope.tenant.DefaultTenantScopeHandler;
import com.selvavel.common.spring.scope.tenant.DefaultTenantScopeHolder;
import com.selvavel.common.spring.scope.tenant.context.ActiveTenant;

import java.util.HashMap;
import java.util.Map;

import org.springframework.transaction.support.TransactionSynchronizationManager;

public class TransactionAwareTenantScopeHandler extends DefaultTenantScopeHandler {

    public TransactionAwareTenantScopeHandler(DefaultTenantScopeHolder scopeHolder) {
        super(scopeHolder);
    }

    @Override
    protected void doEnterScope(String tenantId) {
        // The map is fetched before the base scope is entered; when nothing is bound, no resources
        // are moved and no attribute is set.
        Map<Object, Object> resourceMap = TransactionSynchronizationManager.getResourceMap();
        super.doEnterScope(tenantId);
        if(resourceMap != null && !resourceMap.isEmpty()) {
            // iterate over a copy, since unbinding modifies the live resource map
            HashMap<Object, Object> unboundResources = new HashMap<>(resourceMap);
            for(Map.Entry<Object, Object> resourceEntry : unboundResources.entrySet()) {
                TransactionSynchronizationManager.unbindResource(resourceEntry.getKey());
            }
            if(!unboundResources.isEmpty()) {
                // The scope holder is read only after super.doEnterScope, so the attribute lands
                // on the newly entered tenant.
                ActiveTenant activeTenant = getScopeHolder().getCurrentActiveTenant();
                activeTenant.setAttribute("unboundResourceMap", unboundResources);
            }
        }
    }

    @Override
    protected String doLeaveScope() {
        // The tenant is captured before super.doLeaveScope runs, so its saved attribute is read
        // from the scope being left.
        ActiveTenant currentTenant = getScopeHolder().getCurrentActiveTenant();
        String leavingTenant = super.doLeaveScope();
        Map<Object, Object> unboundResources = (Map<Object, Object>)currentTenant.getAttribute("unboundResourceMap");
        if(unboundResources != null && !unboundResources.isEmpty()) {
            for(Map.Entry<Object, Object> resourceEntry : unboundResources.entrySet()) {
                // Resources are rebound on the current thread in the same key-to-value pairs that
                // were unbound on entry.
                TransactionSynchronizationManager.bindResource(resourceEntry.getKey(), resourceEntry.getValue());
            }
        }
        return leavingTenant;
    }

}
