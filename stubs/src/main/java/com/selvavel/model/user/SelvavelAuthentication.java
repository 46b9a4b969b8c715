// Stand-in for the platform model (com.selvavel.model / com.selvavel.exception), which is not in this
// repository: only the members this library calls, see the README.
package com.selvavel.model.user;

import com.selvavel.model.application.Application;
import com.selvavel.model.tenant.Tenant;

import lombok.Value;

@Value
public class SelvavelAuthentication {
    Tenant tenant;
    Application application;
    CurrentUser currentUser;
    SelvavelAuthentication supportUser;
    SelvavelAuthenticationDetails details;

    @Value
    public static class SelvavelAuthenticationDetails {
        String systemOfUnits;
        String requestId;
    }
}
