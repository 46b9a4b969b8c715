/*
 * Marks a method whose runs are guarded by a lock: key names the lock, and a negative timeout
 * selects the default.
 */
package com.selvavel.common.spring.concurrent.scheduler;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface SchedulerLock {

    String key() default "";

    int timeout() default -1;  // in millis

}
