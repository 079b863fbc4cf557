/*
 * Documentation-only schema of the bulk inline workflow approval response: an array of entries,
 * each pairing one WorkList record with three flags for the inline approver's backup rights on it.
 */
package net.sysaza.server.models.responses;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import org.bson.Document;

/**
 * Swagger schema of the inline workflow approval data (POST /v1/WorkflowApproval/bulk).
 */
@Schema(name = "WorkflowApprovalResponse")
public class WorkflowApprovalResponseBody {

    @ArraySchema(schema = @Schema(implementation = InlineWorkflowApproval.class))
    @Schema(name = "InlineWorkflowApprovalResponse", description = "One entry per WorkList record of the requested approvals.")
    public InlineWorkflowApproval[] inlineWorkflowApprovalResponse;

    /** One WorkList record and the inline approver's backup rights on it. */
    @Schema(name = "InlineWorkflowApproval")
    public static class InlineWorkflowApproval {
        /**
         * Held as a BSON Document, so the record's fields have no fixed Java type.
         */
        @Schema(name = "WorkList", description = "The WorkList record.")
        public Document workList;

        /**
         * The three flags are primitive booleans, so every entry has a value for each, false by
         * default.
         */
        @Schema(name = "PrimarySupervisor", description = "The inline approver is a primary supervisor of the approver.")
        public boolean primarySupervisor;

        @Schema(name = "EscalationConfigSupervisor", description = "The inline approver is a backup approver of the step's escalation configuration.")
        public boolean escalationConfigSupervisor;

        @Schema(name = "ActiveDelegate", description = "The inline approver is an active delegate of the approver.")
        public boolean activeDelegate;
    }
}
