package com.selvavel.common.config;

import com.selvavel.common.spring.ConfigurationFragment;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.io.Resource;

/**
 * Configuration used to provide the features related to
 * {@link EnablePlatformEnvironment}.
 * 
 */
@ConfigurationFragment
@PropertySources({
      // Each name is NAME_PREFIX plus the index of the same location in CONFIG_LOCATIONS. Keep
      // both lists aligned, because onApplicationEvent looks sources up by that name. Missing
      // files are skipped instead of failing startup.
      @PropertySource(name = PlatformEnvironmentAutoConfiguration.NAME_PREFIX + "0", value = "classpath:META-INF/selvavel/etc/selvavel-core-default.properties", ignoreResourceNotFound = true),
      @PropertySource(name = PlatformEnvironmentAutoConfiguration.NAME_PREFIX + "1", value = "file:${SELVAVEL_CONFIG_DIR:/etc/selvavel}/selvavel-core-default.properties", ignoreResourceNotFound = true),
      @PropertySource(name = PlatformEnvironmentAutoConfiguration.NAME_PREFIX + "2", value = "file:${SELVAVEL_CONFIG_DIR:/etc/selvavel}/selvavel-core.properties", ignoreResourceNotFound = true),
      @PropertySource(name = PlatformEnvironmentAutoConfiguration.NAME_PREFIX + "3", value = "file:${user.home}/.selvavel/selvavel-core.properties", ignoreResourceNotFound = true),
      @PropertySource(name = PlatformEnvironmentAutoConfiguration.NAME_PREFIX + "4", value = "classpath:META-INF/spring/selvavel-core.properties", ignoreResourceNotFound = true)
})
public class PlatformEnvironmentAutoConfiguration implements ApplicationListener<ContextRefreshedEvent> {

   static final String NAME_PREFIX = "selvavelPropertySource";

   // In order of priority ========================================================================================================================================
   static final String CONFIG_LOCATIONS[] = {
         "classpath:META-INF/selvavel/etc/selvavel-core-default.properties",
         "file:${SELVAVEL_CONFIG_DIR:/etc/selvavel}/selvavel-core-default.properties",
         "file:${SELVAVEL_CONFIG_DIR:/etc/selvavel}/selvavel-core.properties",
         "file:${user.home}/.selvavel/selvavel-core.properties",
         "classpath:META-INF/spring/selvavel-core.properties"
   };
   // =============================================================================================================================================================

   @Override
   public void onApplicationEvent(ContextRefreshedEvent event) {
      ApplicationContext applicationContext = event.getApplicationContext();
      ConfigurableEnvironment environment = (ConfigurableEnvironment) event.getApplicationContext().getEnvironment();
      MutablePropertySources propertySources = environment.getPropertySources();
      // Runs on every context refresh. Each file-backed source is swapped for a
      // RefreshableResourcePropertySource, so later reads pick up edited files.
      for (int index = 0; index < CONFIG_LOCATIONS.length; index++) {
         String propertySourceName = propertySourceNameAt(index);
         // Placeholders resolve against the current environment, so SELVAVEL_CONFIG_DIR falls
         // back to /etc/selvavel when unset.
         String location = environment.resolvePlaceholders(CONFIG_LOCATIONS[index]);
         Resource resource = applicationContext.getResource(location);

         // A source already registered by the annotations is replaced in place, so it keeps its
         // position and therefore its priority.
         if (propertySources.contains(propertySourceName)) {
            // Update existing property source
            propertySources.replace(propertySourceName, new RefreshableResourcePropertySource(propertySourceName, resource));
         } else {
            // Add a new property source
            String relativePropertySourceName = propertySourceNameAt(index - 1);
            // A source that was not registered goes just ahead of the one at the previous index,
            // so a higher index still wins over a lower one. The first one has none and goes last.
            if (index == 0) {
               propertySources.addLast(new RefreshableResourcePropertySource(propertySourceName, resource));
            } else {
               propertySources.addBefore(relativePropertySourceName, new RefreshableResourcePropertySource(propertySourceName, resource));
            }
         }
      }
   }

   /**
    * Retrieves the name of properties source for the given indexed configuration.
    * 
    * @param index
    *           the index of the configuration
    * @return the name of properties source of that configuration
    */
   static String propertySourceNameAt(int index) {
      return NAME_PREFIX + index;
   }

   /**
    * Configures the annotation-driven placeholder processor in order to tolerate missing property files.
    * 
    * @return the bean definition for the spring placeholder configurer
    */
   @Bean
   public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() {
      // Static so Spring can create this post-processor before instantiating the configuration
      // class. Missing resources are tolerated and files are read as UTF-8.
      PropertySourcesPlaceholderConfigurer configurer = new PropertySourcesPlaceholderConfigurer();
      configurer.setIgnoreResourceNotFound(true);
      configurer.setFileEncoding("UTF-8");
      configurer.setOrder(100);
      return configurer;
   }
}
