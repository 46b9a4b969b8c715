package com.selvavel.common.context;

import com.selvavel.common.config.EnablePlatformEnvironment;
import com.selvavel.common.context.impl.SelvavelContextServiceImpl;
import com.selvavel.common.event.OsgiApplicationEventMulticaster;
import com.selvavel.common.spring.scope.tenant.DefaultTenantScopeHandler;
import com.selvavel.common.spring.scope.tenant.DefaultTenantScopeHolder;
import com.selvavel.common.spring.scope.tenant.EnableTenantScope;
import com.selvavel.common.spring.scope.tenant.TenantScope;

import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.core.env.PropertyResolver;

/**
 * Configuration providing the Selvavel context and tenant scopes together with their related services.
 * 
 */
@Configuration
@EnableContextScope
@EnableTenantScope
@EnablePlatformEnvironment
public class ContextAutoConfiguration implements EnvironmentAware {

	
	private PropertyResolver resolver;
 
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setEnvironment(Environment environment) {
		// Called before the @Bean methods run, so resolver is set when tenantScopeHolder reads
		// from it.
		this.resolver = environment;
	}
	

	@Bean
	public DefaultTenantScopeHolder tenantScopeHolder() {
	    // Fails startup with IllegalStateException if contextService.tenantManagementDB is not
	    // defined in any property source.
	    String defaultTenantId = resolver.getRequiredProperty("contextService.tenantManagementDB");
	    return new DefaultTenantScopeHolder(defaultTenantId);
	}
	

	@Bean
	public DefaultTenantScopeHandler tenantScopeHandler() {
	    // Inside a @Configuration class this call returns the singleton holder, so the handler and
	    // the tenant scope share one holder.
	    return new DefaultTenantScopeHandler(tenantScopeHolder());
	}
	
	@Bean
	public TenantScope tenantScope() {
	    return new TenantScope(tenantScopeHolder());
	}
	
	
	/**
	 * Creates the default implementation for the {@link SelvavelContextService} to be associated with different scopes.
	 * @return the service to bind to this scope.
	 */
	@Bean
	public SelvavelContextService contextService(){
		return new SelvavelContextServiceImpl(tenantScopeHandler());
	}
	
	
	
	/**
	 * Defines the scope bean implementation.
	 * @return the scope bean definition
	 */
	@Bean
	public SelvavelContextScope contextScope(){
		return new SelvavelContextScope(contextService());
	}
	
	
	
	
	@Bean
	public OsgiApplicationEventMulticaster eventMulticaster() { 
		return new OsgiApplicationEventMulticaster();
	}
	
}
