package net.sysaza.server.healthcheck;

import net.sysaza.utilities.ConfigProperties;

import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Reports on the current shutdown mode. If server is still in shutdown mode and the
 * app is not "detached" within a reasonable amount of time, then the system will report unhealthy.
 */
public class ShutdownModeHealthStatusProvider implements HealthCheckStatusProvider {
    // how long the system may be in shutdown mode before it is reported unhealthy
    private static final int SHUTDOWN_TIMEOUT = 10 * 60 * 1000; // 10 minutes in ms

    @Override
    public @NonNull String getName() {
        return "Shutdown Mode Monitor";
    }

    @Override
    public @NonNull Pair<HealthCheckStatus, String> getHealthCheckStatus() {
        String description;
        // This provider reports only HEALTHY or UNHEALTHY, never WARNING.
        HealthCheckStatus status = HealthCheckStatus.HEALTHY;

        // are we in shutdown mode and if so, have we detached? If not, look at how long we have been in shutdown mode.
        if (ConfigProperties.getShutdownMode() && !ConfigProperties.isDetached()) {
            // Time is measured from the last change of the shutdown mode timestamp. Exactly 600000
            // ms is still HEALTHY; 600001 ms is UNHEALTHY.
            long millisSinceShutdown = System.currentTimeMillis() - ConfigProperties.getShutdownModeModifiedTimestamp();

            if (millisSinceShutdown > SHUTDOWN_TIMEOUT) {
                status = HealthCheckStatus.UNHEALTHY;
                description = String.format("It has been %d ms since shutdown mode was set.", millisSinceShutdown);
            } else {
                description = "Server is not in shutdown mode or is detached.";
            }
        } else {
            description = "Server is not in shutdown mode or is detached.";
        }

        return Pair.of(status, description);
    }
}
