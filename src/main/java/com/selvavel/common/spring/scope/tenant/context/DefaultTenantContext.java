/*
 * Tracks the active tenant as a stack, with a default tenant standing in whenever the stack is
 * empty. Each push starts a new tenant with empty attributes. Popping returns the removed tenant's
 * id, or the default id when nothing is pushed, leaving the default in place. Context-wide
 * attributes live apart from any tenant's.
 */
package com.selvavel.common.spring.scope.tenant.context;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class DefaultTenantContext implements TenantContext {

	private final Stack<ActiveTenant> tenants;
	private final DefaultActiveTenant defaultTenant;
	private final Map<String, Object> attributes;

	public DefaultTenantContext(String defaultTenantId) {
		this.defaultTenant = new DefaultActiveTenant(defaultTenantId);
		this.tenants = new Stack<ActiveTenant>();
		this.attributes = new HashMap<String, Object>();
	}

	public ActiveTenant currentActiveTenant() {
		return tenants.isEmpty() ? defaultTenant : tenants.peek();
	}

	public void pushActiveTenantId(final String tenantId) {
		tenants.push(new ActiveTenant(tenantId));
	}
	
	public String popActiveTenantId() {
		return (tenants.isEmpty() ? defaultTenant : tenants.pop()).getTenantId();
	}
	
	public boolean isActiveTenantMarkedForDestruction() {
		// The default tenant is never reported as marked, because it is only current when the
		// stack is empty.
		return !tenants.isEmpty() && tenants.peek().isMarkedForDestruction();
	}

	@Override
	public <T> T getAttribute(final String name, final Class<T> type) {
		return type.cast(attributes.get(name));
	}

	@Override
	public <T> void setAttribute(final String name, final T attribute) {
		attributes.put(name, attribute);
	}
	
	private static class DefaultActiveTenant extends ActiveTenant {
		
		public DefaultActiveTenant(String tenantId) {
			super(tenantId);
		}
		
		@Override
		public void setMarkedForDestruction(boolean markedForDestruction) {
			// Ignores the argument and forces false, so the shared default tenant cannot be
			// flagged for destruction.
			super.setMarkedForDestruction(false);
		}
	}
}
