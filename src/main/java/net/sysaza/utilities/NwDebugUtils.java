package net.sysaza.utilities;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Argument checks.
 */
public final class NwDebugUtils
{
    private NwDebugUtils() { }

    /**
     * @param value a string that must not be null or empty.
     * @param message the message of the failure.
     * @return the value.
     * @throws IllegalArgumentException when the value is null or empty.
     */
    public static String requireNonEmpty(final @Nullable String value, final String message) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }
}
