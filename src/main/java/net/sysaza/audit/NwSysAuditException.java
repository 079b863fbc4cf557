package net.sysaza.audit;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Failures of reading audit records and computing their diffs.
 */
public class NwSysAuditException extends NwSysException
{
    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

    /** The audit error codes. */
    public enum ErrorCode implements ErrorCodeBase
    {
        REQUEST_FAILED("AUD-00000"),
        AUDIT_DIFF_SOME_NOT_GENERATED_WARNING("AUD-00001", ErrorLogSeverity.WARNING),
        AUDIT_SECURITY_PROVIDED_WITH_NO_NWID("AUD-00002"),
        AUDIT_RECORD_SECURITY_CANNOT_FETCH_MULTIPLE_NWIDS("AUD-00003"),
        AUDIT_RECORD_NOT_FOUND("AUD-00004"),
        AUDIT_ACCESS_DENIED("AUD-00005");

        private final String value;
        private final @Nullable ErrorLogSeverity errorLogSeverity;

        ErrorCode(final @NonNull String value) {
            this(value, null);
        }

        ErrorCode(final @NonNull String value, final @Nullable ErrorLogSeverity severity) {
            this.value = value;
            this.errorLogSeverity = severity;
        }

        /** @return the key of the message in the resource bundle. */
        public @NonNull String getResourceBundleKey() { return value; }

        /** @return the code's own severity, else that of {@link NwSysAuditException}. */
        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            return errorLogSeverity == null ? NwSysAuditException.errorLogSeverity : errorLogSeverity;
        }

        /** @return the name of the exception class, lower case. */
        public @NonNull String getErrorType() {
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }

    /**
     * @param errorCode the code.
     * @param args the message arguments.
     */
    public NwSysAuditException(final @NonNull ErrorCode errorCode, final @Nullable String... args) {
        super(errorCode, args);
    }

    /**
     * @param cause the failure.
     * @param originalFirst true to list the cause's messages before this one.
     * @param errorCode the code.
     */
    public NwSysAuditException(final @NonNull Throwable cause, final boolean originalFirst,
        final @NonNull ErrorCode errorCode) {
        super(cause, originalFirst, errorCode);
    }
}
