package net.sysaza.utilities.telemetry.realtime;

import java.util.Map;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.telemetry.TelemetryContextInfo;

/**
 * A timed telemetry session around the processing of one request: closing it logs (debug level) its name, duration,
 * data points and the client's performance-tracking session, if any.
 */
public class RealtimeTelemetrySession implements AutoCloseable
{
    private String name;
    private Map<String, String> dataPoints;
    private TelemetryContextInfo trackingInfo;
    private long start;

    /** For {@link #getInstance}. */
    public RealtimeTelemetrySession() {
    }

    /**
     * Opens a session. The client's performance-tracking session id of the context is kept in the context as a
     * {@link TelemetryContextInfo} (property {@value TelemetryContextInfo#CONTEXT_KEY}).
     *
     * @param ctx the request's context.
     * @param type the session class (with a public no-argument constructor).
     * @param name the session name.
     * @param dataPoints values recorded with the session.
     * @return the open session.
     */
    public static <T extends RealtimeTelemetrySession> T getInstance(NwContext ctx, Class<T> type, String name,
        Map<String, String> dataPoints) throws NwException {
        T session;
        try {
            session = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new NwException("Cannot open telemetry session " + type.getName(), ex);
        }
        TelemetryContextInfo info = ctx.getProperty(TelemetryContextInfo.class, TelemetryContextInfo.CONTEXT_KEY);
        if (info == null && ctx.getPerformanceTrackingSessionId() != null) {
            info = new TelemetryContextInfo(ctx.getPerformanceTrackingSessionId());
            ctx.setProperty(TelemetryContextInfo.CONTEXT_KEY, info);
        }
        RealtimeTelemetrySession opened = session;
        opened.name = name;
        opened.dataPoints = dataPoints;
        opened.trackingInfo = info;
        opened.start = System.nanoTime();
        return session;
    }

    /** Ends the session and logs its duration. */
    @Override
    public void close() throws NwException {
        long micros = (System.nanoTime() - start) / 1000;
        NwServerLogger.debug(() -> String.format("Telemetry %s: %d.%03d ms %s%s", name, micros / 1000, micros % 1000,
            dataPoints, trackingInfo == null ? "" : " tracking session " + trackingInfo.getSessionId()));
    }
}
