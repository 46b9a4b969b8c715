/*
 * Turns the SchedulerLock annotation on an invoked method into a SchedulerLockConfiguration and
 * fills in a default timeout. The annotation is searched first on the method as invoked, then on
 * the same public method of the target's actual class. An annotation on the implementation is
 * therefore found when the call arrives through an interface method.
 */
package com.selvavel.common.spring.concurrent.scheduler;

import java.lang.reflect.Method;
import java.util.Optional;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.core.annotation.AnnotationUtils;

@AllArgsConstructor
class SchedulerLockConfigurationExtractor {

    private static final Logger log = LoggerFactory.getLogger(SchedulerLockConfigurationExtractor.class);

    private final int defaultTimeout;

    public Optional<SchedulerLockConfiguration> getLockConfiguration(Object target, Method method) {

        Optional<SchedulerLock> annotation = findAnnotation(target, method);

        return annotation.map(this::getLockConfiguration);
    }

    private SchedulerLockConfiguration getLockConfiguration(SchedulerLock annotation) {
        return new SchedulerLockConfiguration(annotation.key(), getTimeout(annotation));
    }

    private int getTimeout(SchedulerLock annotation) {
        int timeout = annotation.timeout();
        // Zero is kept; only negative values, including the annotation's default of -1, take
        // defaultTimeout. For example, timeout -1 with the advisor's default gives 600000.
        return timeout >= 0 ? timeout : defaultTimeout;
    }


    private Optional<SchedulerLock> findAnnotation(Object target, Method method) {
        Optional<SchedulerLock> annotation = findAnnotation(method);
        if (annotation.isPresent()) {
            return annotation;
        }
        // Resolves the class behind an AOP proxy so the implementation's method can be looked up.
        Class<?> targetClass = AopUtils.getTargetClass(target);
        if (targetClass != null) {
            try {
                // getMethod sees only public methods, inherited ones included; when no public
                // match exists, the result is empty.
                Method methodOnTarget = targetClass.getMethod(method.getName(), method.getParameterTypes());
                return findAnnotation(methodOnTarget);
            } catch (NoSuchMethodException e) {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    private Optional<SchedulerLock> findAnnotation(Method method) {
        SchedulerLock annotation = AnnotationUtils.findAnnotation(method, SchedulerLock.class);
        return Optional.ofNullable(annotation);
    }

}
