/*
 * Declares an exception for data-export endpoints and its two error codes, built on NwException
 * rather than the NwSysException base its neighbours use. Codes use readable names as
 * resource-bundle keys, and the log severity falls back to INFO when a constant sets none. The
 * error type resolves to "nwdataexportendpointsexception".
 */
package net.sysaza.server.endpoints;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwDataExportEndpointsException extends NwException {
	protected static final ErrorLogSeverity exErrorLogSeverity = ErrorLogSeverity.INFO;

	public enum ErrorCode implements net.sysaza.utilities.exceptions.ErrorCodeBase {

		NO_DATA_FOUND("NoDataFound"),
		INVALID_REQUEST("InvalidRequest");

		private String value;
		private net.sysaza.utilities.exceptions.ErrorLogSeverity errorLogSeverity;

		private ErrorCode(@NonNull final String value) {
			this.value = value;
		}

		@Override
		public @NonNull String getResourceBundleKey() {
			return this.value;
		}

		@Override
		public @Nullable ErrorLogSeverity getErrorLogSeverity() {
			return this.errorLogSeverity == null ? exErrorLogSeverity : this.errorLogSeverity;
		}

		@Override
		public @NonNull String getErrorType() {
			return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
		}

	}

	/**
	 * Accepts any ErrorCodeBase, not only this class's own codes.
	 */
	public NwDataExportEndpointsException(final ErrorCodeBase error, final String... args) {
		super(error, args);
	}
}
