package net.sysaza.debugging.batch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sysaza.debugging.DebugTargetHandler;
import net.sysaza.logicblocks.lbcaller.NwSysLogicBlockException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Runs one debug session (a V2_DEBUG batch job) on this server through the handler its details name, and keeps the
 * debugger commands that reach the session while it runs (Redis channel nw_debug).
 */
public class DebuggerBatchJob {

    /**
     * Sessions running on this server, shared by all jobs. An entry lives only while its handler
     * executes.
     */
    private static final Map<String, DebuggerBatchJob> RUNNING = new ConcurrentHashMap<>();

    private final String sessionId;
    /**
     * Guarded by its own lock because handleCommand is called from another thread while run
     * executes.
     */
    private final List<Document> commands = new ArrayList<>();
    private Document jobDetails = new Document();

    /** @param sessionId the debug session id (the batch job id). */
    public DebuggerBatchJob(String sessionId) {
        this.sessionId = sessionId;
    }

    /** @return the session running on this server, null when it does not run here. */
    public static DebuggerBatchJob getRunning(String sessionId) {
        return RUNNING.get(sessionId);
    }

    /** @return the details of the job. */
    public Document getJobDetails() {
        return jobDetails;
    }

    /**
     * Runs the session to completion.
     * @param ctx the context of the user who submitted it
     * @param details what to run
     * @return the results (with "DebugCommands", the commands received while it ran)
     */
    public Document run(NwContext ctx, Document details) throws NwException {
        // Set before the handler runs so the notification summary can read it.
        jobDetails = details;
        String target = details.getString("DebugTarget");
        DebugTargetHandler handler = DebugTargetHandler.forTarget(target, sessionId);
        // An unknown target fails before the session is registered as running.
        if (handler == null) {
            throw new NwSysLogicBlockException(NwSysLogicBlockException.ErrorCode.DEBUG_JOB_FAILED, sessionId,
                "no debug handler " + target);
        }
        // sendResultNotification finds this job through this property.
        ctx.setProperty(DebugTargetHandler.BATCH_JOB_PROPERTY, this);
        RUNNING.put(sessionId, this);
        try {
            handler.execute(ctx, details);
        } finally {
            // Removed even on failure. Commands arriving later for the session are only traced.
            RUNNING.remove(sessionId);
        }
        synchronized (commands) {
            // Copies both the results and the command list, so appending DebugCommands leaves the
            // handler's own results unchanged.
            return new Document(handler.getResults(ctx.getLocale())).append("DebugCommands", new ArrayList<>(commands));
        }
    }

    /** Keeps a debugger command sent to the session (stepping runs inside generated code: the stand-in's part). */
    public void handleCommand(Document command) {
        NwServerLogger.debug(() -> "Debug session " + sessionId + " command: " + command.toJson());
        synchronized (commands) {
            commands.add(command);
        }
    }
}
