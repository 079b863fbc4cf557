/*
 * Defines an informational-severity system exception for Nate container endpoints. Each ErrorCode
 * constant maps to a resource bundle key used to look up the message. The constructor passes the
 * chosen code and its optional message arguments straight to NwSysException.
 */
package net.sysaza.server.endpoints;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSysNateContainerEndpointException extends NwSysException {
    /**
     * ErrorCode falls back to this INFO severity whenever a constant has no severity of its own.
     */
    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

    public NwSysNateContainerEndpointException(final ErrorCode errorCode, @Nullable final String... args) {
        super(errorCode, args);
    }

    @SuppressWarnings("unused")
    public enum ErrorCode implements ErrorCodeBase {
        NATE_ID_SUPPLIED_NEW_CONTAINER("NCE-00000"),
        NATE_ID_SUPPLIED_FETCHING_CLIENT("NCE-00001"),
        NATE_CONTAINER_DELETED("NCE-00002"),
        NATE_ID_NOT_SUPPLIED_COMMITTING_CONTAINER("NCE-00003"),
        NATE_ID_NOT_SUPPLIED_STORING_CLIENT("NCE-00004"),
        CANNOT_SAVE_CLIENT_STATE("NCE-00005"),
        MISSING_CLIENT_STATE_KEY("NCE-00006");

        private final String value;
        private ErrorLogSeverity errorLogSeverity;

        ErrorCode(@NonNull String value) {
            this.value = value;
        }

        @Override
        public @NonNull String getResourceBundleKey() {
            return value;
        }

        @Override
        public ErrorLogSeverity getErrorLogSeverity() {
            // A constant's own severity wins when set; otherwise the class-level default is
            // returned.
            if (errorLogSeverity == null) {
                return NwSysNateContainerEndpointException.errorLogSeverity;
            }

            return errorLogSeverity;
        }

        @Override
        public @NonNull String getErrorType() {
            // Steps from the enum type to its enclosing exception class, so every code reports the
            // type nwsysnatecontainerendpointexception.
            return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }
}
