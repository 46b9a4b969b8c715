/*
 * Registers SingletonScopedProxyBeanDefinitionRegistryPostProcessor for the "tenant" scope with
 * creation on by default, so the tenant-scoped bean "named" is served through one singleton proxy.
 * Calls through that proxy inside different tenant contexts reach the target created for each
 * tenant.
 */
package com.selvavel.common.spring.beans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.selvavel.common.context.ContextAutoConfiguration;
import com.selvavel.common.context.SelvavelContextService;
import com.selvavel.common.spring.scope.tenant.DefaultTenantScopeHolder;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Scope;

class SingletonScopedProxyTest {

    public interface Named {
        String tenant();
    }

    @Configuration
    @Import(ContextAutoConfiguration.class)
    static class Beans {
        @Bean
        public static SingletonScopedProxyBeanDefinitionRegistryPostProcessor scopedProxies() {
            SingletonScopedProxyBeanDefinitionRegistryPostProcessor postProcessor = new SingletonScopedProxyBeanDefinitionRegistryPostProcessor();
            postProcessor.setScopes(List.of("tenant"));
            postProcessor.setCreateByDefault(true);
            return postProcessor;
        }

        @Bean
        @Scope("tenant")
        public Named named(DefaultTenantScopeHolder holder) {
            // The tenant is captured when the target is created, so each tenant's target returns
            // its own id.
            String tenant = holder.getCurrentActiveTenant().getTenantId();
            return () -> tenant;
        }
    }

    @Test
    void scopedBeanBecomesOneSingletonProxy() throws Exception {
        try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(Beans.class)) {
            SelvavelContextService contextService = spring.getBean(SelvavelContextService.class);
            // Fetched by type outside any tenant context, this yields the proxy.
            Named named = spring.getBean(Named.class);
            // Looking the bean up by its name inside a context gives the same proxy, not the
            // tenant's target.
            assertSame(named, contextService.callWithinContext("a", () -> spring.getBean("named")));
            assertEquals("a", contextService.callWithinContext("a", named::tenant));
            // The same proxy answers "b" here, so the target is looked up per call.
            assertEquals("b", contextService.callWithinContext("b", named::tenant));
        }
    }
}
