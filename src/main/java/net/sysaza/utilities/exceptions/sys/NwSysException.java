package net.sysaza.utilities.exceptions.sys;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Base of the typed system exceptions (NwSys*Exception), each with its own ErrorCode enum.
 */
public class NwSysException extends NwException
{
    /**
     * @param errorCode the error code.
     * @param args the message arguments.
     */
    public NwSysException(final @NonNull ErrorCodeBase errorCode, final @Nullable String... args) {
        super(errorCode, args);
    }

    /**
     * @param cause the cause (its messages are not shown).
     * @param errorCode the error code.
     * @param args the message arguments.
     */
    public NwSysException(final @NonNull Throwable cause, final @NonNull ErrorCodeBase errorCode,
        final @Nullable String... args) {
        super(cause, errorCode, args);
    }

    /**
     * @param cause the cause.
     * @param originalFirst when true the cause's messages come first, then this one.
     * @param errorCode the error code.
     * @param args the message arguments.
     */
    public NwSysException(final @NonNull Throwable cause, final boolean originalFirst,
        final @NonNull ErrorCodeBase errorCode, final @Nullable String... args) {
        super(cause, originalFirst, errorCode, args);
    }
}
