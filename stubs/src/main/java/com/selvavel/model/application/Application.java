// Stand-in for the platform model (com.selvavel.model / com.selvavel.exception), which is not in this
// repository: only the members this library calls, see the README.
package com.selvavel.model.application;

import lombok.Value;

@Value
public class Application {
    String name;
}
