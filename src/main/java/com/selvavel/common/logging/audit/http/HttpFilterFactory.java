/*
 * Spring factory bean that builds the audit servlet Filter. When the bean is created, it looks up
 * AuditLoggerConfiguration and AuditLogger from the bean factory. It wraps a LogbookFilter whose
 * only sink is an HttpAuditLoggerSink tagged as the REST component. That filter goes into an
 * HttpFilter together with the configuration.
 */
package com.selvavel.common.logging.audit.http;

import com.selvavel.common.logging.audit.core.AuditLogger;
import com.selvavel.common.logging.audit.core.AuditLoggerConfiguration;
import com.selvavel.common.logging.audit.core.AuditLoggerMetadata;
import com.google.common.collect.ImmutableList;

import javax.servlet.Filter;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AbstractFactoryBean;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.zalando.logbook.HeaderFilter;
import org.zalando.logbook.Logbook;
import org.zalando.logbook.WithoutBodyStrategy;
import org.zalando.logbook.servlet.LogbookFilter;

public class HttpFilterFactory extends AbstractFactoryBean<Filter> implements FactoryBean<Filter> {

  private final AutowireCapableBeanFactory beanFactory;

  @Autowired
  public HttpFilterFactory(AutowireCapableBeanFactory beanFactory) {
    this.beanFactory = beanFactory;
  }

  @Override
  protected Filter createInstance() throws Exception {
    return new HttpFilter(
      beanFactory.getBean(AuditLoggerConfiguration.class),
      new LogbookFilter(
       Logbook.builder()
         .strategy(new WithoutBodyStrategy())
         .headerFilters(ImmutableList.of((HeaderFilter) headers -> headers))
         .sink(
          new HttpAuditLoggerSink(
            beanFactory.getBean(AuditLogger.class), AuditLoggerMetadata.AuditLoggerComponent.REST
          )
         )
         .build()
     )
   );
  }

  @Override
  public Class<?> getObjectType() {
    // Declares the product type so Spring can match this factory when injecting a Filter.
    return Filter.class;
  }
}
