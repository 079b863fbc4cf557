package net.sysaza.authentication;

import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A failed log-in or token check.
 */
public class NwSysAuthenticationException extends NwSysException
{
    /**
     * @param errorCode the error code.
     * @param args the message arguments.
     */
    public NwSysAuthenticationException(final @NonNull NwSysAuthenticationErrorCode errorCode,
        final @Nullable String... args) {
        super(errorCode, args);
    }

    /**
     * @param cause the cause.
     * @param originalFirst true to list the cause's messages first.
     * @param errorCode the error code.
     * @param args the message arguments.
     */
    public NwSysAuthenticationException(final @NonNull Throwable cause, final boolean originalFirst,
        final @NonNull NwSysAuthenticationErrorCode errorCode, final @Nullable String... args) {
        super(cause, originalFirst, errorCode, args);
    }
}
