package com.selvavel.common.lang;

/**
 * Provides human readable names of beans.
 * <p>
 * Implementation of this interface may provide a name of the subject context they represent or knowledge about. Typical subject context is
 * a current session, anonymous user account or any other.
 */
public interface NameProvider {

    /**
     * Returns name.
     * <p>
     * @return name; will never be {@code null}.
     */
    String getName();

}
