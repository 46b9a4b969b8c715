// Stand-in for the platform model (com.selvavel.model / com.selvavel.exception), which is not in this
// repository: only the members this library calls, see the README.
package com.selvavel.model.authentication;

import org.apache.commons.lang3.StringUtils;

import lombok.Value;

/**
 * Login of the form tenant/user:password, the tenant part being optional.
 */
@Value
public class SelvavelBasicCredentials implements SelvavelCredentials {

    String tenantId;
    String username;
    String password;

    public static SelvavelBasicCredentials from(String login) {
        String user = StringUtils.substringBefore(login, ":");
        String password = StringUtils.substringAfter(login, ":");
        if (user.contains("/")) {
            return new SelvavelBasicCredentials(StringUtils.substringBefore(user, "/"), StringUtils.substringAfter(user, "/"), password);
        }
        return new SelvavelBasicCredentials(null, user, password);
    }

    public String getAuthenticationString() {
        return (tenantId == null ? "" : tenantId + "/") + username + ":" + password;
    }

    @Override
    public <T> T accept(SelvavelCredentialsVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
