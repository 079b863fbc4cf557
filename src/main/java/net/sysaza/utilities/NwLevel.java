package net.sysaza.utilities;

import java.util.Locale;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Server log levels, from the most verbose (VERBOSE, 0) to the most specific (FATAL, 6). One step up the int scale is
 * one step toward less logging.
 */
public enum NwLevel
{
    VERBOSE,
    TRACE,
    DEBUG,
    INFO,
    WARNING,
    ERROR,
    FATAL;

    /**
     * @param value a level's int value; values outside the scale are clamped.
     * @return the level.
     */
    public static @NonNull NwLevel fromInt(final int value) {
        final NwLevel[] all = values();
        return all[Math.max(0, Math.min(all.length - 1, value))];
    }

    /**
     * @param name a level name in any case ("Error", "Info", "Debug", ...; "Warn" and "All" too).
     * @return the level; INFO for null or an unknown name.
     */
    public static @NonNull NwLevel parse(final @Nullable String name) {
        if (name == null) {
            return INFO;
        }
        final String upper = name.trim().toUpperCase(Locale.ROOT);
        switch (upper) {
            case "WARN":
                return WARNING;
            case "ALL":
                return VERBOSE;
            default:
                for (NwLevel level : values()) {
                    if (level.name().equals(upper)) {
                        return level;
                    }
                }
                return INFO;
        }
    }

    /** @return the int value on the scale (VERBOSE 0 ... FATAL 6). */
    public int toInt() {
        return ordinal();
    }

    /** @return the upper-case name. */
    public @NonNull String getName() {
        return name();
    }

    /**
     * @param other another level.
     * @return true when this level logs at least as much as the other (it is the same or more verbose).
     */
    public boolean isLessSpecificThan(final @NonNull NwLevel other) {
        return toInt() <= other.toInt();
    }
}
