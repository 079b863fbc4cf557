package net.sysaza.quickimport.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A failure of a quick import or of an import template: the request, its files, or one row of a file.
 */
public class QuickImportException extends NwRuntimeException
{
    /** The error codes. */
    public enum ErrorCode implements ErrorCodeBase
    {
        INVALID_TABLE_TYPE("QIE-00001"),
        APP_NO_FIELDS("QIE-00002"),
        NO_FILES("QIE-00003"),
        INVALID_FILE_TOKEN("QIE-00004"),
        FILE_NOT_FOUND("QIE-00005"),
        INVALID_FILE("QIE-00006"),
        HEADER_NOT_FOUND("QIE-00007"),
        NOT_A_DETAIL_TABLE("QIE-00008"),
        UNKNOWN_COLUMN("QIE-00009"),
        INVALID_VALUE("QIE-00010"),
        INVALID_REQUEST("QIE-00011");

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
            return ErrorLogSeverity.INFO;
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
    public QuickImportException(final @NonNull ErrorCode errorCode, final @Nullable String... args) {
        super(errorCode, args);
    }

    /**
     * @param cause the cause.
     * @param errorCode the error code.
     * @param args the message arguments.
     */
    public QuickImportException(final @Nullable Throwable cause, final @NonNull ErrorCode errorCode,
                                final @Nullable String... args) {
        super(cause, errorCode, args);
    }
}
