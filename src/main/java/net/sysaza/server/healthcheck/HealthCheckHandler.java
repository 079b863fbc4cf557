package net.sysaza.server.healthcheck;

import java.util.Collection;
import java.util.HashSet;
import java.util.ServiceLoader;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwExceptionUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Interrogates the implementation classes of HealthCheckStatusProvider to
 * obtain status using the provided data. It then creates a log message based
 * on the returned HealthCheckStatus' to indicate the health of the system.
 * The caller can tell if the overall system health is good or bad with the
 * boolean return value.
 * The worst status of all received, during invocation, is seen as the
 * overall health indicator for the system.
 */
public class HealthCheckHandler {
    // auto-detect all implementations of the HealthCheckStatusProvider interface.
    private static final Collection<HealthCheckStatusProvider> STATUS_PROVIDERS = new HashSet<>();

    static {
        // Runs once at class load. Only providers registered for ServiceLoader are found, and the
        // HashSet gives no fixed order, so log order can vary between runs.
        ServiceLoader<HealthCheckStatusProvider> loader = ServiceLoader.load(HealthCheckStatusProvider.class);
        loader.iterator().forEachRemaining(STATUS_PROVIDERS::add);
        String providerNames = STATUS_PROVIDERS.stream().map(HealthCheckStatusProvider::getName).collect(Collectors.joining(", "));
        NwServerLogger.info(() -> "Registered Health Check Status Providers: " + providerNames);
    }

    // prevent instantiation
    private HealthCheckHandler() { }

    /**
     * Performs the health check operation(s).
     * @return true if health check passed. False otherwise.
     */
    public static boolean executeHealthCheck() {
        StringBuilder logMessageBuilder = new StringBuilder();
        HealthCheckStatus worstStatusFound = HealthCheckStatus.HEALTHY;

        for (HealthCheckStatusProvider provider : STATUS_PROVIDERS) {
            Pair<HealthCheckStatus, String> statusInfo = getHealthStatusOfProvider(provider);
            HealthCheckStatus status = statusInfo.getLeft();

            // grab the worst status.
            worstStatusFound = status.compareTo(worstStatusFound) > 0 ? status : worstStatusFound;

            // add the status information to the log message.
            addStatusInfoToLogMessage(logMessageBuilder, provider.getName(), status, statusInfo.getRight());
        }

        // remove the last "\n\n" from the string.
        if (!STATUS_PROVIDERS.isEmpty()) {
            // Each provider's entry ends with "\n\n", so the last one is trimmed. The guard
            // matters because with no providers setLength(-2) would throw. In that case the
            // message is empty, the status stays HEALTHY and the method returns true.
            logMessageBuilder.setLength(logMessageBuilder.length() - 2);
        }

        /* log the overall system health at a level matching the worst status found.
        */
        Consumer<Supplier<String>> logger = switch (worstStatusFound) {
            case HEALTHY -> NwServerLogger::debug;
            case WARNING -> NwServerLogger::warning;
            case UNHEALTHY -> NwServerLogger::fatal;
        };
        logger.accept(logMessageBuilder::toString);

        // WARNING still counts as passing; only UNHEALTHY fails the check.
        return worstStatusFound != HealthCheckStatus.UNHEALTHY;
    }

    /**
     * Queries the provider from which the health status is requested. If an exception occurs
     * it is assumed the system is unhealthy. The message is populated with the exception message.
     * @param provider the provider to query status of.
     * @return Pair of HealthCheckStatus and descriptive message.
     */
    static @NonNull Pair<HealthCheckStatus, String> getHealthStatusOfProvider(@NonNull HealthCheckStatusProvider provider) {
        Pair<HealthCheckStatus, String> status;

        // Catching here keeps one failing provider from stopping the others. Errors are not caught
        // and still propagate.
        try {
            status = provider.getHealthCheckStatus();
        } catch (Exception e) {
            status = Pair.of(HealthCheckStatus.UNHEALTHY,
                    String.format("%s. Stack Trace: %s", e.getMessage(), NwExceptionUtils.prettyStackTrace(e)));
        }

        return status;
    }

    /**
     * Adds details from a HealthCheckStatus to the log message.
     * @param messageBuilder the builder which should receive the appended data
     * @param providerName the name of the provider used to identify the health status
     * @param status the health check status
     * @param statusDetails any message from the status provider.
     */
    private static void addStatusInfoToLogMessage(@NonNull StringBuilder messageBuilder, @NonNull String providerName,
                                                  @NonNull HealthCheckStatus status, @Nullable String statusDetails) {
        messageBuilder.append(providerName).append(" reported status: ").append(status).append(".");

        if (StringUtils.isNotEmpty(statusDetails)) {
            messageBuilder.append(" Additional Details: ").append(statusDetails).append(".");
        }

        messageBuilder.append("\n\n");
    }
}
