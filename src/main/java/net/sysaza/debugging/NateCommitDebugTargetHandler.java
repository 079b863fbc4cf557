package net.sysaza.debugging;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

/**
 * Submits the commit of a context's NATE container as a debug batch session, so that its logic blocks can be
 * stepped through.
 */
public final class NateCommitDebugTargetHandler {

    private NateCommitDebugTargetHandler() {
    }

    /**
     * Submits the commit of the context's container as a debug session.
     *
     * @param ctx the request context (its nateId names the container)
     * @return the debug session id
     */
    public static String submitDebugBatchRequest(NwContext ctx) throws NwException {
        throw new NwException("Not available before [LB]");
    }
}
