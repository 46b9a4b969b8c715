/*
 * Turns named time periods into date intervals that run from midnight some days, months or years
 * back up to a given moment, and builds dates from their components. TimePeriod matches names
 * case-insensitively and computes each interval; the DateProvider methods supply the current local
 * time when no moment is passed and throw when a name does not match.
 */
package com.selvavel.common.date;

import com.selvavel.model.util.DateTimeUtils;
import com.google.common.base.Function;
import com.google.common.base.Supplier;

import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;

@Deprecated
public final class DateProvider {

    /**
     * Each constant moves back from the given moment and truncates the start to midnight, but
     * keeps the end at the exact moment; for example, at 15:30 on a Wednesday, LAST_WEEK runs from
     * 00:00 the previous Wednesday to 15:30 today.
     */
    public enum TimePeriod {
        LAST_WEEK {
            @Override
            public DateInterval interval(DateTime currentDate) {
                final DateTime ago = currentDate.minusDays(7).withTime(0, 0, 0, 0);
                return new DateInterval(ago, currentDate);
            }
        }
        , LAST_MONTH {
            @Override
            public DateInterval interval(DateTime currentDate) {
                // Joda clamps month arithmetic to the last valid day, so the 31st minus one month
                // can land on the 30th or earlier.
                final DateTime ago = currentDate.minusMonths(1).withTime(0, 0, 0, 0);
                return new DateInterval(ago, currentDate);
            }
        }
        , LAST_YEAR {
            @Override
            public DateInterval interval(DateTime currentDate) {
                final DateTime ago = currentDate.minusYears(1).withTime(0, 0, 0, 0);
                return new DateInterval(ago, currentDate);
            }
        }
        ;
        
        public abstract DateInterval interval(DateTime currentDate);
        
        public static Optional<TimePeriod> timePeriod(String timePeriodAsString) {
            // Upper-casing makes the lookup case-insensitive; commons-lang returns null for null,
            // which matches no constant and yields empty.
            final String upper = StringUtils.upperCase(timePeriodAsString);
            for (final TimePeriod timePeriod : values()) {
                if (timePeriod.name().equals(upper)) {
                    return Optional.of(timePeriod);
                }
            }
            return Optional.empty();
        }
    }

    public static DateTime date(final int year, final int month, final int day) {
        return date(year, month, day, 0, 0, 0, 0);
    }

    /**
     * Takes the zone from the current local time and replaces every field; the month is 1-based,
     * and Joda rejects out-of-range values with an exception.
     */
    public static DateTime date(final int year, final int month, final int day, final int hourOfDay, final int minuteOfDay, final int secondOfMinute, final int millisOfSecond) {
        return DateTimeUtils.nowLocal().withDate(year, month, day).withTime(hourOfDay, minuteOfDay, secondOfMinute, millisOfSecond);
    }

    public DateTime currentDate() {
        return DateTimeUtils.nowLocal();
    }

    public DateInterval interval(final String timePeriodAsString) {
        return interval(timePeriodAsString, currentDate());
    }

    public DateInterval interval(final TimePeriod timePeriod) {
        return timePeriod.interval(currentDate());
    }
    
    /**
     * Unknown or null names end in an IllegalArgumentException rather than an empty result.
     */
    public DateInterval interval(final String timePeriodAsString, final DateTime currentDate) {
        return TimePeriod.timePeriod(timePeriodAsString).map(new Function<TimePeriod, DateInterval>() {
            
            @Override
            public DateInterval apply(final TimePeriod timePeriod) {
                return timePeriod.interval(currentDate);
            }
        }).orElseGet(new Supplier<DateInterval>() {
            
            @Override
            public DateInterval get() {
                throw new IllegalArgumentException("Time period not found " + timePeriodAsString);   
            }
        });
    }

    /**
     * The private constructor means intervals are created only through TimePeriod.
     */
    public static class DateInterval {
        private DateTime from;
        private DateTime to;

        private DateInterval(final DateTime from, final DateTime to) {
            this.from = from;
            this.to = to;
        }
        
        public DateTime from() {
            return from;
        }
        
        public DateTime to() {
            return to;
        }
        
        
    }
}
