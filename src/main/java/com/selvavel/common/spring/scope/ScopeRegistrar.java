/*
 * Bean post-processor that registers each initialised bean of the configured scope type with the
 * bean factory, under the configured scope name.
 */
package com.selvavel.common.spring.scope;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.beans.factory.config.Scope;

/**
 * Registers a scope bean of the given type under the scope name once the bean is initialised.
 */
public class ScopeRegistrar implements BeanPostProcessor, BeanFactoryAware {

    private final String scopeName;

    private final Class<? extends Scope> scopeType;

    private ConfigurableBeanFactory beanFactory;

    public ScopeRegistrar(String scopeName, Class<? extends Scope> scopeType) {
        this.scopeName = scopeName;
        this.scopeType = scopeType;
    }

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        // The cast throws ClassCastException unless the factory is configurable.
        this.beanFactory = (ConfigurableBeanFactory) beanFactory;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // Every matching bean is registered, and all of them go under the same scope name.
        if (scopeType.isInstance(bean)) {
            beanFactory.registerScope(scopeName, (Scope) bean);
        }
        // The bean is returned unchanged whether or not it was registered.
        return bean;
    }
}
