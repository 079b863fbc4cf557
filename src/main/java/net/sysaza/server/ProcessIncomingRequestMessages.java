/*
 * Defines the message keys that request processing reports through NwSpecializationMessages. Each
 * constant supplies its resource bundle key, a log severity, and one error type shared by all
 * constants.
 */
package net.sysaza.server;

import java.util.Objects;

import net.sysaza.dataaccess.extensions.NwSpecializationMessages;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;

import org.checkerframework.checker.nullness.qual.NonNull;

public enum ProcessIncomingRequestMessages implements NwSpecializationMessages {

    /**
     * Each constant's bundle key is the same text as its name. Neither passes a severity, so both
     * use ERROR.
     */
    NO_DATA_FOUND("NO_DATA_FOUND"),
    NO_DATA_ITEMS("NO_DATA_ITEMS");

    private final String value;
    private final ErrorLogSeverity errorLogSeverity;

    ProcessIncomingRequestMessages(@NonNull String value) {
        this(value, ErrorLogSeverity.ERROR);
    }

    /**
     * Both constructors end here, and a null severity fails at once with a NullPointerException.
     */
    ProcessIncomingRequestMessages(@NonNull String value, @NonNull ErrorLogSeverity errorLogSeverity) {
        this.value = value;
        this.errorLogSeverity = Objects.requireNonNull(errorLogSeverity, "errorLogSeverity is required");
    }

    @Override
    public @NonNull String getResourceBundleKey() {
        return this.value;
    }

    @Override
    public @NonNull ErrorLogSeverity getErrorLogSeverity() {
        return this.errorLogSeverity;
    }

    /**
     * Every constant returns this same error type, so callers can group these messages together.
     */
    private static final String ERROR_TYPE = "processincomingrequestmessages";

    @Override
    public @NonNull String getErrorType() {
        return ERROR_TYPE;
    }
}
