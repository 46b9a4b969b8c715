/*
 * When imported, registers Spring's standard infrastructure auto-proxy creator, so beans matched
 * by advisors such as the caching advisor are wrapped in proxies.
 */
package com.selvavel.common.spring.proxy;

import org.springframework.aop.config.AopConfigUtils;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.context.annotation.Role;
import org.springframework.core.type.AnnotationMetadata;

@Role(BeanDefinition.ROLE_INFRASTRUCTURE)
public class AutoProxyInterfacesRegistrar implements ImportBeanDefinitionRegistrar
{

    @Override
    public void registerBeanDefinitions(AnnotationMetadata importingClassMetadata, BeanDefinitionRegistry registry) {
        // Adds the creator only if needed, keeping an already registered one of equal or higher
        // priority.
        AopConfigUtils.registerAutoProxyCreatorIfNecessary(registry, AutoProxyInterfacesRegistrar.class.getName());
    }

}
