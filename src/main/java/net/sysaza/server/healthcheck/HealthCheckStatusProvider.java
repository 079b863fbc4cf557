package net.sysaza.server.healthcheck;

import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Used to define health check status logic. The system will auto-identify
 * implementations of this interface and use them to obtain an overall status
 * for the health of the system. It is possible to specify that a service be
 * WARNING but not UNHEALTHY. The worst status of all received, during invocation,
 * is seen as the overall health indicator for the system.
 */
public interface HealthCheckStatusProvider {
    /**
     * Name of an instance.
     * @return name for this health check instance
     */
    @NonNull String getName();

    /**
     * Gets the HealthStatus of the provider. A message can be provided but it is left up to the implementation to
     * clearly provide reasoning for a WARNING or UNHEALTHY.
     * @return Pair of HealthCheckStatus and descriptive message.
     */
    @NonNull Pair<HealthCheckStatus, String> getHealthCheckStatus();
}
