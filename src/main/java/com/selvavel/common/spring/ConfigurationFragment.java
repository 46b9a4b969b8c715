package com.selvavel.common.spring;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Configuration;

/**
 * Specifies that a class declares fragment of configuration information.
 * <p>
 * The class should be annotated with {@link Configuration} if a single, centralized configuration information is desired. However, if only
 * less cohesive configuration is needed, but still centralized configuration is desired, then {@link Configuration}
 * is not appropriate.
 * @see Configuration
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Configuration
public @interface ConfigurationFragment {

}
