package net.sysaza.utilities.exceptions;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Error codes of the plain {@link NwException}.
 */
public enum NwExceptionErrorCode implements ErrorCodeBase
{
    /** A general failure; with an argument, the argument is the message text. */
    DEFAULT("NWE-00000");

    private final String value;

    NwExceptionErrorCode(final @NonNull String value) {
        this.value = value;
    }

    @Override
    public @NonNull String getResourceBundleKey() {
        return value;
    }

    @Override
    public @Nullable ErrorLogSeverity getErrorLogSeverity() {
        return ErrorLogSeverity.ERROR;
    }

    @Override
    public @NonNull String getErrorType() {
        return "nwexception";
    }
}
