package net.sysaza.dataaccess.logicblocks.utilities;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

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
     * @return the nwId of its metadata record.
     */
    public static String getLbNwidGivenLbName(NwContext ctx, String logicBlock) throws NwException {
        throw new NwException("Not available before [LB]");
    }
}
