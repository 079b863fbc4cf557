package net.sysaza.dataaccess.workflow;

import java.util.List;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Workflow information of a table (and of a record).
 */
public final class WorkflowUtilities
{
    private WorkflowUtilities() {
    }

    /**
     * @param ctx the user's context.
     * @param table the table.
     * @return the table's workflow information.
     */
    public static List<Document> getWorkflowInformationDocList(NwContext ctx, String table) throws NwException {
        throw new NwException("Not available before [V0]");
    }

    /**
     * @param ctx the user's context.
     * @param table the table.
     * @param nwId the record.
     * @return the record's workflow information.
     */
    public static List<Document> getWorkflowInformationDocList(NwContext ctx, String table, String nwId)
        throws NwException {
        throw new NwException("Not available before [V0]");
    }

    /**
     * @param ctx the user's context.
     * @param table the table.
     * @return the table's workflow information in the client's form.
     */
    public static Document getWorkflowInformationForClient(NwContext ctx, String table) throws NwException {
        throw new NwException("Not available before [V0]");
    }
}
