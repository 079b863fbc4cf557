package net.sysaza.dataaccess.workflow;

import java.util.List;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.bson.Document;

/**
 * A WorkList record: one approval step of a workflow transaction, assigned to an approver.
 */
@NwDataEnabled
public class WorklistDataModel {

    @NwDataField(key = "nwId")
    private String nwId;

    @NwDataField(key = "WorkflowApprovalId")
    private String workflowApprovalId;

    @NwDataField(key = "WorkflowTransactionId")
    private String workflowTransactionId;

    /** The nwId of the approver's user record. */
    @NwDataField(key = "ApproverName", type = NwDataFieldType.ID)
    private String approverName;

    @NwDataField(key = "WorklistStatus")
    private String worklistStatus;

    /** The steps so far; the first one's WorkflowUser is the user name of the original approver. */
    @NwDataField(key = "WorklistAuditTrail", type = NwDataFieldType.SUBTABLE)
    private List<Document> worklistAuditTrail;

    /** The nwId of the step's WorkflowEscalationConfigs record. */
    @NwDataField(key = "EscalationConfig", type = NwDataFieldType.ID)
    private String escalationConfig;

    /** @return the nwId of the approver's user record. */
    public String getApproverName() {
        return approverName;
    }

    /** @return the status (e.g. DELEGATED). */
    public String getWorklistStatus() {
        return worklistStatus;
    }

    /** @return the audit trail entries. */
    public List<Document> getWorklistAuditTrail() {
        return worklistAuditTrail;
    }

    /** @return the nwId of the escalation configuration. */
    public String getEscalationConfig() {
        return escalationConfig;
    }
}
