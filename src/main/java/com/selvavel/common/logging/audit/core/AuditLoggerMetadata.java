package com.selvavel.common.logging.audit.core;

import java.util.Collections;
import java.util.Map;

import lombok.Builder;
import lombok.Value;
import org.joda.time.DateTime;

/**
 * One audited exchange: who called what, when, and how it ended.
 */
@Value
@Builder
public class AuditLoggerMetadata {

  String component;
  String id;
  String remote;
  DateTime start;
  DateTime end;
  String tenantId;
  String username;
  String method;
  String uri;
  String responseCode;
  String authException;
  String responseCodeDescription;

  /**
   * Extra attributes of the entry, empty unless set.
   */
  @Builder.Default
  Map<String, Object> attrs = Collections.emptyMap();

  public enum AuditLoggerComponent {
    REST
  }
}
