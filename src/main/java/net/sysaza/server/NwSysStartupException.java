package net.sysaza.server;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A typed structured exception class, that holds error messages and information related to the
 * startup of the server.
 */
public class NwSysStartupException extends NwSysException
{

	/**
	 * Default severity for every code that carries none of its own.
	 */
	protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

	/**
	 * A structured enum that describes a {@link NwSysException}:
	 * {@link ErrorCodeBase}.
	 */
	public enum ErrorCode implements ErrorCodeBase
	{
		/**
		 * Each code is the resource bundle key of its message, so changing one detaches it from
		 * its text.
		 */
		CANNOT_FIND_AVAIL_PORT("STE-00000"),
		SERVER_ALREADY_STARTED("STE-00001"),
		SERVER_STARTUP_FAILED("STE-00002"),
		MISSING_CRITICAL_ARGS("STE-00003"),
		STARTUP_FAILED("STE-00004"),
		INCORRECT_SECURITY_POLICY("STE-00005");

		private String value;
		private @Nullable ErrorLogSeverity errorLogSeverity;

		ErrorCode(final @NonNull String value) {
			this.value = value;
		}

		/**
		 * Returns the key value to determine the resource bundle message.
		 * @return A String value to identify the message.
		 */
		public @NonNull String getResourceBundleKey() { return value; }

		/**
		 * Returns the Exception error log severity for this {@link ErrorCode}.
		 * If there is a specific Error Log Severity, {@link ErrorLogSeverity}, attached to the
		 * {@link ErrorCode}, that value will be returned. If no specific
		 * {@link ErrorLogSeverity} is attached the default errorLogSeverity of
		 *  {@link NwSysStartupException} will be returned.
		 * @return An {@link ErrorLogSeverity}
		 */
		public @Nullable ErrorLogSeverity getErrorLogSeverity() {
			// No constant here passes a severity, so this always returns INFO.
			return (errorLogSeverity == null) ? NwSysStartupException.errorLogSeverity :
					errorLogSeverity;
		}

		/**
		 * Returns the Error Type
		 * @return A String that identifies the parent root class.
		 */
		public @NonNull String getErrorType() {
			// A constant's declaring class is this enum, whose declaring class is the exception,
			// giving "nwsysstartupexception".
			return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
		}
	}

	/**
	 * The ground zero constructor for a {@link NwSysStartupException}.
	 * An example of usage:
	 * <pre>
	 * throw new NwSysStartupException(ErrorCode.STARTUP_FAILED,"update failed");
	 * </pre>
	 *
	 * @param errorCode the string message that represents the error code.
	 * @param args  the optional arguments to build the message.
	 */
	public NwSysStartupException(final @NonNull ErrorCode errorCode, final @Nullable String... args){
		super(errorCode,args);
	}

	/**
	 * Constructs a NwSysStartupException with the specified cause and {@link ErrorCode}.
	 * Also, the caller will set if the original message should be prepended to the main error
	 * message.
	 *
	 * @param cause the cause.
	 * @param originalMessageFirst whether the original message is prepended.
	 * @param errorCode   the error Method And short error description.
	 * @param args  the optional arguments to build the message.
	 */
	public NwSysStartupException(final @NonNull Throwable cause, final boolean originalMessageFirst, final @NonNull ErrorCode errorCode, final @Nullable String... args){
		super(cause, originalMessageFirst, errorCode,args);
	}
}
