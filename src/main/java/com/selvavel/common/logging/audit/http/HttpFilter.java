/*
 * A servlet filter that decides on each request whether the Logbook filter handles the exchange,
 * by asking the audit configuration every time.
 */
package com.selvavel.common.logging.audit.http;

import com.selvavel.common.logging.audit.core.AuditLoggerConfiguration;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import lombok.AllArgsConstructor;
import org.zalando.logbook.servlet.LogbookFilter;

/**
 * Sends each request through Logbook while audit storage is enabled, straight down the chain
 * otherwise.
 */
@AllArgsConstructor
public class HttpFilter implements Filter {

  private final AuditLoggerConfiguration configuration;

  private final LogbookFilter logbookFilter;

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    // The flag is read per call rather than once at construction.
    if (configuration.isStorageEnabled()) {
      // Logbook receives the chain and is the one to continue it; the chain is not called again
      // here.
      logbookFilter.doFilter(request, response, chain);
    } else {
      chain.doFilter(request, response);
    }
  }

}
