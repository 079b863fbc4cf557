package net.sysaza.dataaccess.nate;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

/**
 * Entry point of NATE record data access: fetch operations, change listeners and containers.
 */
public final class NateService
{
    private static final NateService SERVICE = new NateService();

    private NateService() {
    }

    /** @return the service. */
    public static NateService getService() {
        return SERVICE;
    }

    /**
     * @param ctx the context (its nateId selects live data or a container).
     * @param spec what to read.
     * @return the fetch, ready to execute.
     */
    public FetchOperation createFetchOperation(NwContext ctx, FetchSpecification spec) throws NwException {
        throw new NwException("Not available before [DATA]");
    }

    /**
     * @param ctx the context whose changes to report.
     * @param listener the listener.
     */
    public void addDataChangeListener(NwContext ctx, DataChangeListener listener) throws NwException {
        throw new NwException("Not available before [DATA]");
    }

    /**
     * @param ctx the context naming the container (nateId).
     * @return the container, locked for this context.
     */
    public NateContainer getAndLockContainer(NwContext ctx) throws NwException {
        throw new NwException("Not available before [NATE]");
    }
}
