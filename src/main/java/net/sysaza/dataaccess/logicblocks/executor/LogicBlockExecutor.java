package net.sysaza.dataaccess.logicblocks.executor;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.sysaza.logicblocks.lbcaller.NwSysLogicBlockException;
import net.sysaza.utilities.NamedThreadFactory;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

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

    /**
     * Runs a logic block on the pool and waits for it.
     * @param task the run
     * @param timeoutSec the longest wait (the run is then cancelled); 0 waits until it ends
     * @param logicBlock the block's name, for messages
     * @return the task's result
     * @throws NwException the task's failure, or LOGIC_BLOCK_TIMEOUT
     */
    public static <T> T run(Callable<T> task, long timeoutSec, String logicBlock) throws NwException {
        ExecutorService current;
        synchronized (LogicBlockExecutor.class) {
            current = pool;
        }
        if (current == null) {
            throw new NwException("The logic block executor is not running");
        }
        Future<T> future = current.submit(task);
        try {
            return timeoutSec > 0 ? future.get(timeoutSec, TimeUnit.SECONDS) : future.get();
        } catch (TimeoutException ex) {
            future.cancel(true);
            throw new NwSysLogicBlockException(ex, false, NwSysLogicBlockException.ErrorCode.LOGIC_BLOCK_TIMEOUT,
                logicBlock, Long.toString(timeoutSec));
        } catch (ExecutionException ex) {
            throw NwException.checkException(ex.getCause());
        } catch (InterruptedException ex) {
            future.cancel(true);
            Thread.currentThread().interrupt();
            throw NwException.checkException(ex);
        }
    }
}
