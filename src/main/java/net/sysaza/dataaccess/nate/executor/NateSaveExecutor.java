package net.sysaza.dataaccess.nate.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NamedThreadFactory;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

/**
 * The thread pool that commits NATE containers asynchronously; sized by {@code Startup}.
 */
public final class NateSaveExecutor {

    private static ExecutorService pool;

    private NateSaveExecutor() {
    }

    /**
     * Creates the pool, replacing (and shutting down) one left from an earlier start.
     * @param threads number of threads
     */
    public static synchronized void initialize(int threads) {
        if (pool != null) {
            pool.shutdown();
        }
        pool = Executors.newFixedThreadPool(threads, new NamedThreadFactory("NateSave-"));
        NwServerLogger.info(() -> "NATE save executor started with " + threads + " threads.");
    }

    /**
     * Queues the commit of the context's container.
     * @param ctx the (cloned) context that owns the container
     * @return the queued job
     * @throws NwException when the pool was never initialized
     */
    public static synchronized NateSaveRunner submit(NwContext ctx) throws NwException {
        if (pool == null) {
            throw new NwException("The NATE save executor is not initialized.");
        }
        NateSaveRunner runner = new NateSaveRunner(ctx);
        pool.execute(runner);
        return runner;
    }
}
