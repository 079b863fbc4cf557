package net.sysaza.logicblocks.lbcaller;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A typed structured exception class, that holds error messages and information related to
 * logic blocks: their lookup, permission and run, generation jobs, the debugger and the diff tool.
 */
public class NwSysLogicBlockException extends NwSysException
{

	protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.ERROR;

	/**
	 * A structured enum that describes a {@link net.sysaza.utilities.exceptions.sys.NwSysException}:
	 * {@link ErrorCodeBase}.
	 */
	public enum ErrorCode implements ErrorCodeBase
	{
		LOGIC_BLOCK_NOT_FOUND("LB-00000"),
		NOT_AUTHORIZED("LB-00001"),
		NO_IMPLEMENTATION("LB-00002"),
		LOGIC_BLOCK_FAILED("LB-00003"),
		LOGIC_BLOCK_TIMEOUT("LB-00004"),
		DEBUG_SESSION_NOT_FOUND("LB-00005"),
		DIFF_INPUT_MISSING("LB-00006"),
		DEBUG_JOB_FAILED("LB-00007"),
		APPLICATION_NOT_FOUND("LB-00008");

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
		 *  {@link NwSysLogicBlockException} will be returned.
		 * @return An {@link ErrorLogSeverity}
		 */
		public @Nullable ErrorLogSeverity getErrorLogSeverity() {
			return (errorLogSeverity == null) ? NwSysLogicBlockException.errorLogSeverity :
					errorLogSeverity;
		}

		/**
		 * Returns the Error Type
		 * @return A String that identifies the parent root class.
		 */
		public @NonNull String getErrorType() {
			return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
		}
	}

	/**
	 * The ground zero constructor for a {@link NwSysLogicBlockException}.
	 * An example of usage:
	 * <pre>
	 * throw new NwSysLogicBlockException(ErrorCode.NOT_AUTHORIZED, logicBlockName);
	 * </pre>
	 *
	 * @param errorCode the string message that represents the error code.
	 * @param args  the optional arguments to build the message.
	 */
	public NwSysLogicBlockException(final @NonNull ErrorCode errorCode, final @Nullable String... args){
		super(errorCode,args);
	}

	/**
	 * Constructs a NwSysLogicBlockException with the specified cause and {@link ErrorCode}.
	 * Also, the caller will set if the original message should be prepended to the main error
	 * message.
	 *
	 * @param cause the cause.
	 * @param originalMessageFirst whether the original message is prepended.
	 * @param errorCode   the error Method And short error description.
	 * @param args  the optional arguments to build the message.
	 */
	public NwSysLogicBlockException(final @NonNull Throwable cause, final boolean originalMessageFirst, final @NonNull ErrorCode errorCode, final @Nullable String... args){
		super(cause, originalMessageFirst, errorCode,args);
	}
}
