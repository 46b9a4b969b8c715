package com.selvavel.common.spring.beans;

import com.selvavel.common.spring.scope.aop.SingletonScopedProxyFactoryBean;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.ProxyConfig;
import org.springframework.aop.scope.ScopedProxyUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.PropertyValue;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.util.ReflectionUtils;

/**
 * Post processor for creating singleton configured scoped proxies for configured scopes.
 * If a bean in a configured scope has the attribute {@link #ATTR_CREATE_SCOPED_PROXY}
 * set to {@code true} or (in case the property is not set) the property {@link #setCreateByDefault(boolean)}
 * is set to {@code true}, a scoped proxy is created for the bean.
 */
public class SingletonScopedProxyBeanDefinitionRegistryPostProcessor extends ProxyConfig implements BeanDefinitionRegistryPostProcessor {


    private static final Logger LOG = LoggerFactory.getLogger(SingletonScopedProxyBeanDefinitionRegistryPostProcessor.class);

    private static final long serialVersionUID = 6132370163123760107L;

    public static final String ATTR_CREATE_SCOPED_PROXY = "createScopedProxy";

    /**
     * With the empty default no scope matches, so nothing is proxied until scopes are set.
     */
    private List<String> scopes = Collections.emptyList();

    /**
     * Default is {@code false}.
     */
    private boolean createByDefault = false;


    /**
     * Set the scopes, that should be processed.
     * @param scopes scopes (default is none)
     */
    public void setScopes(List<String> scopes) {
        if (scopes == null) {
            this.scopes = Collections.emptyList();
        } else {
            this.scopes = scopes;
        }
    }

    /**
     * If set to {@code true}, a singleton scoped proxy is created for each bean
     * in a configured scope by default.
     *
     * @param createByDefault default is {@code false}
     */
    public void setCreateByDefault(boolean createByDefault) {
        this.createByDefault = createByDefault;
    }

    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) throws BeansException {
        // Each replacement keeps the original name and has no scope set. So it is not matched
        // again here unless an empty scope name is configured.
        for (String name: registry.getBeanDefinitionNames()) {
            LOG.trace("Post processing bean {}...", name);

            BeanDefinition definition = registry.getBeanDefinition(name);

            if (shouldCreateScopedProxy(name, definition, registry)) {
                BeanDefinition scopedProxy = createScopedProxy(name, definition, registry);
                registerScopedProxy(name, scopedProxy, registry);
            }
        }
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
        // nothing to do
    }

    /**
     * Check, if a scoped proxy should be created for the bean.
     *
     * @param definition
     * @return {@code true}, if the scope is configured to be proxied and the bean
     *         definition contains the attribute {@link #ATTR_CREATE_SCOPED_PROXY} configured
     *         with {@code true} or (in case the property is not set) {@link #setCreateByDefault(boolean)}
     *         is set to {@code true}.
     */
    protected boolean shouldCreateScopedProxy(String name, BeanDefinition definition, BeanDefinitionRegistry registry) {
        if (! scopes.contains(definition.getScope())) {
            return false;
        }

        boolean create = createByDefault;

        Object createAttr = definition.getAttribute(ATTR_CREATE_SCOPED_PROXY);
        if (createAttr != null) {
            // The attribute may be a Boolean or any object whose toString is "true", ignoring
            // case. Any other value, such as "yes", means false and overrides createByDefault.
            if (createAttr instanceof Boolean) {
                create = (Boolean) createAttr;
            } else {
                create = Boolean.parseBoolean(createAttr.toString());
            }
        }
        return create;
    }

    /**
     * Creates a scoped proxy for the bean.
     *
     * @param name The bean name.
     * @param definition The bean definition.
     * @param registry The registry.
     * @return A bean definition for a scoped proxy definition.
     */
    protected BeanDefinition createScopedProxy(String name, BeanDefinition definition, BeanDefinitionRegistry registry) {

        LOG.debug("Creating scoped proxy for bean '{}' of type '{}'.", name, definition.getBeanClassName());

        GenericBeanDefinition scopedProxy = new GenericBeanDefinition();
        scopedProxy.setBeanClass(SingletonScopedProxyFactoryBean.class);
        MutablePropertyValues propertyValues = new MutablePropertyValues();

        // ScopedProxyUtils derives the target name by prefixing "scopedTarget." to the bean name.
        propertyValues.addPropertyValue("targetBeanName", ScopedProxyUtils.getTargetBeanName(name));
        // The original definition is handed over as a property value because registerScopedProxy
        // removes it from the registry.
        PropertyValue tbdPropertyValue = new PropertyValue("targetBeanDefinition", definition);
        // Marking the value as already converted makes Spring inject the BeanDefinition object as
        // it is, without attempting type conversion.
        tbdPropertyValue.setConvertedValue(definition);
        propertyValues.addPropertyValue(tbdPropertyValue);

        // Copy configured scoped proxy options:
        for (PropertyDescriptor pd: BeanUtils.getPropertyDescriptors(ProxyConfig.class)) {
            // Every ProxyConfig property that has both a getter and a setter is copied from this
            // post processor, which itself extends ProxyConfig. Settings made here therefore reach
            // each SingletonScopedProxyFactoryBean. Read-only properties are skipped.
            Method readMethod = pd.getReadMethod();
            Method writeMethod = pd.getWriteMethod();
            if (readMethod != null && writeMethod != null) {
                propertyValues.addPropertyValue(pd.getName(), ReflectionUtils.invokeMethod(readMethod, this));
            }
        }

        scopedProxy.setPropertyValues(propertyValues);
        return scopedProxy;
    }

    /**
     * Registers the scoped proxy in place of the given bean. The original bean definition is removed from the registry.
     * @param name
     * @param scopedProxy
     * @param registry
     */
    protected void registerScopedProxy(String name, BeanDefinition scopedProxy, BeanDefinitionRegistry registry){
        // Removal comes first because registering under a name already in use either overrides the
        // existing definition or throws when overriding is disallowed.
        registry.removeBeanDefinition(name);
        registry.registerBeanDefinition(name, scopedProxy);
    }

}
