// Stand-in for the AWS auto-scaling group's scale-in protection: no auto-scaling group, no shutdown tag; it keeps
// the services registered with it.
package net.sysaza.autoscaling;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Scale-in protection of this instance (stand-in).
 */
public final class AutoScalingProtectionManager {

    private static final AutoScalingProtectionManager INSTANCE = new AutoScalingProtectionManager();
    private final List<AutoScalingService> services = new CopyOnWriteArrayList<>();

    private AutoScalingProtectionManager() {
    }

    /**
     * @return the manager
     */
    public static AutoScalingProtectionManager getInstance() {
        return INSTANCE;
    }

    /**
     * @return false: there is no auto-scaling group to carry a shutdown tag
     */
    public boolean getShutdownModeTag() {
        return false;
    }

    /**
     * @return false: this instance is not in an auto-scaling group
     */
    public boolean isInAutoScalingGroup() {
        return false;
    }

    /**
     * Registers a service (once).
     * @param service the service
     */
    public void addService(AutoScalingService service) {
        if (!services.contains(service)) {
            services.add(service);
        }
    }

    /**
     * @return the registered services
     */
    public Collection<AutoScalingService> getServices() {
        return services;
    }
}
