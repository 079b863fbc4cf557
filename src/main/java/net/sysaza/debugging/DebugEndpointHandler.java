package net.sysaza.debugging;

import net.sysaza.batch.BatchJobStatus;
import net.sysaza.batch.BatchRuntime;
import net.sysaza.logicblocks.lbcaller.NwSysLogicBlockException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.pubsub.RedisPubHandler;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Serves a debugger request {@code {"DebugSession": id[, "Command": ...]}} of the session's user: a command is sent
 * to the session (Redis channel nw_debug when Redis is configured, else to this server's sessions); the answer is the
 * session's state: no results while it is queued or running, then its results, or its errors when it failed.
 */
public class DebugEndpointHandler {

    /**
     * One publisher shared by all requests.
     */
    private static final RedisPubHandler PUBLISHER = new RedisPubHandler();

    private final NwContext ctx;
    private final Document request;
    private Document results;

    /**
     * @param ctx the user's context
     * @param request the request body
     */
    public DebugEndpointHandler(NwContext ctx, Document request) {
        this.ctx = ctx;
        this.request = request;
    }

    /** @return false when the session is unknown or failed (see {@link #getResults()}). */
    public boolean processRequest() throws NwException {
        String sessionId = request.getString("DebugSession");
        // An empty or missing id is not looked up and ends as not found.
        Document job = StringUtils.isEmpty(sessionId) ? null
            : BatchRuntime.getServices().getRepository().getJob(ctx, sessionId);
        // A session of another user gets the same answer as a missing one.
        if (job == null || !StringUtils.equals(job.getString("User"), ctx.getUser())) {
            // When the id is absent, String.valueOf puts "null" into the message.
            results = ctx.buildReturnData(null, new NwSysLogicBlockException(
                NwSysLogicBlockException.ErrorCode.DEBUG_SESSION_NOT_FOUND, String.valueOf(sessionId)));
            return false;
        }
        if (request.get("Command") != null) {
            // Only the session id and the command are forwarded. Other request fields are dropped.
            String message = new Document("DebugSession", sessionId).append("Command", request.get("Command")).toJson();
            // With distributed caching the command is published, so whichever server runs the
            // session gets it. Otherwise only sessions on this server can receive it.
            if (!ConfigProperties.getSkipCache() && StringUtils.isNotEmpty(ConfigProperties.getDistCachePath())) {
                PUBLISHER.publish("nw_debug", message);
            } else {
                DebugMessageHandler.handleMessage(message);
            }
        }
        // The state comes from the job as read before the command was sent, so a command's effect
        // shows only on a later request.
        Document jobResults = job.get("Results", new Document());
        switch (BatchJobStatus.valueOf(job.getString("JobStatus"))) {
            case COMPLETED:
                results = new Document("Status", DebugStatus.COMPLETED.getValue()).append("DebugSession", sessionId)
                    .append("Results", jobResults);
                return true;
            case FAILED:
            // A cancelled session is reported as FAILED.
            case CANCELLED:
                results = new Document("Status", DebugStatus.FAILED.getValue()).append("DebugSession", sessionId)
                    .append("ErrorMessages", jobResults.get("ErrorMessages"));
                return false;
            // Queued or running gives null results but true, which sets it apart from an unknown
            // or failed session.
            default:
                results = null;
                return true;
        }
    }

    /** @return the answer, null while the session runs. */
    public @Nullable Document getResults() {
        return results;
    }
}
