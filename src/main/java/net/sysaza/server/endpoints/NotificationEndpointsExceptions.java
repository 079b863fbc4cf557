/*
 * Defines the exception the notification endpoint throws when a mark-as-read request fails
 * validation, together with its error codes. Each code carries a resource-bundle key, and the
 * error type is the outer class's simple name in lower case, "notificationendpointsexceptions".
 */
package net.sysaza.server.endpoints;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NotificationEndpointsExceptions extends NwSysException {
	public static enum ErrorCode implements ErrorCodeBase {
		EMPTY_REQUEST("NEE-1001"),
		REQUEST_NOT_VALID("NEE-1002"),
		REQUEST_LIST_NOT_STRING("NEE-1003"),
		NOT_A_SEVERITY("NEE-1004");

		private String value;
		private ErrorLogSeverity errorLogSeverity;

		private ErrorCode(@NonNull final String value) {
			this.value = value;
		}

		@Override
		public @NonNull String getResourceBundleKey() {
			return this.value;
		}

		@Override
		public @Nullable ErrorLogSeverity getErrorLogSeverity() {
			// Nothing in the enum assigns the per-constant severity, so this returns the
			// class-wide INFO default.
			return this.errorLogSeverity == null ? NotificationEndpointsExceptions.errorLogSeverity : this.errorLogSeverity;
		}

		@Override
		public @NonNull String getErrorType() {
			return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
		}
	}

	protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

	public NotificationEndpointsExceptions(final ErrorCode errorCode, @Nullable final String... args) {
		super(errorCode, args);
	}
}
