package com.selvavel.common.context;

import static com.selvavel.common.context.SelvavelContextAttribute.APPLICATION_ATTR;
import static com.selvavel.common.context.SelvavelContextAttribute.CURRENT_USER_ATTR;
import static com.selvavel.common.context.SelvavelContextAttribute.PROCESSING_MODE_ATTR;
import static com.selvavel.common.context.SelvavelContextAttribute.SUPPORT_USER_ATTR;
import static com.selvavel.common.context.SelvavelContextAttribute.TENANT_ATTR;
import static com.selvavel.common.context.SelvavelContextAttribute.TENANT_ATTR_NAME;

import com.selvavel.model.application.Application;
import com.selvavel.model.cep.ProcessingMode;
import com.selvavel.model.idtype.GId;
import com.selvavel.model.tenant.Tenant;
import com.selvavel.model.user.SelvavelAuthentication;
import com.selvavel.model.user.CurrentUser;
import com.selvavel.model.user.User;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

/**
 * Thread-Safe builder of {@link SelvavelContext} instances.
 * 
 * The Selvavel context is a list of attributes needed to execute a method.
 * The context can be initialized calling all possible methods (all optional) or by default provided
 * static methods (one for each different combination).
 * 
 * 
 * <pre>
 * 	Example:
 * 
 * 	{@code 
 * 		SelvavelContext ctx = aSelvavelContext().withTenant("...").build();
 * 
 * 		SelvavelContext ctx = aSelvavelContext(tenant, application, user).build();
 *  }
 * </pre>
 * 
 * 
 *
 */
public class SelvavelContextBuilder {

	
	/**
	 * Concurrent map so the builder can be shared across threads. It rejects null keys and values,
	 * which is why putAttr drops null values.
	 */
	private final Map<String, Object> attrs = new ConcurrentHashMap<>();


	/**
	 * Creates a new instance of this builder
	 * @return the newly created builder
	 */
	public static SelvavelContextBuilder aSelvavelContext(){
		return new SelvavelContextBuilder();
	}

	/**
	 * Creates and initialize a new context according to tenant id
	 * @param tenantId the tenant id to load in context. If {@code null} it is ignored.
	 * @return the newly created builder
	 */
	public static SelvavelContextBuilder aSelvavelContext(GId tenantId){
		return aSelvavelContext().withTenant(tenantId);
	}

	/**
	 * Creates and initialize a new context according to tenant id
	 * @param tenantId the tenant id to load in context. If {@code null} it is ignored.
	 * @return the newly created builder
	 */
	public static SelvavelContextBuilder aSelvavelContext(String tenantId){
		return aSelvavelContext().withTenant(tenantId);
	}

	/**
	 * Creates and initialize a new context according to tenant
	 * @param tenant the tenant info to load in context. If {@code null} it is ignored.
	 * @return the newly created builder
	 */	
	public static SelvavelContextBuilder aSelvavelContext(Tenant tenant){
		return aSelvavelContext().withTenant(tenant);
	}


	/**
	 * Creates and initialize a new context according to tenant and user informations
	 * @param tenant the tenant id to load in context. If {@code null} it is ignored.
	 * @param user the user info to load in context. If {@code null} it is ignored.
	 * @param processingMode the processing mode information to be used in this context
	 * @return the newly created builder
	 */	
	public static SelvavelContextBuilder aSelvavelContext(String tenant, CurrentUser user, ProcessingMode processingMode){
		return aSelvavelContext().withTenant(tenant).withUser(user).withMode(processingMode);
	}

	/**
	 * Creates and initialize a new context according to tenant, application and user informations
	 * @param tenant the tenant info to load in context. If {@code null} it is ignored.
	 * @param application the application info to load in context. If {@code null} it is ignored.
	 * @param user the user info to load in context. If {@code null} it is ignored.
	 * @return the newly created builder
	 */	
	public static SelvavelContextBuilder aSelvavelContext(Tenant tenant, Application application, CurrentUser user){
		return aSelvavelContext().withTenant(tenant).withApplication(application).withUser(user);
	}

	
	/**
	 * Creates and initialize a new context according to SelvavelAuthentication information
	 * @param authentication the SelvavelAuthentication information to load in context. Can never be {@code null}
	 * @return the newly created builder
	 */
	public static SelvavelContextBuilder aSelvavelContext(@Nonnull SelvavelAuthentication authentication){
		// Tenant, application and user come from the authentication, and null parts are skipped. A
		// support user is built into its own context, recursing for its own support user, and
		// stored under SUPPORT_USER_ATTR.
		SelvavelContextBuilder result = aSelvavelContext(authentication.getTenant(), authentication.getApplication(), authentication.getCurrentUser());
		final SelvavelAuthentication supportUser = authentication.getSupportUser();
		if(supportUser != null) {
			result = result.withSupportUser(aSelvavelContext(supportUser).build());
		}

		SelvavelAuthentication.SelvavelAuthenticationDetails details = authentication.getDetails();
		if (details != null) {
			if (StringUtils.isNotEmpty(details.getSystemOfUnits())) {
				// withAttr changes this builder, so its return value can be ignored. Empty strings
				// are not stored.
				result.withAttr(SelvavelContextAttribute.SYSTEM_OF_UNITS, details.getSystemOfUnits());
			}
			if (StringUtils.isNotEmpty(details.getRequestId())) {
				result.withAttr(SelvavelContextAttribute.REQUEST_ID_ATTR, details.getRequestId());
			}
		}

		return result;
	}

	/**
	 * Clones the context and creates a new builder.
	 * 
	 * @param origin the context to clone
	 * @return the new builder initialized with the data from the origin context.
	 */
	public static SelvavelContextBuilder aSelvavelContext(SelvavelContext origin) {
		// asMap flattens the origin together with all its parents, so the new builder holds a copy
		// with no link to the origin context.
		return aSelvavelContext().withAttrs(origin.asMap());
	}


	/**
	 * Sets the tenant for the context. if tenant is null is simply ignored.
	 *
	 * @param tenantId the tenant id to load into context. Can be {@code null}
	 */
	public SelvavelContextBuilder withTenant(String tenantId){
		if(tenantId!=null){
			// Builds a Tenant holding only the id. Any tenant set earlier is replaced.
			withAttr(TENANT_ATTR, Tenant.tenant().tenantId(tenantId).build());
		}
		return this;
	}

	/**
	 * Sets the tenant for the context. if tenant is null is simply ignored.
	 *
	 * @param tenantId the tenant id to load into context. Can be {@code null}
	 */
	public SelvavelContextBuilder withTenant(GId tenantId){
		if(tenantId!=null){
			withTenant(tenantId.getValue());
		}
		return this;
	}
	
	/**
	 * For convenience the tenant to be used can be specified using two parameters.
	 * Tenant is built by using both id and domain informations.
	 * @param tenantId the tenant id to be loaded into context. Can be {@code null}
	 * @param domain the domain to be loaded into context. It's used when {@code tenantId} is specified.
	 */
	public SelvavelContextBuilder withTenantIdAndDomain(String tenantId, String domain){
		if(tenantId!=null){
			// domain may be null. It is only stored when tenantId is present.
			withAttr(TENANT_ATTR, Tenant.tenant().tenantId(tenantId).domainName(domain).build());
		}
		return this;
	}


	/**
	 * Sets the tenant info to be used in context
	 * @param tenant the tenant info to be used in context. Can be {@code null}
	 */
	public SelvavelContextBuilder withTenant(Tenant tenant){
		return withAttr(TENANT_ATTR, tenant);
	}

	/**
	 * Sets the application info to be used into context
	 * @param application the application info to be used into context. Can be {@code null}
	 */
	public SelvavelContextBuilder withApplication(Application application){
		return withAttr(APPLICATION_ATTR, application);
	}

	
	/**
	 * Sets the user info to be used into context
	 * @param user the user info to be used into context. Can be {@code null}
	 */
	public SelvavelContextBuilder withUser(CurrentUser user){
		return this.withAttr(CURRENT_USER_ATTR, user);
	}
	
	
	
	public SelvavelContextBuilder withSupportUser(SelvavelContext user) {
		return withAttr(SUPPORT_USER_ATTR, user);
	}
	
	
	/**
	 * Sets the selvavel user to be used in context. The user used here is only valid for authentication information.
	 * 
	 * @param user the user info to be used into context. It can be a {@code null} object.
	 */
	public SelvavelContextBuilder withUser(User user){
		return withUser(new CurrentUser(user));
	}
	

	/**
	 * Sets the user to be used in context. The user used here is only valid for authentication information.
	 * 
	 * @param username the name of the user to be used into context.
	 */
	public SelvavelContextBuilder withUser(String username){
		return withUser(User.of(username, null, true));
	}

	/**
	 * Specifies the processing mode to be used in context.
	 * @param processingMode the mode to be associated to this context. If {@code null} the default mode is used.
	 * @return the builder instance to go on with the building method.
	 */
	public SelvavelContextBuilder withMode(ProcessingMode processingMode){
		// A null mode stores ProcessingMode.DEFAULT, overwriting any mode set earlier.
		return this.withAttr(PROCESSING_MODE_ATTR, processingMode);
	}
	
	
	/**
	 * Specifies the request origin information to the context.
	 * @param origin the request origin to be associated to this context. Can be {@code null}
	 * @return the builder instance to go on with the building method.
	 */
	public SelvavelContextBuilder withRequestOrigin(String origin){
		return this.withAttr(SelvavelContextAttribute.REQUEST_ORIGIN_ATTR, origin);
	}

	/**
	 * Attach the provided attributes to the context.
	 * 
	 * @param attrs the attributes to attach. If an entry contains a {@code null} value it will be ignored.
	 */
	public SelvavelContextBuilder withAttrs(Map<String, Object> attrs){
		
		// Null values are skipped, so they never remove an entry already present. A null key makes
		// the map throw NullPointerException.
		for(Entry<String, Object> entry : attrs.entrySet()){
			this.putAttr(entry.getKey(), entry.getValue());
		}
		
		return this;
	}

	/**
	 * Simple wrapper for {@link #withAttr(String, Object)} method, it substitutes the key
	 * with the name of the {@link SelvavelContextAttribute}.
	 * 
	 * @param key the attribute to set
	 * @param value the value to associate to such attribute. If {@code null} the default value will be loaded into context.
	 */
	public <T> SelvavelContextBuilder withAttr(SelvavelContextAttribute<T> key, T value){
		// Null falls back to the attribute default. When that is also null the call changes
		// nothing and a value set earlier is kept.
		return withAttr(key.getName(), value == null ? key.getDefaultValue() : value);
	}

	/**
	 * Adds the data into the context as attribute with the specified key.
	 * 
	 * @param key the name of the attribute
	 * @param value the data to bind with the context. If {@code null} the data will not be bound into the context and simply ignored.
	 */
	public SelvavelContextBuilder withAttr(String key, Object value){
		this.putAttr(key, value);
		return this;
	}

	private void putAttr(String key, Object value){
		// Null means leave unchanged. No method of this builder removes an attribute.
		if(value!=null){
			this.attrs.put(key, value);
		}
	}

	//----- Different build methods ------
	
	/**
	 * Checks the data present into builder and uses a null implementation of the {@link SelvavelContext} class as parent.
	 * 
	 * @return the context instance that was built with this builder.
	 * @throws IllegalStateException if a builder does not contain at least the tenant information.
	 */
	public SelvavelContext buildValid(){
		return buildValid(new NullSelvavelContext());
	}
	
	/**
	 * Checks the data present into builder and in the given parent context.
	 * @param parent the parent context used for this builder. cannot be {@code null}
	 * @return the context instance that was built with this builder.
	 * @throws IllegalStateException if neither the builder nor the parent contain the tenant information.
	 */
	public SelvavelContext buildValid(SelvavelContext parent) {
		Assert.notNull(parent, "Parent context cannot be null!");
		// Only checks that a tenant entry exists, not that it holds an id. The parent is consulted
		// by attribute name.
		Assert.state(attrs.containsKey(TENANT_ATTR_NAME) || parent.get(TENANT_ATTR_NAME) != null, "A tenant is required in context!");
		
		return build(parent);
	}
	
	
	
	/**
	 * Creates the context instance according data present into builder.
	 * Attributes not present into builder are resolved against an instance of the NullSelvavelContext.
	 * @return the context built with this builder.
	 */
	public SelvavelContext build(){
		return build(new NullSelvavelContext());
	}
	
	
	/**
	 * Creates the context instance according data present into builder.
	 * Attributes not present into builder are resolved against the given parent context.
	 * 
	 * @param parent the parent context to fall back to
	 * @return the context built with this builder.
	 */
	public SelvavelContext build(SelvavelContext parent){
		// The context copies the attributes, so later calls on this builder do not change contexts
		// already built and the builder can be reused.
		return new SimpleSelvavelContext(parent, attrs);
	}
	
	

	/**
	 * Thread safe immutable implementation of the {@link SelvavelContext} interface.
	 * 
	 * Data are disclosed via the {@link #asMap()} method which builds the map on the fly.
	 * 
	 *
	 */
	private static final class SimpleSelvavelContext implements SelvavelContext{

		/**
		 * Lookups try own attributes first and then fall back to the parent, so own values shadow
		 * the parent's.
		 */
		private final SelvavelContext parent;
		
		private final Map<String, Object> attrs = new ConcurrentHashMap<String, Object>();
		
		
		
		private SimpleSelvavelContext(SelvavelContext parent, Map<String,Object> origin){
			this.parent = parent;
			this.attrs.putAll(origin);
		}

		@SuppressWarnings("unchecked")
		@Override
		public <V> V get(SelvavelContextAttribute<V> attribute){
			if(attribute == null){
				throw new IllegalArgumentException("Attribute to get cannot be null!");
			}
			// Attribute defaults are not applied on read. A missing value returns whatever the
			// parent returns, which is null at the root.
			return (V)this.get(attribute.getName());
		}
		
		@Override
		public Object get(String attributeName){
			// Stored values are never null, so containsKey followed by get cannot confuse a stored
			// null with a missing key.
			if(this.attrs.containsKey(attributeName)){
				return attrs.get(attributeName);
			}
			return parent.get(attributeName);
		}
		

		@Override
		public Map<String, Object> asMap(){
			// Parent entries are copied first so own entries override them. The map is rebuilt on
			// every call.
			Map<String, Object> map = new HashMap<String, Object>(parent.asMap());
			map.putAll(attrs);
			return Collections.unmodifiableMap(map);
		}
		
		
		@Override
		public String getTenantId() {
			return get(TENANT_ATTR) == null ? null : get(TENANT_ATTR).getTenantId();
		}
		
		
		@Override
		public String getApplicationName() {
			return get(APPLICATION_ATTR) == null ? null : get(APPLICATION_ATTR).getName();
		}
		
		
		@Override
		public String getUsername(){
			return get(CURRENT_USER_ATTR) == null ? null : get(CURRENT_USER_ATTR).getUsername();
		}
		
		
		
		
		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((attrs == null) ? 0 : attrs.hashCode());
			result = prime * result + ((parent == null) ? 0 : parent.hashCode());
			return result;
		}
		
		

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			// Equality covers the parent too. NullSelvavelContext keeps identity equality and
			// build() creates a new one each time, so two contexts from build() are equal only
			// when they are the same instance.
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			SimpleSelvavelContext other = (SimpleSelvavelContext) obj;
			if (attrs == null) {
				if (other.attrs != null)
					return false;
			} else if (!attrs.equals(other.attrs))
				return false;
			if (parent == null) {
				if (other.parent != null)
					return false;
			} else if (!parent.equals(other.parent))
				return false;
			return true;
		}
		
	}
	


	/**
	 * Implementation for no context present in this execution.
	 * 
	 *
	 */
	private static final class NullSelvavelContext implements SelvavelContext{

		/* (non-Javadoc)
		 * @see com.selvavel.common.context.SelvavelContext#get(java.lang.String)
		 */
		@Override
		public Object get(String attributeName) {
			// Root of every parent chain. Every lookup ends here with null, regardless of
			// attribute defaults.
			return null;
		}
		
		@Override
		public <V> V get(SelvavelContextAttribute<V> attribute){
			return null;
		}

		/* (non-Javadoc)
		 * @see com.selvavel.common.context.SelvavelContext#asMap()
		 */
		@Override
		public Map<String, Object> asMap() {
			return Collections.emptyMap();
		}

		/* (non-Javadoc)
		 * @see com.selvavel.common.context.SelvavelContext#getTenantId()
		 */
		@Override
		public String getTenantId() {
			return null;
		}
		
		
		/* (non-Javadoc)
		 * @see com.selvavel.common.context.SelvavelContext#getApplicationName()
		 */
		@Override
		public String getApplicationName() {
			return null;
		}
		
		
		/* (non-Javadoc)
		 * @see com.selvavel.common.context.SelvavelContext#getUsername()
		 */
		@Override
		public String getUsername(){
			return null;
		}
		
		
	}
}
