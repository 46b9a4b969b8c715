/*
 * Runs each intercepted call with the thread context class loader set to the bean class loader
 * injected by Spring, then restores the previous loader.
 */
package com.selvavel.common.spring.aop;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.beans.factory.BeanClassLoaderAware;

/**
 * Temporarily sets current classloader in as of {@link Thread#getContextClassLoader()} to a value injected form bean classloader.
 */
public class BeanClassLoaderToContextMethodInterceptor implements MethodInterceptor, BeanClassLoaderAware {

    private ClassLoader classLoader;

    public void setBeanClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        // The prior loader is saved first so the finally block restores it even when the call
        // throws, keeping the thread from carrying this loader into later work.
        final ClassLoader previousClassLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(classLoader);

        try {
            return invocation.proceed();
        } finally {
            Thread.currentThread().setContextClassLoader(previousClassLoader);
        }
    }

}
