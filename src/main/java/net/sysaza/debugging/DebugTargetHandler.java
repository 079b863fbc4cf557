package net.sysaza.debugging;

import java.util.Locale;
import java.util.ServiceLoader;

import net.sysaza.batch.BatchJobType;
import net.sysaza.batch.BatchRuntime;
import net.sysaza.debugging.batch.DebuggerBatchJob;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.server.ProcessNotificationRequests;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * A kind of debug run (logic block request, NATE commit, record copy). Submitting one queues a debug batch job
 * (type V2_DEBUG) whose id is the debug session id; a server with the ASYNC role runs it through the handler named
 * in its details ("DebugTarget": the handler's simple class name), a prototype registered for
 * {@link ServiceLoader}. The handler runs the target to completion for the user (stepping inside generated logic
 * block code is the generator stand-in's part), and its results are stored with the job and sent to the user as a
 * notification.
 */
public abstract class DebugTargetHandler {

    /** The context property holding the handler of a debug run; endpoints submit no new debug run when it is set. */
    public static final String DEBUG_HANDLER_PROPERTY = "debugHandler";
    /** The context property holding the running {@link DebuggerBatchJob}. */
    public static final String BATCH_JOB_PROPERTY = "_net.sysaza.debugging.batch.DebuggerBatchJob";

    /**
     * Null for ServiceLoader prototypes, set for handlers made by getInstance.
     */
    private final String debugSessionId;

    protected DebugTargetHandler(String sessionId) {
        this.debugSessionId = sessionId;
    }

    /** The prototype registered for ServiceLoader. */
    protected DebugTargetHandler() {
        // ServiceLoader creates providers through a public no-argument constructor, so each
        // subclass exposes one that calls this.
        this(null);
    }

    /** @return a new handler for the debug session. */
    public abstract DebugTargetHandler getInstance(String sessionID);

    /**
     * Runs the target to completion.
     * @param batchJobContext the context of the user who submitted the debug run
     * @param jobDetails what to run
     * @return true when the run completed
     */
    public abstract boolean execute(NwContext batchJobContext, Document jobDetails) throws NwException;

    /** @return the results of the run. */
    public abstract Document getResults(Locale locale);

    /** @return a one-line summary of what was debugged. */
    public abstract String getSummary(Document jobDetails, Locale locale);

    /** @return the text of the notification sent when the run ends. */
    public abstract String getNotificationMessage(Locale locale);

    /** @return the debug session id (the batch job id). */
    public String getDebugSessionId() {
        return debugSessionId;
    }

    /**
     * Queues a debug run.
     * @param ctx the user's context
     * @param handler the handler class that runs it
     * @param details what to run
     * @return the debug session id
     */
    protected static String submit(NwContext ctx, Class<? extends DebugTargetHandler> handler, Document details)
        throws NwException {
        // Appends to the caller's document. DebugTarget must be the handler's simple name because
        // forTarget matches on it. Lifecycle and Application let execute rebuild the user's
        // context.
        details.append("DebugTarget", handler.getSimpleName()).append("nwNateId", ctx.getNateId())
            .append("Application", ctx.getApplication()).append("DetailApplication", ctx.getDetailApplicationName())
            .append("Lifecycle", ctx.getLifecycle());
        // The queued job's id becomes the debug session id.
        String sessionId = BatchRuntime.getServices().getRepository().queueJob(ctx, BatchJobType.V2_DEBUG, details);
        NwServerLogger.debug(() -> "Debug session " + sessionId + " submitted for " + handler.getSimpleName());
        return sessionId;
    }

    /** @return a new handler of the named kind for the session, null when no such handler is registered. */
    public static DebugTargetHandler forTarget(String target, String sessionId) {
        // Each call loads and instantiates fresh prototypes. If two handlers share a simple name,
        // the first one listed wins.
        for (DebugTargetHandler prototype : ServiceLoader.load(DebugTargetHandler.class)) {
            if (prototype.getClass().getSimpleName().equals(target)) {
                // The prototype only creates the handler. The returned instance carries the
                // session id.
                return prototype.getInstance(sessionId);
            }
        }
        return null;
    }

    /** Marks the context as running under this debug handler. */
    protected void attachDebugHandlerToContext(NwContext ctx, String targetName, String application,
        String transactionId) {
        // Replaces any handler already set. The endpoints read this property to refuse new debug
        // runs from inside one.
        ctx.setProperty(DEBUG_HANDLER_PROPERTY, this);
        NwServerLogger.debug(() -> String.format("Debug session %s: %s, application %s, batch transaction %s",
            debugSessionId, targetName, application, transactionId));
    }

    /** Ends the context's debug mode. */
    protected void removeDebugHandlerFromContext(NwContext ctx) {
        // Called from finally blocks, so the context leaves debug mode even when the run fails.
        ctx.setProperty(DEBUG_HANDLER_PROPERTY, null);
    }

    /** Notifies the user of the end of the run ({@link ProcessNotificationRequests#notifyUser}). */
    protected void sendResultNotification(NwContext ctx, Document results) throws NwException {
        // Present only on the context DebuggerBatchJob.run set it on. Elsewhere the summary is
        // null.
        DebuggerBatchJob job = ctx.getProperty(DebuggerBatchJob.class, BATCH_JOB_PROPERTY);
        Locale locale = ctx.getLocale();
        ProcessNotificationRequests.notifyUser(ctx, "Debugger", getNotificationMessage(locale),
            new Document("DebugSession", debugSessionId)
                .append("Summary", job == null ? null : getSummary(job.getJobDetails(), locale))
                .append("Results", results));
    }
}
