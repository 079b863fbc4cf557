package net.sysaza.metadata.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * An unchecked typed exception of the metadata describe framework.
 */
public class NwMetadataRuntimeException extends NwRuntimeException {

    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

    /** Error codes of {@link NwMetadataRuntimeException}. */
    public enum ErrorCode implements ErrorCodeBase {
        ERROR_DESCRIBE_AND_API_RESPONSE_DO_NOT_MATCH("META-00001"),
        DESCRIBE_ERROR_UNSUPPORTED_METADATA_TYPE("META-00002"),
        TABLE_DESCRIBE_INVALID_REQUEST_BODY("META-00003"),
        DESCRIBE_OBJECT_NOT_FOUND("META-00004"),
        DESCRIBE_NOT_AUTHORIZED("META-00005");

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
            return NwMetadataRuntimeException.errorLogSeverity;
        }

        /** The error type: the exception's simple name in lower case. */
        public @NonNull String getErrorType() {
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }

    /** An exception with the given code and message arguments. */
    public NwMetadataRuntimeException(final @NonNull ErrorCode errorCode, final @Nullable String... args) {
        super(errorCode, args);
    }

    /** An exception caused by {@code cause}, with the given code and message arguments. */
    public NwMetadataRuntimeException(final @Nullable Throwable cause, final @NonNull ErrorCode errorCode,
        final @Nullable String... args) {
        super(cause, errorCode, args);
    }
}
