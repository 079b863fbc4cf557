package net.sysaza.dataaccess.logicblocks.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.sysaza.utilities.NamedThreadFactory;
import net.sysaza.utilities.NwServerLogger;

/**
 * The thread pool that runs logic blocks; sized by {@code Startup}.
 */
public final class LogicBlockExecutor {

    private static ExecutorService pool;

    private LogicBlockExecutor() {
    }

    /**
     * Creates the pool, replacing (and shutting down) one left from an earlier start.
     * @param threads number of threads
     */
    public static synchronized void initialize(int threads) {
        shutdown();
        pool = Executors.newFixedThreadPool(threads, new NamedThreadFactory("LogicBlock-"));
        NwServerLogger.info(() -> "Logic block executor started with " + threads + " threads.");
    }

    /**
     * Lets running work finish and accepts no more; does nothing when the pool was never created.
     */
    public static synchronized void shutdown() {
        if (pool != null) {
            pool.shutdown();
            pool = null;
            NwServerLogger.info(() -> "Logic block executor shut down.");
        }
    }
}
