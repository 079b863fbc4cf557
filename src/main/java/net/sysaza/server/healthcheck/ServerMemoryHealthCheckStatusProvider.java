package net.sysaza.server.healthcheck;

import net.sysaza.utilities.ConfigProperties;

import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Reports on the current server memory usage. If server is running close
 * to max amount of memory available to the JVM, the system will report a warning.
 */
public class ServerMemoryHealthCheckStatusProvider implements HealthCheckStatusProvider {
    @Override
    public @NonNull String getName() {
        return "Server Memory";
    }

    @Override
    public @NonNull Pair<HealthCheckStatus, String> getHealthCheckStatus() {
        // calculate how much of the available max JVM heap for the app is being consumed
        long usedMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        long maxMemory = Runtime.getRuntime().maxMemory();
        double percentUsed = (double) usedMemory / maxMemory;
        // The percent is a fraction and prints like 0.95, not 95.
        String description = String.format("Used memory: %d. Max memory: %d. Percent used: %.2f.", usedMemory, maxMemory, percentUsed);

        // report if the system is running close (95% by default) to the allocated max amount
        double maxPercent = ConfigProperties.getProperty(Double.class, "JVMUsedVsMaxMemoryWarningPercent", 0.95);

        HealthCheckStatus status = percentUsed > maxPercent ? HealthCheckStatus.WARNING : HealthCheckStatus.HEALTHY;
        return Pair.of(status, description);
    }
}
