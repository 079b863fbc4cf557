package net.sysaza.debugging;

import java.util.Locale;

import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Runs the commit of a context's NATE container as a debug session, so that its logic blocks can be stepped
 * through.
 */
public class NateCommitDebugTargetHandler extends DebugTargetHandler {

    /**
     * Stays empty until the commit succeeds. A failing run throws and leaves it empty.
     */
    private Document results = new Document();

    NateCommitDebugTargetHandler(String sessionId) {
        super(sessionId);
    }

    /** The prototype registered for ServiceLoader. */
    public NateCommitDebugTargetHandler() {
        super();
    }

    /**
     * Submits the commit of the context's container as a debug session.
     *
     * @param ctx the request context (its nateId names the container)
     * @return the debug session id
     */
    public static String submitDebugBatchRequest(NwContext ctx) throws NwException {
        // No details of its own: submit stores the context's nateId as nwNateId, and that names
        // the container to commit.
        return submit(ctx, NateCommitDebugTargetHandler.class, new Document());
    }

    @Override
    public NateCommitDebugTargetHandler getInstance(String sessionID) {
        return new NateCommitDebugTargetHandler(sessionID);
    }

    @Override
    public String getNotificationMessage(Locale locale) {
        return DebugMessageCode.NATE_COMMIT_NOTIFICATION_MESSAGE.getMessage(locale);
    }

    @Override
    public String getSummary(Document jobDetails, Locale locale) {
        return DebugMessageCode.NATE_COMMIT_SUMMARY.getMessage(locale, jobDetails.getString("nwNateId"));
    }

    @Override
    public Document getResults(Locale locale) {
        return results;
    }

    /** Commits the container of the job's nwNateId for the user. */
    @Override
    public boolean execute(NwContext batchJobContext, Document jobDetails) throws NwException {
        String nateId = jobDetails.getString("nwNateId");
        // The context is rebuilt on that nateId so getContainer resolves the submitter's
        // container, with the submitter's application and lifecycle.
        try (NwContext ctx = new NwUserContextBuilder(batchJobContext.getUser()).setTenant(batchJobContext.getTenant())
            .setZone(batchJobContext.getZone()).setNateId(nateId).setLifecycle(jobDetails.getString("Lifecycle"))
            .setApplication(jobDetails.getString("Application")).cancelLongRunningLb(false).build()) {
            // Attached before the commit so the container's logic blocks run under the debug
            // handler. The finally removes it even on failure.
            attachDebugHandlerToContext(ctx, "NATE Commit", ctx.getApplication(), batchJobContext.getTransactionId());
            try {
                NateService.getService().getContainer(ctx).commitContainer(ctx);
                // The container commit comes first, then the context's own commit. Results are set
                // only when both succeed.
                ctx.commit();
                results = ctx.buildReturnData(new Document("nwNateId", nateId), null);
            } finally {
                removeDebugHandlerFromContext(ctx);
            }
        }
        // The batch context holds the running job the summary is read from.
        sendResultNotification(batchJobContext, results);
        return true;
    }
}
