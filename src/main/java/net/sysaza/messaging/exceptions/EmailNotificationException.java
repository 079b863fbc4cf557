/*
 * Defines the exception raised when a mail provider's status event cannot be applied to a message
 * record. It has three error codes, each resolving to its own resource bundle key, and all of them
 * log at INFO severity. The code passed to the constructor is kept so callers can tell the reasons
 * apart.
 */
package net.sysaza.messaging.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * An email status notification that cannot be applied to its message record.
 */
public class EmailNotificationException extends NwSysException {

    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

    /** Why the notification was refused. */
    public enum ErrorCode implements ErrorCodeBase {
        MESSAGE_RECORD_NOT_FOUND("EMN-00001"),
        MISSING_INFORMATION("EMN-00002"),
        UNKNOWN_NOTIFICATION_TYPE("EMN-00003");

        private final String value;

        ErrorCode(final @NonNull String value) {
            this.value = value;
        }

        @Override
        public @NonNull String getResourceBundleKey() {
            return value;
        }

        @Override
        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            // Every code returns the class default INFO, since no code carries its own severity.
            return EmailNotificationException.errorLogSeverity;
        }

        @Override
        public @NonNull String getErrorType() {
            // Steps from the enum to its enclosing class, giving "emailnotificationexception".
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }

    /**
     * Kept beside the superclass's copy so that getErrorCode returns the concrete enum type and
     * callers can switch on the reason.
     */
    private final ErrorCode errorCode;

    /**
     * @param errorCode the reason.
     * @param args the message arguments.
     */
    public EmailNotificationException(final @NonNull ErrorCode errorCode, final @Nullable String... args) {
        super(errorCode, args);
        this.errorCode = errorCode;
    }

    /** @return the reason. */
    public @NonNull ErrorCode getErrorCode() {
        return errorCode;
    }
}
