// Stand-in for the AWS auto-scaling hook of the async task service: it only identifies the service to the
// AutoScalingProtectionManager stand-in.
package net.sysaza.asynctasks;

import net.sysaza.autoscaling.AutoScalingService;

/**
 * Auto-scaling hook of the async task service (stand-in).
 */
public final class AsyncTaskScalingService implements AutoScalingService {

    private static final AsyncTaskScalingService INSTANCE = new AsyncTaskScalingService();

    private AsyncTaskScalingService() {
    }

    /**
     * @return the hook
     */
    public static AsyncTaskScalingService getInstance() {
        return INSTANCE;
    }
}
