/*
 * Runs the audit servlet filter from the Spring context built by AuditBeans in front of a Jetty
 * servlet on a local port, sends real HTTP requests with the JDK client, and checks the audit
 * events captured from logback. Each test starts capturing the log first, then calls serve with a
 * storage setting, and asserts on the captured events only after serve has stopped the server and
 * closed the context. The first test covers credentials from a Basic header, a Bearer header, a
 * cookie, and a token whose claims don't parse; the second shows that storage "none" passes
 * requests through and logs nothing.
 */
package com.selvavel.common.logging.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.security.jwt.JwtHelper;
import org.springframework.security.jwt.crypto.sign.MacSigner;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;

class HttpAuditFilterTest {

    /**
     * HMAC-signed token whose claims carry the tenant under "ten" and the user under "sub";
     * entries 1 and 2 below expect exactly these values.
     */
    private static final String JWT = JwtHelper.encode("{\"ten\":\"t2\",\"sub\":\"carol\"}", new MacSigner("secret")).getEncoded();

    public static class Endpoint extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            // Only /denied answers 401, so one entry records a failed response; the body echoes
            // the method so a test can see that the request reached the servlet through the
            // filter.
            response.setStatus(request.getRequestURI().equals("/denied") ? 401 : 200);
            response.getWriter().write("body of " + request.getMethod());
        }
    }

    private interface Exchanges {
        void run(HttpClient client, String base) throws Exception;
    }

    /**
     * The audit context is started with the given storage and priority P2, and its Filter bean is
     * mapped to every path for REQUEST dispatches in front of the catch-all servlet. The inner
     * finally stops Jetty before try-with-resources closes the Spring context, so no request can
     * reach a filter whose context is already closed.
     */
    private static void serve(String storage, Exchanges exchanges) throws Exception {
        try (AnnotationConfigApplicationContext spring = AuditBeans.start(Map.of("audit.logging.storage", storage, "audit.logging.priority", "P2"))) {
            Server server = new Server();
            ServerConnector connector = new ServerConnector(server);
            connector.setHost("127.0.0.1");
            // Port 0 lets the OS pick a free port, so parallel runs don't collide.
            connector.setPort(0);
            server.addConnector(connector);
            ServletContextHandler handler = new ServletContextHandler();
            handler.addServlet(new ServletHolder(new Endpoint()), "/*");
            handler.addFilter(new FilterHolder(spring.getBean(Filter.class)), "/*", EnumSet.of(DispatcherType.REQUEST));
            server.setHandler(handler);
            server.start();
            try {
                // The real port is known only after start, so the base URL is built here.
                exchanges.run(HttpClient.newHttpClient(), "http://127.0.0.1:" + connector.getLocalPort());
            } finally {
                server.stop();
            }
        }
    }

    private static HttpResponse<String> send(HttpClient client, HttpRequest.Builder request) throws Exception {
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void everyExchangeBecomesAnAuditEntry() throws Exception {
        List<ILoggingEvent> log = AuditBeans.captureAuditLog();
        // Basic credentials in tenant/user:password form; the entry expects t1 as the tenant and
        // the part between the slash and the colon as the user.
        String basic = "Basic " + Base64.getEncoder().encodeToString("t1/admin:secret".getBytes(StandardCharsets.UTF_8));
        serve("logger", (client, base) -> {
            assertEquals(200, send(client, HttpRequest.newBuilder(URI.create(base + "/inventory?pageSize=5")).header("Authorization", basic)
                    .header("X-Request-ID", "r1").POST(HttpRequest.BodyPublishers.ofString("{}"))).statusCode());
            send(client, HttpRequest.newBuilder(URI.create(base + "/inventory")).header("Authorization", "Bearer " + JWT));
            // The empty-named pair before the authorization cookie must not stop cookie parsing;
            // the entry still takes its tenant and user from the token in that cookie.
            send(client, HttpRequest.newBuilder(URI.create(base + "/denied")).header("Cookie", "theme=dark; =odd; authorization=" + JWT));
            // The token's real header segment is kept, but the claims and signature segments are
            // swapped for other base64url text. The request still succeeds, and its entry has
            // empty tenant and user.
            String claimsNotJson = JWT.substring(0, JWT.indexOf('.')) + ".bm90LWpzb24.c2ln";
            assertEquals("body of GET", send(client, HttpRequest.newBuilder(URI.create(base + "/inventory")).header("Authorization", "Bearer " + claimsNotJson)).body());
        });
        assertEquals(4, log.size());
        // With priority P2 the expected levels are INFO for the POST and the 401 and DEBUG for the
        // successful GETs.
        assertEntry(log.get(0), Level.INFO, "POST", "/inventory?pageSize=5", "200", "t1", "admin");
        // The X-Request-ID header value becomes the audit id.
        assertEquals("r1", log.get(0).getMDCPropertyMap().get("auditId"));
        assertEquals("REST", log.get(0).getMDCPropertyMap().get("auditComponent"));
        assertEntry(log.get(1), Level.DEBUG, "GET", "/inventory", "200", "t2", "carol");
        assertEntry(log.get(2), Level.INFO, "GET", "/denied", "401", "t2", "carol");
        assertEntry(log.get(3), Level.DEBUG, "GET", "/inventory", "200", "", "");
    }

    /**
     * The five MDC values are compared as one list, so a failure shows all of them at once.
     */
    private static void assertEntry(ILoggingEvent event, Level level, String method, String uri, String status, String tenant, String user) {
        Map<String, String> mdc = event.getMDCPropertyMap();
        assertEquals(level, event.getLevel());
        assertEquals(List.of(method, uri, status, tenant, user),
                List.of(mdc.get("auditMethod"), mdc.get("auditUri"), mdc.get("auditResponseCode"), mdc.get("auditTenant"), mdc.get("auditUser")));
    }

    @Test
    void withoutStorageRequestsPassUntouched() throws Exception {
        List<ILoggingEvent> log = AuditBeans.captureAuditLog();
        serve("none", (client, base) -> {
            HttpResponse<String> response = send(client, HttpRequest.newBuilder(URI.create(base + "/inventory")).DELETE());
            assertEquals(200, response.statusCode());
            assertEquals("body of DELETE", response.body());
        });
        // With storage "none" not even the exchange that did happen leaves an entry.
        assertTrue(log.isEmpty());
    }
}
