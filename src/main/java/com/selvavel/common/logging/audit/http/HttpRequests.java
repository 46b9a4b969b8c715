/*
 * Static helpers that read the request URI and a servlet attribute from Logbook request wrappers.
 */
package com.selvavel.common.logging.audit.http;

import java.util.Optional;

import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.lang3.StringUtils;
import org.zalando.logbook.ForwardingHttpRequest;
import org.zalando.logbook.HttpRequest;

final class HttpRequests {

  public static String getHttpURI(HttpRequest request) {
    final StringBuilder httpURI = new StringBuilder();
    httpURI.append(request.getPath());
    // A blank query is omitted. Path "/a" with query "x=1" gives "/a?x=1", and with query "" gives
    // "/a".
    if (StringUtils.isNotBlank(request.getQuery())) {
      httpURI.append('?').append(request.getQuery());
    }
    return httpURI.toString();
  }

  public static Optional<Object> getAttribute(HttpRequest request, String attrName) {
    // Unwraps any chain of forwarding wrappers. Only an underlying HttpServletRequestWrapper
    // exposes attributes; any other request type yields empty.
    while (request instanceof ForwardingHttpRequest) {
      request = ((ForwardingHttpRequest) request).delegate();
    }
    if (request instanceof HttpServletRequestWrapper) {
      return Optional.ofNullable(((HttpServletRequestWrapper) request).getAttribute(attrName));
    }
    return Optional.empty();
  }

  private HttpRequests() {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }
}
