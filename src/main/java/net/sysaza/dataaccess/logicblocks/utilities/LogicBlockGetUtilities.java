package net.sysaza.dataaccess.logicblocks.utilities;

import net.sysaza.metadata.framework.MetadataService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Lookups of logic block metadata.
 */
public final class LogicBlockGetUtilities
{
    private LogicBlockGetUtilities() {
    }

    /**
     * @param ctx the context.
     * @param logicBlock the logic block's name.
     * @return the table the block works on (TableSchema of its LogicBlocks record), null when the block is unknown.
     */
    public static String getTableSchema(NwContext ctx, String logicBlock) throws NwException {
        Document record = MetadataService.getFetchingService().getRecord(ctx, "LogicBlocks", "LogicBlock", logicBlock);
        return record == null ? null : record.getString("TableSchema");
    }

    /**
     * @param ctx the context.
     * @param logicBlock the logic block's name.
     * @return the nwId of its metadata record.
     */
    public static String getLbNwidGivenLbName(NwContext ctx, String logicBlock) throws NwException {
        throw new NwException("Not available before [LB]");
    }
}
