package net.sysaza.generationhandler;

import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.logicblocks.lbcaller.NwSysLogicBlockException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Reads and assembles the application documents the generator works from. An application is a record of the
 * TENANTCORE metadata table {@code Applications} ({@code ApplicationName}, {@code Table}, {@code SystemGroup},
 * {@code ProductModule}, optionally {@code Lifecycle}).
 */
public class GenerationPrep
{
    /**
     * @param ctx the context.
     * @param nwId the application's nwId, null to look it up by name.
     * @param application the application's name.
     * @param lifecycle the lifecycle.
     * @return the application's document, null when there is none.
     */
    public Document fetchAppDoc(NwContext ctx, String nwId, String application, String lifecycle) throws NwException {
        try (MetadataQuery query = new MetadataQuery()) {
            query.loadSingleData(ctx, lifecycle, "Applications", nwId != null ? "nwId" : "ApplicationName",
                nwId != null ? nwId : application, BdmType.TENANTCORE, Map.of("ApplicationName", NwDataFieldType.TEXT,
                    "Lifecycle", NwDataFieldType.TEXT));
            return query.hasNext() ? query.getNextDocument() : null;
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
