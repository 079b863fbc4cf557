// Stand-in for the AWS auto-scaling hook of the workflow engine: it only identifies the service to the
// AutoScalingProtectionManager stand-in.
package net.sysaza.dataaccess.workflow.autohandler;

import net.sysaza.autoscaling.AutoScalingService;

/**
 * Auto-scaling hook of the workflow engine (stand-in).
 */
public final class WorkflowAutoScalingService implements AutoScalingService {

    private static final WorkflowAutoScalingService INSTANCE = new WorkflowAutoScalingService();

    private WorkflowAutoScalingService() {
    }

    /**
     * @return the hook
     */
    public static WorkflowAutoScalingService getInstance() {
        return INSTANCE;
    }
}
