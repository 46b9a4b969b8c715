// Stand-in for the platform model (com.selvavel.model / com.selvavel.exception), which is not in this
// repository: only the members this library calls, see the README.
package com.selvavel.model.user;

public class CurrentUser {

    private final User user;

    public CurrentUser(User user) {
        this.user = user;
    }

    public String getUsername() {
        return user == null ? null : user.getUsername();
    }
}
