/*
 * Tests DateProvider and TimePeriod intervals and DateValidator.parseDate against a fixed "now" of
 * 2024-03-31 15:30 UTC.
 */
package com.selvavel.common.date;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selvavel.common.date.DateProvider.DateInterval;
import com.selvavel.common.date.DateProvider.TimePeriod;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;

class DatesTest {

    /**
     * March 31 in a leap year: one month back gives February 29, so the month step is clamped to
     * the last day of the shorter month.
     */
    private final DateTime now = new DateTime(2024, 3, 31, 15, 30, DateTimeZone.UTC);

    @Test
    void intervalsEndNowAndStartAtMidnight() {
        DateProvider provider = new DateProvider();
        // LAST_WEEK goes seven days back from March 31 and starts at midnight on March 24. The
        // interval ends at now itself, not at midnight.
        DateInterval week = TimePeriod.LAST_WEEK.interval(now);
        assertEquals(new DateTime(2024, 3, 24, 0, 0, DateTimeZone.UTC), week.from());
        assertEquals(now, week.to());
        // Period names are matched without regard to case, so "last_month" and "LAST_YEAR" both
        // work. A name with a space, or null, is rejected with IllegalArgumentException.
        assertEquals(new DateTime(2024, 2, 29, 0, 0, DateTimeZone.UTC), provider.interval("last_month", now).from());
        assertEquals(new DateTime(2023, 3, 31, 0, 0, DateTimeZone.UTC), provider.interval("LAST_YEAR", now).from());
        assertThrows(IllegalArgumentException.class, () -> provider.interval("last week", now));
        assertThrows(IllegalArgumentException.class, () -> provider.interval((String) null, now));
    }

    @Test
    void parsesDatesWithAndWithoutTimeAndMillis() {
        assertEquals(new DateTime(2024, 3, 1, 0, 0, DateTimeZone.UTC), DateValidator.parseDate("2024-03-01"));
        DateTime withMillis = DateValidator.parseDate("2024-03-01T10:20:30.456+02:00");
        // The parsed value keeps the offset +02:00 as its zone and keeps the milliseconds, 456.
        assertEquals(DateTimeZone.forOffsetHours(2), withMillis.getZone());
        assertEquals(456, withMillis.getMillisOfSecond());
        // Only the instants are compared, so the check does not depend on which zone object the
        // parser attaches for "Z".
        assertEquals(new DateTime(2024, 3, 1, 10, 20, 30, DateTimeZone.UTC).getMillis(), DateValidator.parseDate("2024-03-01T10:20:30Z").getMillis());
        assertThrows(IllegalArgumentException.class, () -> DateValidator.parseDate(null));
        assertThrows(IllegalArgumentException.class, () -> DateValidator.parseDate("01.03.2024"));
    }
}
