/*
 * Holds the general endpoint exception and its catalogue of error codes, each of which only
 * supplies a resource-bundle key. Unlike the sibling exceptions, this one has no per-constant log
 * severity: every code reports INFO. Three constructors cover a failure found by the endpoint
 * itself, a wrapped cause, and a wrapped cause plus a displayCausedBy flag handed to the base.
 */
package net.sysaza.server.endpoints;

import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwEndpointException extends NwSysException {
	/**
	 * Shared by every code, since the enum has no severity field of its own.
	 */
	private static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

	/**
	 * Most keys are "ENDPT-" plus a four-digit number, but some use the constant's name and two
	 * jump to 0500 and 0501. Check a new key against those already listed here.
	 */
	public enum ErrorCode implements net.sysaza.utilities.exceptions.ErrorCodeBase {

		EMPTY_SUPPLIED_TO_DATA_REQUEST("ENDPT-0001"),
		EMPTY_TABLE_SUPPLIED_TO_DATA_REQUEST("ENDPT-0002"),
		EMPTY_SUPPLIED_TO_FETCH_AUDIT_DATA_REQUEST("ENDPT-0003"),
		EMPTY_SUPPLIED_TO_COPY_REQUEST("ENDPT-0004"),
		NESTED_EMPTY_SUPPLIED_TO_DATA_REQUEST("ENDPT-0005"),
		ID_NOT_FOUND("ENDPT-0006"),
		RECORD_NOT_FOUND("ENDPT-0007"),
		TOO_MANY_RECORDS("ENDPT-0008"),
		ATTEMPTED_FILTER_ON_SINGLE_RECORD_REQUEST("ENDPT-0009"),
		GET_DIFF_FAILURE("ENDPT-0010"),
		TOO_MANY_DETAILS("ENDPT-0011"),
		UNKNOWN_OPERATION("ENDPT-0012"),
		PROVIDED_NATE_ID_FAILURE("ENDPT-0013"),
		MISSING_NATE_ID_FAILURE("ENDPT-0014"),
		CONTAINER_PER_RECORD_FAILURE("ENDPT-0015"),
		TEST_INSERT_FAILURE("ENDPT-0016"),
		INEFFICIENT_REQUEST("ENDPT-0017"),
		EMPTY_SUPPLIED_TO_LOGIC_BLOCK_REQUEST("ENDPT-0018"),
		EMPTY_TABLE_SUPPLIED_TO_LOGIC_BLOCK_REQUEST("ENDPT-0019"),
		MULTIPLE_DEBUG_LOGIC_BLOCKS("ENDPT-0020"),
		MULTIPLE_DEBUG_RECORDS("ENDPT-0021"),
		MULTIPLE_HD_HEADERS_CANNOT_HAVE_CHILDREN("ENDPT-0022"),
		MULTIPLE_DETAIL_TABLES("ENDPT-0023"),
		DATA_DOC_NOT_FOUND("ENDPT-0024"),
		INVALID_DOC_PARSE("ENDPT-0025"),
		EMAIL_ADDRESS_MISSING("ENDPT-0026"),
		PASSWORD_EMPTY("ENDPT-0027"),
		PASSWORD_REQUEST_INVALID("ENDPT-0028"),
		CONTAINER_PER_RECORD_NOT_SUPPORTED("ENDPT-0029"),
		CONTAINER_PER_RECORD_HD("ENDPT-0030"),
		ENDPOINT_MAXIMUM_EXCEEDED("ENDPT-0031"),
		INVALID_AGGREGATE_OPERATION("ENDPT-0032"),
		OAUTH_INVALID_REQUEST_BODY("ENDPT-0033"),
		NOT_AUTHORIZED("ENDPT-0034"),
		FILE_NOT_UPLOADED("ENDPT-0035"),
		FILE_NOT_RETRIEVABLE("ENDPT-0036"),
		AGGREGATE_RECORD_LIMIT("ENDPT-0037"),
		AGGREGATE_KEY_IN_GET_REQUEST("ENDPT-0038"),
		AGGREGATE_RESPONSE_LIMIT("ENDPT-0039"),
		LOGIC_BLOCK_SYSTEM_ERROR("ENDPT-0040"),
		NO_LOOKUP_EXISTS("ENDPT-NO_LOOKUP_EXISTS"),
		CANNOT_HANDLE_REQUEST("ENDPT-CANNOT_HANDLE_REQUEST"),
		REQUEST_FAILED("ENDPT-0041"),
		ORIGINAL_RECORD_NOT_FOUND("ENDPT-0042"),
		EMPTY_RECORD_SUPPLIED_TO_INSERT("ENDPT-0043"),
		EMPTY_RECORD_SUPPLIED_TO_UPDATE("ENDPT-0044"),
		NWID_FETCH_REQUESTED_WITHOUT_NWID("ENDPT-0500"),
		NATE_PUSH_REQUESTED_WITHOUT_NATE("ENDPT-0501"),
		TEMPLATE_FETCH_HD_INCONSISTENT("ENDPT-TEMPLATE_FETCH_HD_INCONSISTENT");

		private final String value;

		private ErrorCode(@NonNull final String value) {
			this.value = value;
		}

		@Override
		public @NonNull String getResourceBundleKey() {
			return this.value;
		}

		@Override
		public @NonNull ErrorLogSeverity getErrorLogSeverity() {
			// Always the class-wide INFO, whatever the code.
			return errorLogSeverity;
		}

		@Override
		public @NonNull String getErrorType() {
			// The enum's declaring class is this outer class, so every code reports the type
			// "nwendpointexception".
			return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
		}

	}

	/**
	 * Builds the exception without a cause, for failures the endpoint detects itself.
	 */
	public NwEndpointException(final ErrorCode errorCode, @Nullable final String... args) {
		super(errorCode, args);
	}

	/**
	 * Keeps the given Throwable as the cause, alongside the code and message arguments.
	 */
	public NwEndpointException(@NonNull final Throwable throwable, final ErrorCode errorCode, @Nullable final String... args)
	{
		super(throwable, errorCode, args);
	}

	/**
	 * Same as above, with displayCausedBy passed to the base unchanged; its effect is decided
	 * there.
	 */
	public NwEndpointException(@NonNull final Throwable throwable, final boolean displayCausedBy, final ErrorCode errorCode,
			@Nullable final String... args) {
		super(throwable, displayCausedBy, errorCode, args);
	}

}
