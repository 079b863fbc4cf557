package net.sysaza.dataaccess.nate;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A failure of a NATE (record data or container) operation.
 */
public class NwSysNateException extends NwSysException
{
    /** The error codes. */
    public enum ErrorCode implements ErrorCodeBase
    {
        PARSE_QUERY_PARAM_FAILURE("NATE-00000"),
        BAD_REQUEST_VALUE("NATE-00001"),
        UNSUPPORTED_CLIENT_OBJECT_TYPE("NATE-00002"),
        INTERRUPTED_EXCEPTION_THROWN("NATE-00003"),
        INVALID_CONTAINER_TYPE("NATE-00004"),
        NESTED_CONTAINERS_NOT_FOUND("NATE-00005"),
        CONTAINER_IS_NOT_ROOT_CONTAINER("NATE-00006"),
        RECORD_NOT_FOUND("NATE-00007"),
        VERSION_MISMATCH("NATE-00008"),
        MISSING_NWID("NATE-00009"),
        NOT_AUTHORIZED("NATE-00010"),
        CONTAINER_NOT_FOUND("NATE-00011"),
        CONTAINER_LOCKED("NATE-00012"),
        CONTAINER_NOT_USABLE("NATE-00013");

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
    public NwSysNateException(final @NonNull ErrorCode errorCode, final @Nullable String... args) {
        super(errorCode, args);
    }

    /**
     * @param cause the cause.
     * @param errorCode the error code.
     * @param args the message arguments.
     */
    public NwSysNateException(final @NonNull Throwable cause, final @NonNull ErrorCode errorCode,
                              final @Nullable String... args) {
        super(cause, errorCode, args);
    }
}
