package net.sysaza.documentation;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;
import net.sysaza.utilities.exceptions.NwException;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A typed structured exception of the OpenAPI documentation generation.
 */
public class NwSysDocGenException extends NwSysException {

    /**
     * One severity for every code of this exception.
     */
    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.ERROR;

    /** Error codes of {@link NwSysDocGenException}. */
    public enum ErrorCode implements ErrorCodeBase {
        /**
         * The values are resource bundle keys of the messages.
         */
        INTERNAL_SERVER_ERROR("DOC-00001"),
        INTERNAL_SERVER_ERROR_INFO_MISSING("DOC-00002"),
        APP_DOESNT_EXIST("DOC-00003"),
        NO_TABLE_FOR_LOGIC_BLOCK("DOC-00004");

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
            return NwSysDocGenException.errorLogSeverity;
        }

        /** The error type: the exception's simple name in lower case. */
        public @NonNull String getErrorType() {
            // A constant's declaring class is ErrorCode, and ErrorCode's declaring class is this
            // exception, so the type is "nwsysdocgenexception".
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }

    /** An exception with the given code and message arguments. */
    public NwSysDocGenException(final @NonNull ErrorCode errorCode, final @Nullable String... args) {
        super(errorCode, args);
    }

    /** An exception caused by {@code cause}; {@code displayCausedBy} puts the cause's messages first. */
    public NwSysDocGenException(final @NonNull Throwable cause, final boolean displayCausedBy,
        final @NonNull ErrorCode errorCode, final @Nullable String... args) {
        super(cause, displayCausedBy, errorCode, args);
    }

    /** Logs the exception (at its code's severity) and returns it, to be thrown. */
    public @NonNull NwSysDocGenException writeToLog() {
        // Returns this so a caller can write "throw ex.writeToLog()".
        NwException.logError(this);
        return this;
    }
}
