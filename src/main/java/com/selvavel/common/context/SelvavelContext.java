package com.selvavel.common.context;

import java.util.Map;

/**
 * Class providing access to all information regarding a Selvavel context.
 * A context is by default scoped to a particular tenant. Moreover information regarding application and user can be associated to each {@link SelvavelContext}
 * 
 * {@link SelvavelContext} should be created using a {@link SelvavelContextBuilder}. Every context is considered immutable (therefore {@literal read-only}).
 * 
 * The context is backed by the {@link SelvavelContextAttribute}s.
 * 
 *
 */
public interface SelvavelContext {
	
	
	/**
	 * Retrieves the attribute value according to the given name.
	 * @param name the name of the item to retrieve
	 * @return the value linked to that name. If the value is not available a {@code null} is returned.
	 */
	public Object get(String name);
	
	
	/**
	 * Methods to retrieve the value of an attribute belonging to the context
	 * @param attribute the attribute to get value
	 * @return the value associated to that attribute. If the value is not available a {@code null} is returned.
	 */
	public <V> V get(SelvavelContextAttribute<V> attribute);
	
	
	/**
	 * Retrieves a view of the context as a {@link Map} based representation.
	 * 
	 * @return a unmodifiable view of the context data (expressed as a {@link Map}).
	 */
	public Map<String, Object> asMap();
	
	
	/**
	 * Retrieves the tenant id linked to this context
	 * @return the tenant id of this context, null if no tenant is present.
	 */
	public String getTenantId();
	
	
	
	/**
	 * Retrieves the application name associated to this context (if any)
	 * @return the application name in case an application is part of this context, null otherwise.
	 */
	public String getApplicationName();
	
	
	
	/**
	 * Retrieves the username associated to this context (if any)
	 * @return the username associated to this context, null if none is present
	 */
	public String getUsername();
	
}
