// Stand-in for the processor of compensating NATE transactions (queue manager), which only Startup starts and stops: it logs what it
// was asked to do.
package net.sysaza.dataaccess.nate;

import net.sysaza.utilities.NwServerLogger;

/**
 * The processor of compensating NATE transactions (queue manager) (stand-in).
 */
public final class CompensatingTransactionProcessor {

    private static final CompensatingTransactionProcessor INSTANCE = new CompensatingTransactionProcessor();
    private boolean started;

    private CompensatingTransactionProcessor() {
    }

    /**
     * @return the processor
     */
    public static CompensatingTransactionProcessor getInstance() {
        return INSTANCE;
    }

    /**
     * Logs the start.
     */
    public synchronized void start() {
        started = true;
        NwServerLogger.info(() -> "CompensatingTransactionProcessor stand-in: asked to start.");
    }

    /**
     * Logs the stop when started; harmless otherwise.
     */
    public synchronized void stop() {
        if (started) {
            started = false;
            NwServerLogger.info(() -> "CompensatingTransactionProcessor stand-in: asked to stop.");
        }
    }
}
