/*
 * Turns each completed Logbook request/response pair into one audit entry. A priority is chosen
 * from the method and status. Metadata is assembled from headers, correlation timings, credentials
 * parsed by HttpAuthenticationParser, the path and query from HttpRequests, and a servlet
 * attribute. The entry is then handed to the AuditLogger, which may drop it by priority.
 */
package com.selvavel.common.logging.audit.http;

import com.selvavel.common.logging.audit.core.AuditLogger;
import com.selvavel.common.logging.audit.core.AuditLoggerMetadata;
import com.selvavel.common.logging.audit.core.AuditLoggerPriority;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.time.ZoneId;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import org.joda.time.DateTime;
import org.zalando.logbook.Correlation;
import org.zalando.logbook.HttpRequest;
import org.zalando.logbook.HttpResponse;
import org.zalando.logbook.Precorrelation;
import org.zalando.logbook.Sink;

@AllArgsConstructor(access = AccessLevel.PUBLIC)
public class HttpAuditLoggerSink implements Sink {

  /**
   * Zone used to turn correlation start and end times into epoch milliseconds.
   */
  private final ZoneId timeZone = ZoneId.systemDefault();

  private final AuditLogger auditLogger;

  private final AuditLoggerMetadata.AuditLoggerComponent component;

  @Override
  public void write(Precorrelation precorrelation, HttpRequest request) throws IOException {
    // We could log inbound request here
  }

  @Override
  public void write(Correlation correlation, HttpRequest request, HttpResponse response) throws IOException {
    auditLogger.write(getPriority(request, response), buildMetadata(correlation, request, response));
  }

  private AuditLoggerMetadata buildMetadata(Correlation correlation, HttpRequest request, HttpResponse response) {
    // Parsed once so that tenant and username come from the same credentials.
    final HttpAuthenticationParser authParser = HttpAuthenticationParser.getParser(request);
    return AuditLoggerMetadata.builder()
      .component(component.name())
      .id(getRequestId(request))
      .remote(request.getHeaders().getFirst("X-Real-IP"))
      .start(new DateTime(correlation.getStart().atZone(timeZone).toInstant().toEpochMilli()))
      .end(new DateTime(correlation.getEnd().atZone(timeZone).toInstant().toEpochMilli()))
      .tenantId(authParser.getTenantId())
      .username(authParser.getUsername())
      .method(request.getMethod())
      .uri(HttpRequests.getHttpURI(request))
      .responseCode(String.valueOf(response.getStatus()))
      .authException(String.valueOf(HttpRequests.getAttribute(request, "authException").orElse("")))
      .responseCodeDescription(response.getReasonPhrase())
      .build();
  }

  private String getRequestId(HttpRequest request) {
    return request.getHeaders().getFirst("X-Request-ID");
  }

  /**
   * POST, PUT and DELETE map to P1. A GET answered with 401 or 403 also maps to P1. Everything
   * else, such as a GET with 200 or a PATCH, maps to P2. Under the default active priority P1,
   * those P2 entries are not written.
   */
  private AuditLoggerPriority getPriority(HttpRequest request, HttpResponse response) {
    return (isCreateUpdateOrDeleteRequest(request) ||
      isInvalidGetRequest(request, response)) ? AuditLoggerPriority.P1 : AuditLoggerPriority.P2;
  }

  private boolean isCreateUpdateOrDeleteRequest(HttpRequest request) {
    return ImmutableSet.of("POST", "PUT", "DELETE").contains(request.getMethod());
  }

  private boolean isInvalidGetRequest(HttpRequest request, HttpResponse response) {
    return "GET".equals(request.getMethod()) &&
      ImmutableSet.of(401, 403).contains(response.getStatus());
  }

}
