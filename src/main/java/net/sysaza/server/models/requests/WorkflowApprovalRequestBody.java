/*
 * Identifies an inline workflow approval by its approval ID, its transaction ID and the requesting
 * user's ID, plus an approval type. All four are required in the schema and are plain public
 * strings with no format check.
 */
package net.sysaza.server.models.requests;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "WorkflowApprovalRequest")
public class WorkflowApprovalRequestBody {
	@Schema(name = "WorkflowApprovalId", example = "b056ce5c-e7b8-11ea-9aff-06e388651251", description = "WorkflowApprovalId of the Inline Approval in which the Worklist records and Backup Approval info will be returned from.", required = true)
	public String workflowApprovalId;
	
	@Schema(name = "WorkflowTransactionId", example = "9abdve5c-e7b8-21sf-9aff-06e388651251", description = "WorkflowTransactionId of the Inline Approval in which the Worklist records and Backup Approval info will be returned from.", required = true)
	public String workflowTransactionId;
	
	@Schema(name = "InlineApprover", example = "e433addv-e7b8-wq23-7sdf-06e388651251", description = "NwId of the User who is Requesting the Inline Workflow Approval info.", required = true)
	public String inlineApprover;
	
	/**
	 * A String rather than an enum, so values other than Single and Multiple are not rejected
	 * here; per its description, Single returns every worklist document of the approval and
	 * Multiple only those tied to the approver.
	 */
	@Schema(name = "ApprovalType", example = "Single", description = "If Single, the Response will be all the WorkList Documents related to the Approval, along with information about if the current user (InlineApprover) has some ability to Backup Approve. If Multiple, the Response will be the WorkList Documents only related to the InlineApprover, along with information regarding if they're a backup.", required = true)
	public String approvalType;
	
}
