package net.sysaza.generationhandler;

import java.util.Map;

import net.sysaza.dataaccess.applications.ApplicationDataItemRequest;
import net.sysaza.logicblocks.lbcaller.NwSysLogicBlockException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Reads and assembles the application documents the generator works from: records of the TENANTCORE table
 * Applications ({@code {"ApplicationName", "Table", "Lifecycle", ...}}).
 */
public class GenerationPrep
{
    /**
     * @param ctx the context.
     * @param nwId the application's nwId, null to look it up by name.
     * @param application the application's name.
     * @param lifecycle the lifecycle; when given, a record naming another lifecycle does not match.
     * @return the application's document, null when there is none.
     */
    public Document fetchAppDoc(NwContext ctx, String nwId, String application, String lifecycle) throws NwException {
        Document filter = nwId != null ? new Document() : new Document("ApplicationName", application);
        if (StringUtils.isNotEmpty(lifecycle)) {
            filter.append("$or", java.util.List.of(new Document("Lifecycle", lifecycle),
                new Document("Lifecycle", new Document("$empty", null))));
        }
        try (NwDbQueryResultSet rs = new NwDbQueryStatementLowLevelBuilder(ctx,
            ApplicationDataItemRequest.APPLICATIONS).setNwIdFilterCriteria(nwId).setFilterCriteria(filter)
            .setFieldTypeMap(Map.of("ApplicationName", NwDataFieldType.TEXT, "Lifecycle", NwDataFieldType.TEXT))
            .setSkipTenancy(true).setPaging(new Paging(1, 0)).build().execute(ctx.getDbConnection())) {
            return rs.hasNext() ? rs.next() : null;
        }
    }

    /**
     * @param ctx the context.
     * @param nwId the application's nwId.
     * @return the application's document as the generator gets it.
     * @throws NwException APPLICATION_NOT_FOUND when there is no such application
     */
    public Document generateAppDoc(NwContext ctx, String nwId) throws NwException {
        Document app = fetchAppDoc(ctx, nwId, null, null);
        if (app == null) {
            throw new NwSysLogicBlockException(NwSysLogicBlockException.ErrorCode.APPLICATION_NOT_FOUND, nwId);
        }
        return app;
    }
}
