package net.sysaza.metadata.studio;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * The caller's pending metadata work: its NATE containers (TENANT table NateContainers, the caller's tenant) still
 * PENDING whose SaveType is one of those asked for (saveforlater: saved by the user, autosave: saved by the
 * studio), created by the caller.
 */
public final class PendingMetadataHandler {

    private static final Map.Entry<String, BdmType> NATE_CONTAINERS = Map.entry("NateContainers", BdmType.TENANT);

    private PendingMetadataHandler() {
    }

    /**
     * @param ctx the caller's context
     * @param saveTypes the save types to include
     * @return one entry per save type asked for: the list of its containers, oldest first
     */
    public static Document getPendingRecords(final NwContext ctx, final Set<String> saveTypes) throws NwException {
        Document result = new Document();
        for (String saveType : new TreeSet<>(saveTypes)) {
            result.put(saveType, new ArrayList<Document>());
        }
        Document filter = new Document("nwCreatedByUser", ctx.getUser()).append("NateContainerState", "PENDING")
            .append("SaveType", new Document("$in", new ArrayList<>(saveTypes)));
        try (NwDbQueryResultSet rs = new NwDbQueryStatementLowLevelBuilder(ctx, NATE_CONTAINERS)
                .setFilterCriteria(filter)
                .setFieldTypeMap(Map.of("nwCreatedByUser", NwDataFieldType.TEXT, "NateContainerState",
                    NwDataFieldType.TEXT, "SaveType", NwDataFieldType.TEXT))
                .setSortOrder(List.of("nwCreatedDate"))
                .build().execute(ctx.getDbConnection())) {
            while (rs.hasNext()) {
                Document container = rs.next();
                result.getList(container.getString("SaveType"), Document.class).add(container);
            }
        }
        return result;
    }
}
