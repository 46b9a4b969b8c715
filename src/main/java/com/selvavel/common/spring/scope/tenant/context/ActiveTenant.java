/*
 * Holds one tenant's fixed identifier, a changeable flag saying whether it is marked for
 * destruction, and its own map of named attributes.
 */
package com.selvavel.common.spring.scope.tenant.context;

import java.util.HashMap;
import java.util.Map;

public class ActiveTenant {
	
	private final String tenantId;
	private boolean markedForDestruction;
	private final Map<String, Object> attributes;
	
	public ActiveTenant(String tenantId) {
		this.tenantId = tenantId;
		this.markedForDestruction = false;
		this.attributes = new HashMap<String, Object>();
	}
	
	public String getTenantId() {
		return tenantId;
	}
	
	public boolean isMarkedForDestruction() {
		return markedForDestruction;
	}
	
	public void setMarkedForDestruction(boolean markedForDestruction) {
		this.markedForDestruction = markedForDestruction;
	}
	
	public Object getAttribute(String name) {
		return attributes.get(name);
	}
	
	public void setAttribute(String name, Object value) {
		// Setting an existing name replaces its value; getAttribute returns null for a name never
		// set.
		attributes.put(name, value);
	}
}
