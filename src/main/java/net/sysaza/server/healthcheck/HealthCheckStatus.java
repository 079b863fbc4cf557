package net.sysaza.server.healthcheck;

/**
 * Defines the health check status of the system, ordered from best to worst.
 */
public enum HealthCheckStatus {
    /**
     * HealthCheckHandler compares constants with compareTo to pick the worst status, so new values
     * must keep the best-to-worst order.
     */
    HEALTHY,
    WARNING,
    UNHEALTHY
}
