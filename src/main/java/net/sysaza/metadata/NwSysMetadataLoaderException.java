package net.sysaza.metadata;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A typed structured exception of the metadata fetch by key (POST /v2/metadata/).
 */
public class NwSysMetadataLoaderException extends NwSysException {

    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

    /** Error codes of {@link NwSysMetadataLoaderException}. */
    public enum ErrorCode implements ErrorCodeBase {
        INVALID_JSON_INPUT_METATYPE("MDL-00001"),
        INVALID_JSON_INPUT_METAKEYS("MDL-00002"),
        EXCEEDED_MAX_FETCH("MDL-00003"),
        INVALID_METADATA_KEY_LIST("MDL-00004"),
        UNKNOWN_METADATA_TYPE("MDL-00005");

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
            return NwSysMetadataLoaderException.errorLogSeverity;
        }

        /** The error type: the exception's simple name in lower case. */
        public @NonNull String getErrorType() {
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }

    /** An exception with the given code and message arguments. */
    public NwSysMetadataLoaderException(final @NonNull ErrorCode errorCode, final @Nullable String... args) {
        super(errorCode, args);
    }
}
