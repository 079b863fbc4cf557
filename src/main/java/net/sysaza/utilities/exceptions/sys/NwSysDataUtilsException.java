package net.sysaza.utilities.exceptions.sys;

import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A document does not fit the {@code NwDataEnabled} class it is read into (or an object cannot be written).
 */
public class NwSysDataUtilsException extends NwException {

    /** An exception with the message. */
    public NwSysDataUtilsException(final @Nullable String message) {
        super(message);
    }

    /** An exception with the message and its cause. */
    public NwSysDataUtilsException(final @Nullable String message, final @Nullable Throwable cause) {
        super(message, cause);
    }
}
