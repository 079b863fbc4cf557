// Stand-in for the AWS auto-scaling hook of the batch job runtime: it only identifies the service to the
// AutoScalingProtectionManager stand-in.
package net.sysaza.batch;

import net.sysaza.autoscaling.AutoScalingService;

/**
 * Auto-scaling hook of the batch job runtime (stand-in).
 */
public final class BatchAutoScalingService implements AutoScalingService {

    private static final BatchAutoScalingService INSTANCE = new BatchAutoScalingService();

    private BatchAutoScalingService() {
    }

    /**
     * @return the hook
     */
    public static BatchAutoScalingService getInstance() {
        return INSTANCE;
    }
}
