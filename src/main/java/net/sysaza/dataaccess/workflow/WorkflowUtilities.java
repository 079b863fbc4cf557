package net.sysaza.dataaccess.workflow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.NwFetch;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Workflow information of a table (and of a record). The workflows of a table are records of the TENANTCORE
 * metadata table {@code Workflows}: {@code {"WorkflowName", "Table", "States": ["<first state>", ...]}}. A record
 * inserted into a table that has a workflow starts an instance of the table's first workflow in its first state
 * (see {@link net.sysaza.dataaccess.NwInsert}), kept in the record as {@value #INSTANCE}:
 * {@code {"WorkflowName", "WorkflowInstanceId", "WorkflowCurrentState"}}.
 */
public final class WorkflowUtilities
{
    /** Field of a record holding its workflow instance. */
    public static final String INSTANCE = "znwWorkflowInstance";

    private WorkflowUtilities() {
    }

    /**
     * @param ctx the user's context.
     * @param table the table.
     * @return the table's workflow information.
     */
    public static List<Document> getWorkflowInformationDocList(NwContext ctx, String table) throws NwException {
        List<Document> workflows = new ArrayList<>();
        try (MetadataQuery query = new MetadataQuery()) {
            query.loadSingleData(ctx, ctx.getLifecycle(), "Workflows", "Table", table, BdmType.TENANTCORE,
                Map.of("Table", NwDataFieldType.TEXT, "Lifecycle", NwDataFieldType.TEXT));
            while (query.hasNext()) {
                workflows.add(query.getNextDocument());
            }
        }
        return workflows;
    }

    /**
     * @param ctx the user's context.
     * @param table the table.
     * @param nwId the record.
     * @return the record's workflow information: the definition of the workflow of the record's instance, with
     *     the instance under {@value #INSTANCE}; empty when the record has no instance.
     * @throws NwException when the record cannot be read.
     */
    public static List<Document> getWorkflowInformationDocList(NwContext ctx, String table, String nwId)
        throws NwException {
        NwFetch fetch = new NwFetch(ctx, table, null).setQuery(nwId).fetch();
        if (fetch.getRows() == 0) {
            throw new NwException("No record " + nwId + " in " + table);
        }
        Document instance = fetch.getjsonData().get(INSTANCE, Document.class);
        List<Document> info = new ArrayList<>();
        for (Document workflow : getWorkflowInformationDocList(ctx, table)) {
            if (instance != null && workflow.get("WorkflowName").equals(instance.get("WorkflowName"))) {
                info.add(new Document(workflow).append(INSTANCE, instance));
            }
        }
        return info;
    }

    /**
     * @param ctx the user's context.
     * @param table the table.
     * @return the table's workflow information in the client's form: {@code {"Table", "Workflows": [...]}}, empty
     *     when the table has no workflow.
     */
    public static Document getWorkflowInformationForClient(NwContext ctx, String table) throws NwException {
        List<Document> workflows = getWorkflowInformationDocList(ctx, table);
        return workflows.isEmpty() ? new Document() : new Document("Table", table).append("Workflows", workflows);
    }
}
