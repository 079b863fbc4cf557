package net.sysaza.batch;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NamedThreadFactory;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

/**
 * A service that polls the batch job records on its own thread; start and shutdown are safe in any order.
 */
abstract class BatchPoller {

    /** One poll of the job records. */
    @FunctionalInterface
    interface Pass {
        void run() throws NwException;
    }

    private final String name;
    private final List<ScheduledFuture<?>> passes = new ArrayList<>();
    private ScheduledExecutorService executor;

    BatchPoller(String name) {
        this.name = name;
    }

    /** Schedules the passes of this service with {@link #every}. */
    abstract void schedulePasses();

    /**
     * Starts polling; does nothing when already started.
     */
    public synchronized void start() {
        if (executor != null) {
            return;
        }
        executor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(name + "-"));
        schedulePasses();
        NwServerLogger.info(() -> name + " started.");
    }

    /**
     * Runs a pass every delaySec seconds (at least 1); a pass is skipped in shutdown mode and its failure is logged.
     */
    final void every(int delaySec, String passName, Pass pass) {
        int delay = Math.max(1, delaySec);
        passes.add(executor.scheduleWithFixedDelay(() -> {
            if (ConfigProperties.getShutdownMode()) {
                return;
            }
            NwServerLogger.setContext(name, name);
            try {
                pass.run();
            } catch (Exception ex) {
                NwServerLogger.warning(() -> name + " " + passName + " pass failed: " + ex.getMessage(), ex);
            }
        }, delay, delay, TimeUnit.SECONDS));
    }

    /** Cancels the scheduled passes; a pass already running completes. */
    final synchronized void cancelPasses() {
        passes.forEach(pass -> pass.cancel(false));
        passes.clear();
    }

    /**
     * Stops polling and waits for a running pass; does nothing when never started.
     * @param timeout how long to wait
     * @param unit the unit of timeout
     */
    public synchronized void shutdown(int timeout, TimeUnit unit) {
        if (executor == null) {
            return;
        }
        cancelPasses();
        executor.shutdown();
        try {
            if (!executor.awaitTermination(timeout, unit)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException ex) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
        executor = null;
        NwServerLogger.info(() -> name + " shut down.");
    }
}
