// Stand-in for the platform model (com.selvavel.model / com.selvavel.exception), which is not in this
// repository: only the members this library calls, see the README.
package com.selvavel.model.user;

import lombok.Value;

@Value(staticConstructor = "of")
public class User {
    String username;
    String password;
    boolean enabled;
}
