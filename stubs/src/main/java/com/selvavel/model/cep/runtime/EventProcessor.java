// Stand-in for the platform model (com.selvavel.model / com.selvavel.exception), which is not in this
// repository: only the members this library calls, see the README.
package com.selvavel.model.cep.runtime;

public interface EventProcessor {

    <T> void process(ComplexEvent<T> event);

    /**
     * Whether the failure of this processor counts against the whole processing.
     */
    default boolean faultProcessing(Throwable failure) {
        return true;
    }
}
