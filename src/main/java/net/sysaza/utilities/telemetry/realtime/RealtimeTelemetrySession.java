package net.sysaza.utilities.telemetry.realtime;

import java.util.Map;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

/**
 * A timed telemetry session around the processing of one request.
 */
public class RealtimeTelemetrySession implements AutoCloseable
{
    /**
     * Opens a session.
     *
     * @param ctx the request's context.
     * @param type the session class.
     * @param name the session name.
     * @param dataPoints values recorded with the session.
     * @return the open session.
     */
    public static <T extends RealtimeTelemetrySession> T getInstance(NwContext ctx, Class<T> type, String name,
        Map<String, String> dataPoints) throws NwException {
        throw new NwException("Not available before [AUTH]");
    }

    /** Ends the session. */
    @Override
    public void close() throws NwException {
        throw new NwException("Not available before [AUTH]");
    }
}
