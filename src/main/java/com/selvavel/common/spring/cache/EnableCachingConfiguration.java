/*
 * Wires Spring's annotation-driven caching by hand: an annotation-based operation source, a cache
 * interceptor built from it and an advisor pairing the two, while the imported registrar adds the
 * auto-proxy creator that applies that advisor to beans. The interceptor takes its cache manager
 * and key generator from the single CachingConfigurer bean, or otherwise from the single
 * CacheManager bean. cacheInterceptor relies on setBeanFactory having run first.
 */
package com.selvavel.common.spring.cache;

import com.selvavel.common.spring.ConfigurationFragment;
import com.selvavel.common.spring.proxy.AutoProxyInterfacesRegistrar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.AnnotationCacheOperationSource;
import org.springframework.cache.annotation.CachingConfigurer;
import org.springframework.cache.interceptor.BeanFactoryCacheOperationSourceAdvisor;
import org.springframework.cache.interceptor.CacheInterceptor;
import org.springframework.cache.interceptor.CacheOperationSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Role;

@ConfigurationFragment
@Role(BeanDefinition.ROLE_INFRASTRUCTURE)
@Import(AutoProxyInterfacesRegistrar.class)
public class EnableCachingConfiguration implements BeanFactoryAware {

    private static final Logger log = LoggerFactory.getLogger(EnableCachingConfiguration.class);

    private ListableBeanFactory beanFactory;

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        // The cast fails if the factory is not listable, and BeanFactoryUtils.beanOfType needs a
        // listable factory.
        this.beanFactory = (ListableBeanFactory) beanFactory;
    }

    @Bean
    @Role(BeanDefinition.ROLE_INFRASTRUCTURE)
    public CacheOperationSource cacheOperationSource() {
        return new AnnotationCacheOperationSource();
    }

    @Bean
    @Role(BeanDefinition.ROLE_INFRASTRUCTURE)
    public CacheInterceptor cacheInterceptor() {
        CacheInterceptor interceptor = new CacheInterceptor();
        interceptor.setCacheOperationSources(cacheOperationSource());
        try {
            // beanOfType demands exactly one match; both none and several throw
            // NoSuchBeanDefinitionException or its NoUniqueBeanDefinitionException subclass, so
            // both cases land in the fallback.
            CachingConfigurer configurer = BeanFactoryUtils.beanOfType(beanFactory, CachingConfigurer.class);
            interceptor.setCacheManager(configurer.cacheManager());
            interceptor.setKeyGenerator(configurer.keyGenerator());
        } catch (NoSuchBeanDefinitionException e) {
            log.info("Enabled caching but no CachingConfigurer found - falling back to unique CacheManager search");
            // Only the cache manager is set here, so the interceptor keeps its default key
            // generator; if no single CacheManager exists, this throws and bean creation fails.
            CacheManager cacheManager = BeanFactoryUtils.beanOfType(beanFactory, CacheManager.class);
            interceptor.setCacheManager(cacheManager);
        }
        // Runs the interceptor's own initialization checks once the operation source and cache
        // manager are set.
        interceptor.afterPropertiesSet();
        return interceptor;
    }

    /**
     * Spring's own caching setup uses this advisor bean name, so this definition stands in for
     * that advisor under the same name.
     */
    @Bean(name = "org.springframework.cache.config.internalCacheAdvisor")
    @Role(BeanDefinition.ROLE_INFRASTRUCTURE)
    public BeanFactoryCacheOperationSourceAdvisor cacheAdvisor() {
        BeanFactoryCacheOperationSourceAdvisor advisor = new BeanFactoryCacheOperationSourceAdvisor();
        advisor.setCacheOperationSource(cacheOperationSource());
        advisor.setAdvice(cacheInterceptor());
        return advisor;
    }

}
