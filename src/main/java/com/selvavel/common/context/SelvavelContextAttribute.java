/*
 * Defines typed keys for a SelvavelContext. Each attribute pairs a string name, under which its
 * value is stored in the context's attribute map, with an optional default. The type parameter
 * lets a context's typed get cast the stored value. The static constants are the shared keys. The
 * nested Route holds an ordered, immutable list of entries, parsed from and written back to a
 * comma-separated string.
 */
package com.selvavel.common.context;

import com.selvavel.common.spring.scope.ScopeContainer;
import com.selvavel.model.application.Application;
import com.selvavel.model.cep.ProcessingMode;
import com.selvavel.model.tenant.Tenant;
import com.selvavel.model.user.CurrentUser;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 
 * List of the attributes provided by a SelvavelContext.
 * 
 *
 */
public class SelvavelContextAttribute<T> {

	
	
	/**
	 * These raw names are the map keys for the values. Being package-visible, they let the builder
	 * test for a tenant by name and let the context scope use the container name as its id.
	 */
	final static String TENANT_ATTR_NAME = "tenant";
	
	final static String APPLICATION_ATTR_NAME = "application";
	
	final static String CURRENT_USER_ATTR_NAME = "user";
	
	final static String SUPPORT_USER_ATTR_NAME = "supportUser";
	
	final static String PROCESSING_MODE_ATTR_NAME = "processingMode";
	
	public static final String CHANNEL_NAME_PREFIX_NAME = "channelNamePrefix";
	
	final static String REQUEST_ORIGIN_NAME = "requestOrigin";
	
	final static String REQUEST_ROUTE_ATTR_NAME = "requestRoute";

	final static String SCOPE_CONTAINER_NAME = "scopeContainer";
	
	final static String CONTENT_STREAMING_NAME = "ContentStreaming";
	
	
	
	/**
	 * Two attributes with the same name address the same map entry whatever their type parameter;
	 * each name below is used by one constant only.
	 */
	public static final SelvavelContextAttribute<Tenant> TENANT_ATTR = new SelvavelContextAttribute<>(TENANT_ATTR_NAME);
	
	public static final SelvavelContextAttribute<Application> APPLICATION_ATTR = new SelvavelContextAttribute<>(APPLICATION_ATTR_NAME);
	
	public static final SelvavelContextAttribute<CurrentUser> CURRENT_USER_ATTR = new SelvavelContextAttribute<>(CURRENT_USER_ATTR_NAME);
	
	/**
	 * The default is applied only when null is passed to SelvavelContextBuilder.withAttr.
	 * Reading a context never substitutes it.
	 */
	public static final SelvavelContextAttribute<ProcessingMode> PROCESSING_MODE_ATTR = new SelvavelContextAttribute<>(PROCESSING_MODE_ATTR_NAME, ProcessingMode.DEFAULT);
	
	public static final SelvavelContextAttribute<String> CHANNEL_NAME_PREFIX = new SelvavelContextAttribute<>(CHANNEL_NAME_PREFIX_NAME);
	
	public static final SelvavelContextAttribute<String> REQUEST_ORIGIN_ATTR = new SelvavelContextAttribute<>(REQUEST_ORIGIN_NAME);
	
	public static final SelvavelContextAttribute<Route> REQUEST_ROUTE_ATTR = new SelvavelContextAttribute<>(REQUEST_ROUTE_ATTR_NAME);

	public static final SelvavelContextAttribute<ScopeContainer> SCOPE_CONTAINER = new SelvavelContextAttribute<>(SCOPE_CONTAINER_NAME);
	
	public static final SelvavelContextAttribute<Boolean> CONTENT_STREAMING = new SelvavelContextAttribute<>(CONTENT_STREAMING_NAME);
	
	/**
	 * Holds a whole context built for the support user, nested inside the outer context.
	 */
	public static final SelvavelContextAttribute<SelvavelContext> SUPPORT_USER_ATTR = new SelvavelContextAttribute<>(SUPPORT_USER_ATTR_NAME);

	/**
	 * These two use literal names with no separate name constant.
	 */
	public static final SelvavelContextAttribute<String> REQUEST_ID_ATTR = new SelvavelContextAttribute<>("requestId");

	public static final SelvavelContextAttribute<String> SYSTEM_OF_UNITS = new SelvavelContextAttribute<>("systemOfUnits");
	

	
	
	private final String name;
	
	/**
	 * Null for every attribute made with the one-argument constructor; among the constants only
	 * PROCESSING_MODE_ATTR has a default.
	 */
	private final T defaultValue;
	
	public SelvavelContextAttribute(String name){
		this.name = name;
		this.defaultValue = null;
	}
	
	
	
	public SelvavelContextAttribute(String name, T defaultValue){
		this.name = name;
		this.defaultValue = defaultValue;
	}

	
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	

	
	/**
	 * @return the defaultValue
	 */
	public T getDefaultValue() {
		return defaultValue;
	}
	

	/**
	 * The entries are copied into an ImmutableList, so a Route never changes after construction
	 * and append returns a new instance.
	 */
	public static class Route implements Serializable {
		
		private final List<String> entries;
		
		public static Route create(String representation) {
			// Null or empty input gives an empty route, whose representation is the empty string.
			if(Strings.isNullOrEmpty(representation)) {
				return new Route(Collections.<String>emptyList());
			}
			
			// For " a, ,b ," the split gives [a, b]: entries are trimmed and blanks dropped, so
			// toRepresentation then returns "a,b".
			Iterable<String> entries = Splitter.on(",").trimResults().omitEmptyStrings().split(representation);
			return new Route(entries);
		}
		
		public String toRepresentation() {
			return Joiner.on(",").join(entries);
		}
		
		private Route(Iterable<String> entries) {
			this.entries = ImmutableList.copyOf(entries);
		}
		
		public boolean contains(String entry) {
			return entries.contains(entry);
		}
		
		/**
		 * Null or empty entries add nothing; any other entry is trimmed and added at the end, even
		 * if it is already present.
		 */
		public Route append(String entry) {
			List<String> newEntries = new ArrayList<>(entries);
			if(!Strings.isNullOrEmpty(entry)) {
				newEntries.add(entry.trim());
			}
			return new Route(newEntries);
		}
		
		public boolean isEmpty() {
			return entries.isEmpty();
		}
		
		@Override
		public String toString() {
			// Gives the list's bracketed form, such as [a, b], not the comma-joined form of
			// toRepresentation.
			return entries.toString();
		}
	}
}
