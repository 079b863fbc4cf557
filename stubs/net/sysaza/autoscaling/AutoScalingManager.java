// Stand-in for the AWS auto-scaling manager, which sets the instance's scale-in protection from the services'
// activity: it only logs what it is asked to do.
package net.sysaza.autoscaling;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.sysaza.utilities.NwServerLogger;

/**
 * Auto-scaling manager (stand-in).
 */
public final class AutoScalingManager {

    private static AutoScalingManager instance;
    private final List<AutoScalingService> services;
    private final int delaySec;

    private AutoScalingManager(Collection<AutoScalingService> services, int delaySec) {
        this.services = List.copyOf(services);
        this.delaySec = delaySec;
    }

    /**
     * Creates the manager.
     * @param services the services to watch
     * @param delaySec seconds between checks
     * @return the manager
     */
    public static synchronized AutoScalingManager initInstance(Collection<AutoScalingService> services,
        int delaySec) {
        instance = new AutoScalingManager(services, delaySec);
        return instance;
    }

    /**
     * @return the manager, or null when none was created
     */
    public static synchronized AutoScalingManager getInstance() {
        return instance;
    }

    /**
     * Logs the start; there is no auto-scaling group to protect.
     */
    public void start() {
        NwServerLogger.info(() -> "AutoScalingManager stand-in: asked to watch " + services.size()
            + " service(s) every " + delaySec + " s; no auto-scaling group here.");
    }

    /**
     * Logs the shutdown.
     * @param timeout how long the caller allows
     * @param unit the unit of timeout
     */
    public void shutdown(int timeout, TimeUnit unit) {
        NwServerLogger.info(() -> "AutoScalingManager stand-in: asked to shut down.");
    }
}
