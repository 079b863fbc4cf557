package net.sysaza.server;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A typed structured exception class, that holds error messages and information related to
 * incoming requests.
 */
public class NwSysIncomingRequestException extends NwSysException
{

	/**
	 * Default severity for codes built with the one-argument constructor.
	 */
	protected static final ErrorLogSeverity exceptionErrorLogSeverity = ErrorLogSeverity.INFO;

	/**
	 * A structured enum that describes a {@link net.sysaza.utilities.exceptions.sys.NwSysException}:
	 * {@link ErrorCodeBase}.
	 */
	public enum ErrorCode implements ErrorCodeBase
	{
		APPLICATION_NOT_FOUND("IRE-00000"),
		DATA_ITEM_NOT_FOUND("IRE-00001"),
		DATA_DOC_NULL("IRE-00002"),
		NO_DATA_ITEMS("IRE-00003"),
		NO_DATA_FOUND("IRE-00004"),
		/**
		 * These three share the key IRE-00004 and so one message. They differ only in logged
		 * severity: INFO, ERROR and WARNING.
		 */
		NO_DATA_FOUND_ERROR("IRE-00004",ErrorLogSeverity.ERROR),
		NO_DATA_FOUND_WARNING("IRE-00004",ErrorLogSeverity.WARNING),
		/**
		 * Logged as WARNING rather than the class default.
		 */
		NO_UPDATED_RECORDS("IRE-00005",ErrorLogSeverity.WARNING),
		UPDATE_DOCUMENT_FAILED("IRE-00006"),
		DELETE_DOCUMENT_FAILED("IRE-00007"),
		INVALID_DOCUMENT_PARSE_FAILURE("IRE-00008"),
		BUSINESS_RULE_REQUEST_FAILURE("IRE-00009"),
		INSERT_FAILURE("IRE-00010"),
		/**
		 * Logic block codes start at 10000, and the rollback code at 20000, apart from the data
		 * request codes.
		 */
		LOGIC_BLOCK_INSERT_ACTION_ERROR("IRE-10000"),
		LOGIC_BLOCK_UPDATE_ACTION_ERROR("IRE-10001"),
		LOGIC_BLOCK_DELETE_ACTION_ERROR("IRE-10002"),
		NATE_ROLLBACK_FAILURE("IRE-20000");

		private String value;
		private ErrorLogSeverity errorLogSeverity;

		ErrorCode(final @NonNull String value) {
			this.value = value;
		}

		/**
		 * Used by constants that log at a severity other than the INFO default.
		 */
		ErrorCode(final @NonNull String value, final @NonNull ErrorLogSeverity errorLogSeverity) {
			this.value = value;
			this.errorLogSeverity = errorLogSeverity;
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
		 * {@link ErrorLogSeverity} is attached the default exceptionErrorLogSeverity of
		 *  {@link NwSysIncomingRequestException} will be returned.
		 * @return An {@link ErrorLogSeverity}
		 */
		public @Nullable ErrorLogSeverity getErrorLogSeverity() {
			// Null only for one-argument constants, which fall back to INFO.
			return (errorLogSeverity == null) ? exceptionErrorLogSeverity :
					errorLogSeverity;
		}

		/**
		 * Returns the Error Type
		 * @return A String that identifies the parent root class.
		 */
		public @NonNull String getErrorType() {
			// Gives "nwsysincomingrequestexception", the enum's enclosing class name in lower
			// case.
			return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
		}
	}

	/**
	 * The ground zero constructor for a {@link NwSysIncomingRequestException}.
	 * An example of usage:
	 * <pre>
	 * throw new NwSysIncomingRequestException(ErrorCode.UPDATE_DOCUMENT_FAILED,"update failed");
	 * </pre>
	 *
	 * @param errorCode the string message that represents the error code.
	 * @param args  the optional arguments to build the message.
	 */
	public NwSysIncomingRequestException(final @NonNull ErrorCode errorCode, final @Nullable String... args){
		super(errorCode,args);
	}

	/**
	 * Constructs a NwSysIncomingRequestException with the specified cause and {@link ErrorCode}.
	 *
	 * @param cause the cause.
	 * @param errorCode   the error Method And short error description.
	 * @param args the optional arguments to build the message.
	 */
	public NwSysIncomingRequestException(final @NonNull Throwable cause, final @NonNull ErrorCode errorCode,final @Nullable String... args){
		super(cause,errorCode,args);
	}

	/**
	 * Constructs a NwSysIncomingRequestException with the specified cause and {@link ErrorCode}.
	 * Also, the caller will set if the original message should be prepended to the main error
	 * message.
	 *
	 * @param cause the cause.
	 * @param originalMessageFirst whether the original message is prepended.
	 * @param errorCode   the error Method And short error description.
	 * @param args  the optional arguments to build the message.
	 */
	public NwSysIncomingRequestException(final @NonNull Throwable cause, final boolean originalMessageFirst, final @NonNull ErrorCode errorCode, final @Nullable String... args){
		super(cause, originalMessageFirst, errorCode,args);
	}
}
