/*
 * Tests SelvavelContextBuilder. The aSelvavelContext factories take a tenant id, a GId, a tenant
 * with application and user, an authentication, or an existing context, and the fluent with*
 * setters adjust the result. build and buildValid differ in that buildValid requires a tenant,
 * taken from the builder or else from a parent context. Route parsing and appending are also
 * checked.
 */
package com.selvavel.common.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvavel.common.context.SelvavelContextAttribute.Route;
import com.selvavel.model.application.Application;
import com.selvavel.model.cep.ProcessingMode;
import com.selvavel.model.idtype.GId;
import com.selvavel.model.tenant.Tenant;
import com.selvavel.model.user.CurrentUser;
import com.selvavel.model.user.SelvavelAuthentication;
import com.selvavel.model.user.SelvavelAuthentication.SelvavelAuthenticationDetails;
import com.selvavel.model.user.User;

import org.junit.jupiter.api.Test;

class SelvavelContextBuilderTest {

    @Test
    void buildsFromTheDifferentSources() {
        assertEquals("t1", SelvavelContextBuilder.aSelvavelContext("t1").build().getTenantId());
        // A String tenant id and a GId wrapping the same text give the same tenant id.
        assertEquals("t2", SelvavelContextBuilder.aSelvavelContext(new GId("t2")).build().getTenantId());
        SelvavelContext fromTenant = SelvavelContextBuilder.aSelvavelContext(Tenant.tenant().tenantId("t3").domainName("d").build(), new Application("app"), new CurrentUser(User.of("u", null, true))).build();
        assertEquals("t3", fromTenant.getTenantId());
        assertEquals("app", fromTenant.getApplicationName());
        assertEquals("u", fromTenant.getUsername());
        assertEquals("bob", SelvavelContextBuilder.aSelvavelContext().withUser("bob").build().getUsername());
        // Even when the other two arguments are null, the processing mode attribute is expected to
        // default to ProcessingMode.DEFAULT.
        SelvavelContext withMode = SelvavelContextBuilder.aSelvavelContext("t4", null, null).build();
        assertEquals(ProcessingMode.DEFAULT, withMode.get(SelvavelContextAttribute.PROCESSING_MODE_ATTR));

        // Copying a context and then changing its tenant keeps the other values, such as the
        // application name. The source context is left unchanged, as the assertion on fromTenant
        // below shows.
        SelvavelContext copy = SelvavelContextBuilder.aSelvavelContext(fromTenant).withTenant("t5").build();
        assertEquals("t5", copy.getTenantId());
        assertEquals("app", copy.getApplicationName());
        assertEquals("t3", fromTenant.getTenantId());
    }

    @Test
    void buildsFromAuthenticationWithSupportUserAndDetails() {
        // The support authentication has its own tenant "mgmt", and the support-user attribute
        // keeps both that tenant and the helper's username.
        SelvavelAuthentication support = new SelvavelAuthentication(Tenant.tenant().tenantId("mgmt").build(), null, new CurrentUser(User.of("helper", null, true)), null, null);
        SelvavelAuthentication authentication = new SelvavelAuthentication(Tenant.tenant().tenantId("t1").build(), new Application("app"),
                new CurrentUser(User.of("bob", null, true)), support, new SelvavelAuthenticationDetails("", "r7"));
        SelvavelContext context = SelvavelContextBuilder.aSelvavelContext(authentication).build();
        assertEquals("t1", context.getTenantId());
        assertEquals("bob", context.getUsername());
        assertEquals("helper", context.get(SelvavelContextAttribute.SUPPORT_USER_ATTR).getUsername());
        assertEquals("mgmt", context.get(SelvavelContextAttribute.SUPPORT_USER_ATTR).getTenantId());
        assertNull(context.get(SelvavelContextAttribute.SYSTEM_OF_UNITS));
        assertEquals("r7", context.get(SelvavelContextAttribute.REQUEST_ID_ATTR));
    }

    @Test
    void buildValidRequiresATenantInBuilderOrParent() {
        // With no tenant in the builder and no parent, buildValid throws IllegalStateException
        // instead of producing a context.
        assertThrows(IllegalStateException.class, () -> SelvavelContextBuilder.aSelvavelContext().withUser("bob").buildValid());
        SelvavelContext parent = SelvavelContextBuilder.aSelvavelContext("t1").withUser("alice").build();
        // The child takes the tenant "t1" from the parent but keeps its own user "bob" instead of
        // the parent's "alice".
        SelvavelContext child = SelvavelContextBuilder.aSelvavelContext().withUser("bob").buildValid(parent);
        assertEquals("t1", child.getTenantId());
        assertEquals("bob", child.getUsername());
        // asMap exposes the tenant as a Tenant object under the key "tenant", not as a plain id
        // string.
        assertEquals("t1", ((Tenant) child.asMap().get("tenant")).getTenantId());
    }

    @Test
    void routeParsingAndAppending() {
        // Each entry is trimmed and blank entries are dropped, so " a, ,b " becomes "a,b".
        Route route = Route.create(" a, ,b ");
        assertEquals("a,b", route.toRepresentation());
        assertTrue(route.contains("b"));
        // append returns a new Route, trims the value, and adds nothing for a blank one. The
        // original route stays "a,b".
        Route appended = route.append(" c ").append("");
        assertEquals("a,b,c", appended.toRepresentation());
        assertEquals("a,b", route.toRepresentation());
        assertTrue(Route.create(null).isEmpty());
        assertFalse(appended.isEmpty());
    }
}
