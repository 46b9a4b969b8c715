// Stand-in for the platform model (com.selvavel.model / com.selvavel.exception), which is not in this
// repository: only the members this library calls, see the README.
package com.selvavel.model.util;

import org.joda.time.Chronology;
import org.joda.time.DateTime;
import org.joda.time.chrono.ISOChronology;

public final class DateTimeUtils {

    public static DateTime nowLocal() {
        return DateTime.now();
    }

    public static DateTime nowDateTimeLocal() {
        return DateTime.now();
    }

    public static Chronology chronologyUTC() {
        return ISOChronology.getInstanceUTC();
    }

    private DateTimeUtils() {
    }
}
