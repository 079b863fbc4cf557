/*
 * Extends NwRuntimeException to give endpoints a single error code for failures while building a
 * record. It follows the same pattern as the other endpoint exceptions: one resource-bundle key
 * per code, INFO log severity unless a constant sets its own, and the error type
 * "nwendpointruntimeexception". Constructors accept no cause, a cause, or a cause plus the
 * displayCausedBy flag.
 */
package net.sysaza.server.endpoints;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwEndpointRuntimeException extends NwRuntimeException {
	public enum ErrorCode implements ErrorCodeBase {
		BUILD_RECORD_ERROR("END-00000");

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
			// Nothing in the enum sets the per-constant field, so this returns the class-wide
			// INFO.
			return this.errorLogSeverity == null ? NwEndpointRuntimeException.errorLogSeverity : this.errorLogSeverity;
		}

		@Override
		public @NonNull String getErrorType() {
			return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
		}
	}

	protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

	public NwEndpointRuntimeException(final ErrorCode errorCode, @Nullable final String... args) {
		super(errorCode, args);
	}

	public NwEndpointRuntimeException(@NonNull final Throwable throwable, final ErrorCode errorCode, @Nullable final String... args)
	{
		super(throwable, errorCode, args);
	}

	public NwEndpointRuntimeException(@NonNull final Throwable throwable, final boolean displayCausedBy,
			final ErrorCode errorCode, @Nullable final String... args) {
		super(throwable, displayCausedBy, errorCode, args);
	}

}
