// Stand-in for the job composer engine (scheduled test jobs), which only Startup starts and stops: it logs what it
// was asked to do.
package net.sysaza.composer;

import net.sysaza.utilities.NwServerLogger;

/**
 * The job composer engine (scheduled test jobs) (stand-in).
 */
public final class JobComposerEngine {

    private static final JobComposerEngine INSTANCE = new JobComposerEngine();
    private boolean started;

    private JobComposerEngine() {
    }

    /**
     * @return the engine
     */
    public static JobComposerEngine getInstance() {
        return INSTANCE;
    }

    /**
     * Logs the start.
     */
    public synchronized void start() {
        started = true;
        NwServerLogger.info(() -> "JobComposerEngine stand-in: asked to start.");
    }

    /**
     * Logs the stop when started; harmless otherwise.
     */
    public synchronized void stop() {
        if (started) {
            started = false;
            NwServerLogger.info(() -> "JobComposerEngine stand-in: asked to stop.");
        }
    }
}
