package net.sysaza.server.healthcheck;

import net.sysaza.grizzly.WorkQueue;
import net.sysaza.utilities.ConfigProperties;

import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Reports on the current Grizzly work queue size. If the queue grows beyond the
 * configured warning or failure size, the system will report warning or unhealthy.
 */
public class GrizzlyWorkQueueHealthCheckStatusProvider implements HealthCheckStatusProvider {
    @Override
    public @NonNull String getName() {
        return "Grizzly Work Queue";
    }

    @Override
    public @NonNull Pair<HealthCheckStatus, String> getHealthCheckStatus() {
        int queueSize = WorkQueue.getQueueSize();

        int warningSize = ConfigProperties.getProperty(Integer.class, "GrizzlyWorkQueueWarningSize", 25);
        int failureSize = ConfigProperties.getProperty(Integer.class, "GrizzlyWorkQueueFailureSize", 100);

        String description = String.format("Current Grizzly Work Queue Size: %d.", queueSize);

        HealthCheckStatus status;
        // The failure size is tested first so a size above both limits reports UNHEALTHY. Both
        // tests are strict: with the defaults, 25 is HEALTHY, 26 is WARNING and 101 is UNHEALTHY.
        if (queueSize > failureSize) {
            status = HealthCheckStatus.UNHEALTHY;
        } else if (queueSize > warningSize) {
            status = HealthCheckStatus.WARNING;
        } else {
            status = HealthCheckStatus.HEALTHY;
        }

        return Pair.of(status, description);
    }
}
