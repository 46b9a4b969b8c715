// Stand-in for the platform model (com.selvavel.model / com.selvavel.exception), which is not in this
// repository: only the members this library calls, see the README.
package com.selvavel.model.cep.runtime;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

@Data
public class ComplexEvent<T> {
    private String _origin;
    private final Map<String, Object> attrs = new HashMap<>();
}
