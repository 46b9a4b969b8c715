package com.selvavel.common.date;

import com.selvavel.model.util.DateTimeUtils;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.DateTimeParser;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Parses dates given in one of the supported ISO formats.
 */
public class DateValidator {

    /**
     * definition of date format
     */
    private static final DateTimeParser[] supportedFormats = {
            ISODateTimeFormat.date().getParser(),
            ISODateTimeFormat.dateTime().getParser(),
            ISODateTimeFormat.dateTimeNoMillis().getParser()};

    /**
     * parser of date, taking into account the UTC time and accepting value of {@link #supportedFormats}
     */
    private static DateTimeFormatter inputFormatter = new DateTimeFormatterBuilder().append(null, supportedFormats).toFormatter().withChronology(DateTimeUtils.chronologyUTC()).withOffsetParsed();

    /**
     * Parse date as {@link org.joda.time.DateTime DateTime}
     * @param dateString date in string to be parsed
     * @return instance of {@link org.joda.time.DateTime DateTime}
     */
    public static DateTime parseDate(String dateString) throws IllegalArgumentException {
        // The explicit check makes null fail with the same exception type as malformed input.
        if (dateString == null) {
            throw new IllegalArgumentException("Date to be parsed must not be null");
        }
        // Accepts a date only, a date-time with millis, or one without. The offset written in the
        // string is kept rather than converted. A date without an offset is read as UTC midnight.
        // Unparseable text throws IllegalArgumentException.
        return inputFormatter.parseDateTime(dateString);
    }
}
