package net.sysaza.callouts.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A typed structured exception for linking an account at an outside OAuth service: unknown service, missing code,
 * refused code exchange.
 */
public class NwSysExternalOAuthHandlerException extends NwSysException {

    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.WARNING;

    /** Error codes of {@link NwSysExternalOAuthHandlerException}. */
    public enum ErrorCode implements ErrorCodeBase {
        SERVICE_NOT_FOUND("EOAUTH-00000"),
        CODE_MISSING("EOAUTH-00001"),
        CODE_EXCHANGE_FAILED("EOAUTH-00002");

        private final String value;

        ErrorCode(final @NonNull String value) {
            this.value = value;
        }

        /** The resource bundle key of the message. */
        public @NonNull String getResourceBundleKey() {
            return value;
        }

        /** The log severity: the class default. */
        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            return NwSysExternalOAuthHandlerException.errorLogSeverity;
        }

        /** The error type: the exception's simple name in lower case. */
        public @NonNull String getErrorType() {
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }

    /** An exception with the given code and message arguments. */
    public NwSysExternalOAuthHandlerException(final @NonNull ErrorCode errorCode, final @Nullable String... args) {
        super(errorCode, args);
    }

    /** An exception with the given cause (its messages not shown), code and message arguments. */
    public NwSysExternalOAuthHandlerException(final @NonNull Throwable cause, final @NonNull ErrorCode errorCode,
                                              final @Nullable String... args) {
        super(cause, errorCode, args);
    }
}
