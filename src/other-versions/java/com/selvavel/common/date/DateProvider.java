/*
 * Builds date ranges that end at a given or current moment for named periods, and builds DateTime
 * values from date and time fields. TimePeriod maps a name, ignoring case, to a constant whose
 * interval starts at midnight of the day one week, month or year earlier and ends at the given
 * moment unchanged. The string overloads of interval throw IllegalArgumentException for unknown
 * names; the other overloads use currentDate as the end.
 */
package com.selvavel.common.date;

import com.selvavel.model.util.DateTimeUtils;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Supplier;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;

@Deprecated
public final class DateProvider {

    public static enum TimePeriod {
        LAST_WEEK {
            @Override
            public DateInterval interval(DateTime currentDate) {
                // Example: a Wednesday at 15:30 gives a range from the previous Wednesday at 00:00
                // up to that same Wednesday at 15:30.
                DateTime ago = currentDate.minusDays(7).withTime(0, 0, 0, 0);
                return new DateInterval(ago, currentDate);
            }
        },
        LAST_MONTH {
            @Override
            public DateInterval interval(DateTime currentDate) {
                // Joda clamps the day when it does not exist in the earlier month, so the 31st
                // goes back to the 30th or the last day of February.
                DateTime ago = currentDate.minusMonths(1).withTime(0, 0, 0, 0);
                return new DateInterval(ago, currentDate);
            }
        },
        LAST_YEAR {
            @Override
            public DateInterval interval(DateTime currentDate) {
                DateTime ago = currentDate.minusYears(1).withTime(0, 0, 0, 0);
                return new DateInterval(ago, currentDate);
            }
        };

        public abstract DateInterval interval(DateTime currentDate);

        /**
         * Null input stays null after upperCase and matches no constant, so the result is absent
         * rather than an exception.
         */
        public static Optional<TimePeriod> timePeriod(String timePeriodAsString) {
            String upper = StringUtils.upperCase(timePeriodAsString);
            for (TimePeriod timePeriod : values()) {
                if (timePeriod.name().equals(upper)) {
                    return Optional.of(timePeriod);
                }
            }
            return Optional.absent();
        }
    }

    public static DateTime date(int year, int month, int day) {
        return date(year, month, day, 0, 0, 0, 0);
    }

    /**
     * Month is 1-based as in Joda; out-of-range fields make withDate or withTime throw.
     */
    public static DateTime date(int year, int month, int day, int hourOfDay, int minuteOfDay,
            int secondOfMinute, int millisOfSecond) {
        // Starting from now keeps the zone and chronology of nowLocal while every date and time
        // field is replaced.
        return DateTimeUtils.nowLocal().withDate(year, month, day)
                .withTime(hourOfDay, minuteOfDay, secondOfMinute, millisOfSecond);
    }

    public DateTime currentDate() {
        return DateTimeUtils.nowLocal();
    }

    public DateInterval interval(String timePeriodAsString) {
        return interval(timePeriodAsString, currentDate());
    }

    public DateInterval interval(TimePeriod timePeriod) {
        return timePeriod.interval(currentDate());
    }

    /**
     * The supplier passed to or runs only when the name is unknown, and it throws instead of
     * returning an interval.
     */
    public DateInterval interval(String timePeriodAsString, final DateTime currentDate) {
        return TimePeriod.timePeriod(timePeriodAsString)
                .transform(new Function<TimePeriod, DateInterval>() {
                    @Override
                    public DateInterval apply(TimePeriod timePeriod) {
                        return timePeriod.interval(currentDate);
                    }
                }).or(new Supplier<DateInterval>() {
                    @Override
                    public DateInterval get() {
                        throw new IllegalArgumentException(
                                "Time period not found " + timePeriodAsString);
                    }
                });
    }

    /**
     * The constructor is private, so only code inside DateProvider creates intervals; from is
     * inclusive midnight and to is the moment passed in.
     */
    public static class DateInterval {
        private DateTime from;
        private DateTime to;

        private DateInterval(DateTime from, DateTime to) {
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
