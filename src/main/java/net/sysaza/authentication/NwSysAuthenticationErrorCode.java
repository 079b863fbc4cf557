package net.sysaza.authentication;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The error codes of {@link NwSysAuthenticationException}.
 */
public enum NwSysAuthenticationErrorCode implements ErrorCodeBase
{
    REPORTING_TOKEN_NOT_ALLOWED("AUTH-00000"),
    AUTH_FAILURE_TOKEN_CHECK("AUTH-00001"),
    BAD_USER_CREDENTIALS_INVALID_TENANT("AUTH-00002");

    private final String value;

    NwSysAuthenticationErrorCode(final @NonNull String value) {
        this.value = value;
    }

    /** @return the key of the message in the resource bundle. */
    @Override
    public @NonNull String getResourceBundleKey() {
        return value;
    }

    /** @return the severity used to log authentication failures. */
    @Override
    public @Nullable ErrorLogSeverity getErrorLogSeverity() {
        return ErrorLogSeverity.INFO;
    }

    /** @return the name of the owning exception class. */
    @Override
    public @NonNull String getErrorType() {
        return NwSysAuthenticationException.class.getSimpleName().toLowerCase();
    }
}
