/*
 * Wraps a Callable that returns the thread's context class loader in a Spring AOP proxy advised by
 * the interceptor. It checks that the bean class loader is the context loader while the call runs,
 * and that the previous loader is back afterwards.
 */
package com.selvavel.common.spring.aop;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;
import org.springframework.aop.framework.ProxyFactory;

class BeanClassLoaderToContextMethodInterceptorTest {

    @Test
    void beanClassLoaderIsTheContextClassLoaderDuringTheCall() throws Exception {
        // An empty URLClassLoader serves only as a distinct identity that no thread uses by
        // default.
        ClassLoader beanClassLoader = new URLClassLoader(new URL[0]);
        BeanClassLoaderToContextMethodInterceptor interceptor = new BeanClassLoaderToContextMethodInterceptor();
        interceptor.setBeanClassLoader(beanClassLoader);
        ProxyFactory factory = new ProxyFactory((Callable<ClassLoader>) () -> Thread.currentThread().getContextClassLoader());
        // The target is a lambda, so the interface is added explicitly to get a proxy that can be
        // cast to Callable.
        factory.addInterface(Callable.class);
        factory.addAdvice(interceptor);
        @SuppressWarnings("unchecked")
        Callable<ClassLoader> proxy = (Callable<ClassLoader>) factory.getProxy();

        ClassLoader before = Thread.currentThread().getContextClassLoader();
        assertSame(beanClassLoader, proxy.call());
        // The loader from before the call must be restored, not left as the bean loader.
        assertSame(before, Thread.currentThread().getContextClassLoader());
    }
}
