/*
 * Supplies the registrar that binds the TenantScope bean to the scope name "tenant".
 */
package com.selvavel.common.spring.scope.tenant;

import com.selvavel.common.spring.scope.ScopeRegistrar;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TenantScopeAutoConfiguration {

    /**
     * Static, so Spring can build this post-processor without first creating the configuration
     * class.
     */
    @Bean
    public static ScopeRegistrar tenantScopeRegistrar() {
        return new ScopeRegistrar("tenant", TenantScope.class);
    }
}
