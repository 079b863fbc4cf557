package net.sysaza.server;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A typed structured exception class, that holds error messages and information related to
 * system messages.
 */
public class NwSysSystemMessageException extends NwSysException
{

	protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

	/**
	 * A structured enum that describes a {@link NwSysException}:
	 * {@link ErrorCodeBase}.
	 */
	public enum ErrorCode implements ErrorCodeBase
	{
		/**
		 * Unlike the sibling exception classes, these codes are plain integers. Their bundle key
		 * is the zero-padded number with no prefix.
		 */
		SYSTEM_MESSAGE_MESSAGE_MISSING(0),
		EFFECTIVE_FROM_DATE_MISSING(1),
		EFFECTIVE_THROUGH_DATE_MISSING(2),
		MESSAGE_SEVERITY_MISSING(3),
		MESSAGE_TYPE_MISSING(4);

		/**
		 * Formatted to five digits for the key: 3 becomes "00003".
		 */
		private int value;
		private @Nullable ErrorLogSeverity errorLogSeverity;

		ErrorCode(final @NonNull int value) {
			this.value = value;
		}

		/**
		 * Returns the key value to determine the resource bundle message.
		 * <p>
		 * Format of value is %05d
		 * @return A String value to identify the message.
		 */
		public @NonNull String getResourceBundleKey() { return String.format("%05d",value); }

		/**
		 * Returns the specific Error Log Severity, {@link ErrorLogSeverity}, attached to this
		 * {@link ErrorCode}, or null if none is attached.
		 * @return An {@link ErrorLogSeverity}
		 */
		public @Nullable ErrorLogSeverity getErrorLogSeverity() {
			// No constant passes a severity, so this returns INFO and never null.
			return (errorLogSeverity == null) ? NwSysSystemMessageException.errorLogSeverity :
					errorLogSeverity;
		}

		/**
		 * Returns the Error Type
		 * @return A String that identifies the parent root class.
		 */
		public @NonNull String getErrorType() {
			// Gives "nwsyssystemmessageexception", the enclosing class name in lower case.
			return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
		}
	}

	/**
	 * The ground zero constructor for a {@link NwSysSystemMessageException}.
	 * An example of usage:
	 * <pre>
	 * throw new NwSysSystemMessageException(ErrorCode.MESSAGE_TYPE_MISSING);
	 * </pre>
	 *
	 * @param errorCode the string message that represents the error code.
	 */
	public NwSysSystemMessageException(final @NonNull ErrorCode errorCode){
		// Passes no message arguments, unlike the varargs constructor below.
		super(errorCode);
	}

	/**
	 * Constructs a NwSysSystemMessageException with the specified {@link ErrorCode}.
	 *
	 * @param errorCode   the error Method And short error description.
	 * @param args the optional arguments to build the message.
	 */
	public NwSysSystemMessageException(final @NonNull ErrorCode errorCode, final @Nullable String... args){
		super(errorCode,args);
	}

	/**
	 * Constructs a NwSysSystemMessageException with the specified cause and {@link ErrorCode}.
	 *
	 * @param cause the cause.
	 * @param errorCode   the error Method And short error description.
	 * @param args the optional arguments to build the message.
	 */
	public NwSysSystemMessageException(final @NonNull Throwable cause, final @NonNull ErrorCode errorCode, final @Nullable String... args){
		super(cause, errorCode,args);
	}
}
