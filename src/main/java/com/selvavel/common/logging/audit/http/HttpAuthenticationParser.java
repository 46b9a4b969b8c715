/*
 * Extracts tenant and username for audit entries from a request's credentials. getParser picks a
 * subclass from the Authorization header or, failing that, an "authorization" cookie. Basic
 * credentials are Base64-decoded. Bearer tokens and cookie values are decoded as JWTs and read for
 * the "ten" and "sub" claims. Every failure path yields empty strings rather than an exception
 * from the getters.
 */
package com.selvavel.common.logging.audit.http;

import com.selvavel.common.security.JwtReader;
import com.selvavel.model.authentication.SelvavelBasicCredentials;

import java.net.HttpCookie;
import java.util.Arrays;
import java.util.Base64;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.jwt.Jwt;
import org.springframework.security.jwt.JwtHelper;
import org.zalando.logbook.HttpRequest;

public abstract class HttpAuthenticationParser {

  private static final String AUTH_BASIC_PREFIX = "Basic ";

  private static final String AUTH_BEARER_PREFIX = "Bearer ";

  private static final String OAUTH_COOKIE_NAME = "authorization";

  abstract String getTenantId();

  abstract String getUsername();

  /**
   * The Authorization header takes precedence. If it exists but is neither Basic nor Bearer, the
   * result is NoAuthHeaderParser, and cookies are not consulted.
   */
  public static HttpAuthenticationParser getParser(HttpRequest request) {
    if (request.getHeaders().containsKey("Authorization")) {
      final String authHeader = request.getHeaders().getFirst("Authorization");
      if (authHeader.startsWith(AUTH_BASIC_PREFIX)) {
        return new BasicAuthHeaderParser(authHeader);
      } else if (authHeader.startsWith(AUTH_BEARER_PREFIX)) {
        return new OAuthHeaderParser(StringUtils.substringAfter(authHeader, AUTH_BEARER_PREFIX));
      }
    } else if (request.getHeaders().containsKey("Cookie")) { //OAuth based in contrast to Basic tries to put authorization token in cookie
      // The Cookie header is split on ';' and each piece is parsed. The first cookie named exactly
      // "authorization" supplies the token. If none matches, no credentials are reported.
      return Arrays.stream(request.getHeaders().getFirst("Cookie").split(";"))
        .flatMap(HttpAuthenticationParser::parseCookie)
        .filter(cookie -> OAUTH_COOKIE_NAME.equals(cookie.getName()))
        .findFirst()
        .<HttpAuthenticationParser>map(cookie -> new OAuthHeaderParser(cookie.getValue()))
        .orElse(new NoAuthHeaderParser());
    }
    return new NoAuthHeaderParser();
  }

  // A cookie that HttpCookie can't read, such as one with an empty name, is skipped.
  private static Stream<HttpCookie> parseCookie(String cookie) {
    try {
      return HttpCookie.parse(cookie).stream();
    } catch (IllegalArgumentException ex) {
      return Stream.empty();
    }
  }

  /**
   * Fallback used when no recognizable credentials are present.
   */
  private static class NoAuthHeaderParser extends HttpAuthenticationParser {

    @Override
    public String getTenantId() {
      return "";
    }

    @Override
    public String getUsername() {
      return "";
    }

  }

  private static class BasicAuthHeaderParser extends HttpAuthenticationParser {

    private final SelvavelBasicCredentials credentials;

    public BasicAuthHeaderParser(String authHeader) {
      this.credentials = decodeCredentials(authHeader);
    }

    /**
     * Decodes the text after "Basic " using the platform default charset. An
     * IllegalArgumentException from decoding or parsing yields null, which both getters turn into
     * "".
     */
    private static SelvavelBasicCredentials decodeCredentials(String authHeader) {
      try {
        String loginString = new String(Base64.getDecoder().decode(StringUtils.substringAfter(authHeader, AUTH_BASIC_PREFIX)));
        return SelvavelBasicCredentials.from(loginString);
      } catch (IllegalArgumentException ex) {
        return null;
      }
    }

    @Override
    String getTenantId() {
      return credentials == null ? "" : credentials.getTenantId();
    }

    @Override
    String getUsername() {
      return credentials == null ? "" : credentials.getUsername();
    }

  }

  private static class OAuthHeaderParser extends HttpAuthenticationParser {

    private final String tenantId;

    private final String username;

    /**
     * Both claims are resolved eagerly, so the token is decoded twice. An unreadable token leaves
     * both fields "".
     */
    public OAuthHeaderParser(String token) {
      this.tenantId = getTenantId(token).orElse("");
      this.username = getSubject(token).orElse("");
    }

    private Optional<String> getSubject(String encodedJwt) {
      return authTokenStringToJwt(encodedJwt).flatMap(jwt -> JwtReader.fromTokenClaims("sub", jwt));
    }

    private Optional<String> getTenantId(String encodedJwt) {
      return authTokenStringToJwt(encodedJwt).flatMap(jwt -> JwtReader.fromTokenClaims("ten", jwt));
    }

    private Optional<Jwt> authTokenStringToJwt(String oAuthAccessToken) {
      try {
        // The token is trimmed first because cookie values can carry surrounding spaces. A
        // malformed token that throws IllegalArgumentException yields empty.
        return Optional.ofNullable(JwtHelper.decode(oAuthAccessToken.trim()));
      } catch (IllegalArgumentException ex) {
        return Optional.empty();
      }
    }

    @Override
    public String getTenantId() {
      return tenantId;
    }

    @Override
    public String getUsername() {
      return username;
    }

  }

}
