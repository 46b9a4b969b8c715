/*
 * Declares a stack-like tenant context: push and pop tenant ids, read the current tenant and its
 * destruction mark, and keep typed attributes.
 */
package com.selvavel.common.spring.scope.tenant.context;

public interface TenantContext {

	public String popActiveTenantId();

	public ActiveTenant currentActiveTenant();

	public void pushActiveTenantId(String tenantId);
	
	public <T> T getAttribute(String name, Class<T> type);

	public <T> void setAttribute(String name, T attribute);

	public abstract boolean isActiveTenantMarkedForDestruction();
}
