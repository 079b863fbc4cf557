/*
 * Defines the system exception that the workflow approval endpoint raises for malformed requests.
 * Each error is identified by a WAEE code that doubles as its resource bundle key. Severity falls
 * back to the class-level INFO when a constant has none of its own.
 */
package net.sysaza.server.endpoints;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class WorkflowApprovalEndpointException extends NwSysException {
    /**
     * Default severity that ErrorCode returns when a constant carries no severity.
     */
    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

    /**
     * params fill the message for the code; INCORRECT_INLINE_APPROVAL is raised with the received
     * and the expected approval type.
     */
    public WorkflowApprovalEndpointException(ErrorCode errorCode, @Nullable String... params) {
        super(errorCode, params);
    }

    public enum ErrorCode implements ErrorCodeBase {
        EMPTY_INLINE_WORKFLOW_REQ("WAEE-1001"),
        EMPTY_WORKFLOW_APPROVAL_ID("WAEE-1002"),
        EMPTY_WORKFLOW_TRANSACTION_ID("WAEE-1003"),
        EMPTY_INLINE_APPROVER("WAEE-1004"),
        EMPTY_APPROVAL_TYPE("WAEE-1005"),
        INCORRECT_INLINE_APPROVAL("WAEE-1006"),

        ;

        private String value;
        private ErrorLogSeverity errorLogSeverity;

        ErrorCode(@NonNull String value) {
            this.value = value;
        }

        @Override
        public @NonNull String getResourceBundleKey() {
            return value;
        }

        @Override
        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            // The enum constructor sets only value, so this field is null for every constant and
            // INFO is returned.
            return errorLogSeverity == null ? WorkflowApprovalEndpointException.errorLogSeverity : errorLogSeverity;
        }

        @Override
        public @NonNull String getErrorType() {
            // Steps from the enum to its enclosing class, giving
            // "workflowapprovalendpointexception" as the error type.
            return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }

}
