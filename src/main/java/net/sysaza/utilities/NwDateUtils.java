package net.sysaza.utilities;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Date-time texts of the server: ISO-8601 in UTC with milliseconds, e.g. "2024-05-01T12:00:00.000Z" (they sort as
 * text).
 */
public final class NwDateUtils
{
    private static final DateTimeFormatter ISO =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private NwDateUtils() { }

    /** @return the current time as ISO text. */
    public static @NonNull String toISODateTimeNow() {
        return ISO.format(Instant.now());
    }

    /**
     * @param epochMillis milliseconds since the epoch.
     * @return the ISO text.
     */
    public static @NonNull String toISODateTime(final long epochMillis) {
        return ISO.format(Instant.ofEpochMilli(epochMillis));
    }

    /**
     * @param date a date.
     * @return the ISO text.
     */
    public static @NonNull String toISODateTime(final @NonNull Date date) {
        return ISO.format(date.toInstant());
    }

    /**
     * @param dateTime a date-time in any zone.
     * @return the ISO text of the same instant.
     */
    public static @NonNull String toISODateTime(final @NonNull ZonedDateTime dateTime) {
        return ISO.format(dateTime.toInstant());
    }

    /**
     * @param text an ISO-8601 date-time with offset or 'Z'.
     * @param zone the zone to express it in.
     * @return the same instant in {@code zone}.
     */
    public static @NonNull ZonedDateTime stringToZonedDateTime(final @NonNull String text, final @NonNull ZoneId zone) {
        return ZonedDateTime.parse(text).withZoneSameInstant(zone);
    }
}
