package net.sysaza.dataaccess.logicblocks.utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.logicblocks.lbcaller.NwSysLogicBlockException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Lookups of logic block metadata: records of the TENANTCORE table {@value #TABLE}
 * ({@code {"LogicBlock", "Lifecycle", "TableSchema", "SecurityGroup"}}).
 */
public final class LogicBlockGetUtilities
{
    /** The metadata table of logic blocks. */
    public static final String TABLE = "LogicBlocks";
    private static final Map.Entry<String, BdmType> ENTRY = Map.entry(TABLE, BdmType.TENANTCORE);

    private LogicBlockGetUtilities() {
    }

    /**
     * @param ctx the context.
     * @param logicBlock the logic block's name.
     * @return the table the block works on (TableSchema of its LogicBlocks record), null when the block is unknown.
     */
    public static String getTableSchema(NwContext ctx, String logicBlock) throws NwException {
        List<Document> found = findLogicBlocks(ctx, new Document("LogicBlock", logicBlock), 1);
        return found.isEmpty() ? null : found.get(0).getString("TableSchema");
    }

    /**
     * @param ctx the context.
     * @param logicBlock the logic block's name.
     * @return the nwId of its metadata record.
     * @throws NwException LOGIC_BLOCK_NOT_FOUND when there is none
     */
    public static String getLbNwidGivenLbName(NwContext ctx, String logicBlock) throws NwException {
        List<Document> found = findLogicBlocks(ctx, new Document("LogicBlock", logicBlock), 1);
        if (found.isEmpty()) {
            throw new NwSysLogicBlockException(NwSysLogicBlockException.ErrorCode.LOGIC_BLOCK_NOT_FOUND, logicBlock);
        }
        return found.get(0).getString("nwId");
    }

    /**
     * @param ctx the context.
     * @param filter a filter over the LogicBlocks records, null for all.
     * @param limit the most records to return, 0 for all.
     * @return the matching records.
     */
    public static List<Document> findLogicBlocks(NwContext ctx, Document filter, int limit) throws NwException {
        List<Document> found = new ArrayList<>();
        try (NwDbQueryResultSet rs = new NwDbQueryStatementLowLevelBuilder(ctx, ENTRY).setFilterCriteria(filter)
            .setFieldTypeMap(Map.of("LogicBlock", NwDataFieldType.TEXT, "TableSchema", NwDataFieldType.TEXT))
            .setSkipTenancy(true).build().execute(ctx.getDbConnection())) {
            while (rs.hasNext() && (limit == 0 || found.size() < limit)) {
                found.add(rs.next());
            }
        }
        return found;
    }
}
