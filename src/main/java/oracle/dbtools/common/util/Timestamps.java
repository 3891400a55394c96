package oracle.dbtools.common.util;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.util.regex.Pattern;

/**
 * Converts timestamps to and from their ISO 8601 text form in UTC, for example
 * {@code 2021-03-04T05:06:07.123Z}.
 */
public abstract class Timestamps {
    private Timestamps() {
        /* prevent instantiation */
    }

    /**
     * @return {@code true} when the text is a date and time in ISO 8601 form (with or without a
     *         zone offset, a time without offset being in UTC)
     */
    public static boolean isTimestamp(final String text) {
        // The pattern narrows what ISO_DATE_TIME accepts, such as a bracketed zone id. Parsing
        // then rejects values the pattern lets through, like month 13.
        if (text == null || !SYNTAX.matcher(text).matches()) {
            return false;
        }
        try {
            parse(text);
            return true;
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    /**
     * @return the time, given in milliseconds since the epoch, as ISO 8601 text in UTC
     */
    public static String toString(final long millis) {
        // Fraction digits appear in groups of three, and only when they are not zero: 1500 ms
        // prints the seconds as 01.500, and 1000 ms as 01.
        return Instant.ofEpochMilli(millis).toString();
    }

    /**
     * @return the timestamp as ISO 8601 text in UTC, with as many fraction digits as it needs
     */
    public static String toString(final Timestamp timestamp) {
        return timestamp.toInstant().toString();
    }

    /**
     * @return the timestamp given as ISO 8601 text (with or without a zone offset, a time without
     *         offset being in UTC)
     * @throws IllegalArgumentException when the text is not a timestamp
     */
    public static Timestamp toTimestamp(final String text) {
        try {
            // Surrounding white space is trimmed before parsing.
            return Timestamp.from(parse(text.trim()));
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private static Instant parse(final String text) {
        // The offset form is tried first so that a given offset is kept. Only text without an
        // offset falls back to a local time.
        final TemporalAccessor parsed = DateTimeFormatter.ISO_DATE_TIME.parseBest(text, OffsetDateTime::from,
                LocalDateTime::from);
        if (parsed instanceof OffsetDateTime) {
            return ((OffsetDateTime) parsed).toInstant();
        }
        // A time without offset is taken as UTC, so 05:06 without offset and 05:06Z give the same
        // instant.
        return ((LocalDateTime) parsed).toInstant(ZoneOffset.UTC);
    }

    private static final Pattern SYNTAX = Pattern.compile("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}(:\\d{2}(\\.\\d{1,9})?)?(Z|[+-]\\d{2}(:?\\d{2})?)?");
}
