package net.sysaza.dataaccess.workflow.approvals.system;

import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Who besides the assigned approver may approve a workflow step, from the tenant's workflow records:
 * <ul>
 * <li>{@code WorkflowSupervisors}: WorkflowUser (user nwId) and its PrimarySupervisor (user nwId);</li>
 * <li>{@code WorkflowEscalationConfigs}: BackupApprovers [{BackupApprover: user nwId}];</li>
 * <li>{@code WorkflowDelegates}: WorkflowUser (user nwId), Delegate (user name), DelegateStartDate and
 * DelegateEndDate (either may be empty: open).</li>
 * </ul>
 */
public final class WorkflowLogicBlocksSLM {

    /**
     * Field types for the queries. Users are IDs, and the delegate dates are DATETIME, so $lte and
     * $gte compare them as datetimes.
     */
    private static final Map<String, NwDataFieldType> TYPES = Map.of("WorkflowUser", NwDataFieldType.ID,
        "PrimarySupervisor", NwDataFieldType.ID, "Delegate", NwDataFieldType.TEXT,
        "DelegateStartDate", NwDataFieldType.DATETIME, "DelegateEndDate", NwDataFieldType.DATETIME);

    private WorkflowLogicBlocksSLM() {
    }

    /**
     * @return true when the user is a primary supervisor of the approver.
     */
    public static boolean containsUsersFromPrimarySupervisor(NwContext ctx, String approverId, String userId)
        throws NwException {
        // Both ids are in one filter, so they must be in the same supervisor record.
        return exists(ctx, "WorkflowSupervisors", null,
            new Document("WorkflowUser", approverId).append("PrimarySupervisor", userId));
    }

    /**
     * @param escalationConfigId the nwId of the step's escalation configuration (none: false).
     * @return true when the user is one of its backup approvers.
     */
    public static boolean containsEscalationConfigBackupApprovers(NwContext ctx, String escalationConfigId,
                                                                  String userId) throws NwException {
        // A null or empty configuration id answers false without a query.
        if (StringUtils.isEmpty(escalationConfigId)) {
            return false;
        }
        try (NwDbQueryResultSet rs = query(ctx, "WorkflowEscalationConfigs", escalationConfigId, null)) {
            while (rs.hasNext()) {
                // A row without BackupApprovers reads as an empty list.
                for (Document backup : rs.next().getList("BackupApprovers", Document.class, List.of())) {
                    if (userId.equals(backup.getString("BackupApprover"))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * @return true when the user (by name) is a delegate of the approver today.
     */
    public static boolean containsActiveDelegate(NwContext ctx, String approverId, String userName)
        throws NwException {
        // Both bounds are inclusive, and an empty bound is open. For example, an empty start with
        // an end of yesterday is not active; an empty start with an empty end is always active.
        String now = NwDateUtils.toISODateTimeNow();
        return exists(ctx, "WorkflowDelegates", null, new Document("WorkflowUser", approverId)
            .append("Delegate", userName)
            .append("$and", List.of(
                new Document("$or", List.of(new Document("DelegateStartDate", new Document("$empty", true)),
                    new Document("DelegateStartDate", new Document("$lte", now)))),
                new Document("$or", List.of(new Document("DelegateEndDate", new Document("$empty", true)),
                    new Document("DelegateEndDate", new Document("$gte", now)))))));
    }

    private static boolean exists(NwContext ctx, String table, String nwId, Document filter) throws NwException {
        // Only existence is tested, and the result set is closed either way.
        try (NwDbQueryResultSet rs = query(ctx, table, nwId, filter)) {
            return rs.hasNext();
        }
    }

    private static NwDbQueryResultSet query(NwContext ctx, String table, String nwId, Document filter)
        throws NwException {
        // BdmType.TENANT makes these reads go to the tenant's own workflow tables.
        return new NwDbQueryStatementLowLevelBuilder(ctx, Map.entry(table, BdmType.TENANT))
            .setNwIdFilterCriteria(nwId).setFilterCriteria(filter).setFieldTypeMap(TYPES)
            .build().execute(ctx.getDbConnection());
    }
}
