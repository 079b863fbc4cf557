package net.sysaza.utilities.telemetry;

/**
 * The telemetry (performance tracking) session a request belongs to, kept as a context property: the client's
 * performance-tracking session id (header NwPerformanceTrackingSessionId).
 */
public class TelemetryContextInfo
{
    /** The context property that holds it. */
    public static final String CONTEXT_KEY = "NwPerformanceTrackingSessionId";

    private final String sessionId;

    /** @param sessionId the client's performance-tracking session id. */
    public TelemetryContextInfo(String sessionId) {
        this.sessionId = sessionId;
    }

    /** @return the client's performance-tracking session id. */
    public String getSessionId() {
        return sessionId;
    }
}
