/*
 * Registers a scope named context, backed by SelvavelContextScope, through a ScopeRegistrar bean.
 */
package com.selvavel.common.context;

import com.selvavel.common.spring.scope.ScopeRegistrar;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ContextScopeAutoConfiguration {

    /**
     * Static, so Spring can create the registrar without first creating this configuration class.
     */
    @Bean
    public static ScopeRegistrar contextScopeRegistrar() {
        return new ScopeRegistrar("context", SelvavelContextScope.class);
    }
}
