package net.sysaza.dataaccess.externallinks;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A failure of an external (emailed) link or of a report execution.
 */
public class NwSysExternalLinkException extends NwSysException
{
    /** The error codes. */
    public enum ErrorCode implements ErrorCodeBase
    {
        EXTERNAL_LINK_INVALID("EXTL-00001"),
        EXTERNAL_LINK_EXPIRED("EXTL-00002"),
        ERROR_EXECUTING_REPORT("EXTL-00003"),
        REPORT_EXECUTION_NOT_FOUND("EXTL-00004"),
        REPORT_HEALTH_CHECK_FAILED("EXTL-00005");

        private final String value;

        ErrorCode(final @NonNull String value) {
            this.value = value;
        }

        /** @return the key of the message in the resource bundle. */
        @Override
        public @NonNull String getResourceBundleKey() {
            return value;
        }

        /** @return the severity used to log the error. */
        @Override
        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            return ErrorLogSeverity.ERROR;
        }

        /** @return the name of the owning exception class. */
        @Override
        public @NonNull String getErrorType() {
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }

    /**
     * @param errorCode the error code.
     * @param args the message arguments.
     */
    public NwSysExternalLinkException(final @NonNull ErrorCode errorCode, final @Nullable String... args) {
        super(errorCode, args);
    }

    /**
     * @param cause the cause.
     * @param originalFirst list the cause's messages before this one.
     * @param errorCode the error code.
     * @param args the message arguments.
     */
    public NwSysExternalLinkException(final @NonNull Throwable cause, final boolean originalFirst,
                                      final @NonNull ErrorCode errorCode, final @Nullable String... args) {
        super(cause, originalFirst, errorCode, args);
    }
}
