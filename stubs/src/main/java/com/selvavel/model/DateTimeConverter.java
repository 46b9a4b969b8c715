// Stand-in for the platform model (com.selvavel.model / com.selvavel.exception), which is not in this
// repository: only the members this library calls, see the README.
package com.selvavel.model;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

public final class DateTimeConverter {

    public static String date2String(DateTime date) {
        return date == null ? null : ISODateTimeFormat.dateTime().print(date);
    }

    private DateTimeConverter() {
    }
}
