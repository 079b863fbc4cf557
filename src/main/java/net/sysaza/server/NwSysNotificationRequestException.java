package net.sysaza.server;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A typed structured exception class, that holds error messages and information related to
 * notification requests.
 */
public class NwSysNotificationRequestException extends NwSysException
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
		INVALID_NOTIFICATION_MISSING_TENANT_OR_USER("NRE-00000"),
		INVALID_NOTIFICATION_MISSING_TYPE_MESSAGE_OR_SENDER("NRE-00001");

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
		 *  {@link NwSysNotificationRequestException} will be returned.
		 * @return An {@link ErrorLogSeverity}
		 */
		public @Nullable ErrorLogSeverity getErrorLogSeverity() {
			// No constant here passes a severity, so this always returns INFO.
			return (errorLogSeverity == null) ? NwSysNotificationRequestException.errorLogSeverity :
					errorLogSeverity;
		}

		/**
		 * Returns the Error Type
		 * @return A String that identifies the parent root class.
		 */
		public @NonNull String getErrorType() {
			// A constant's declaring class is this enum, whose declaring class is the exception,
			// giving "nwsysnotificationrequestexception".
			return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
		}
	}

	/**
	 * The ground zero constructor for a {@link NwSysNotificationRequestException}.
	 * An example of usage:
	 * <pre>
	 * throw new NwSysNotificationRequestException(ErrorCode.INVALID_NOTIFICATION_MISSING_TENANT_OR_USER);
	 * </pre>
	 *
	 * @param errorCode the string message that represents the error code.
	 * @param args  the optional arguments to build the message.
	 */
	public NwSysNotificationRequestException(final @NonNull ErrorCode errorCode, final @Nullable String... args){
		super(errorCode,args);
	}
}
