package com.selvavel.common.spring.scope.aop;

import org.springframework.aop.scope.ScopedProxyFactoryBean;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;

/**
 * Registers the definition of a scoped bean under the target name and exposes one singleton proxy
 * that looks the target up in its scope on each call.
 */
public class SingletonScopedProxyFactoryBean extends ScopedProxyFactoryBean {

    private String targetBeanName;

    private BeanDefinition targetBeanDefinition;

    @Override
    public void setTargetBeanName(String targetBeanName) {
        super.setTargetBeanName(targetBeanName);
        this.targetBeanName = targetBeanName;
    }

    public void setTargetBeanDefinition(BeanDefinition targetBeanDefinition) {
        this.targetBeanDefinition = targetBeanDefinition;
    }

    @Override
    public void setBeanFactory(BeanFactory beanFactory) {
        // the proxy is the bean to inject, not its target
        targetBeanDefinition.setAutowireCandidate(false);
        targetBeanDefinition.setPrimary(false);
        ((BeanDefinitionRegistry) beanFactory).registerBeanDefinition(targetBeanName, targetBeanDefinition);
        super.setBeanFactory(beanFactory);
    }
}
