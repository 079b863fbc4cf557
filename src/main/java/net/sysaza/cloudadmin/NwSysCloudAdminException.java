package net.sysaza.cloudadmin;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A typed structured exception for the cloud administration records (servers, tenants, zones).
 */
public class NwSysCloudAdminException extends NwSysException {

    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.ERROR;

    /** Error codes of {@link NwSysCloudAdminException}. */
    public enum ErrorCode implements ErrorCodeBase {
        TENANT_NOT_FOUND("CAD-00000"),
        ZONE_NOT_FOUND("CAD-00001");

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
            return NwSysCloudAdminException.errorLogSeverity;
        }

        /** The error type: the exception's simple name in lower case. */
        public @NonNull String getErrorType() {
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }

    /** An exception with the given code and message arguments. */
    public NwSysCloudAdminException(final @NonNull ErrorCode errorCode, final @Nullable String... args) {
        super(errorCode, args);
    }
}
