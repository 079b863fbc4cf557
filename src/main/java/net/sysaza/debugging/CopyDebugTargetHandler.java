package net.sysaza.debugging;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

/**
 * Submits a record copy as a debug batch session, so that its logic blocks can be stepped through.
 */
public final class CopyDebugTargetHandler {

    private CopyDebugTargetHandler() {
    }

    /**
     * Submits the copy of a record as a debug session.
     *
     * @param ctx the request context
     * @param table the table of the record
     * @param nwId the record to copy
     * @param application the application copying it
     * @return the debug session id
     */
    public static String submitDebugBatchRequest(NwContext ctx, String table, String nwId, String application)
            throws NwException {
        throw new NwException("Not available before [LB]");
    }
}
