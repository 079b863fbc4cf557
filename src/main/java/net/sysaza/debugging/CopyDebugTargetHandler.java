package net.sysaza.debugging;

import java.util.Locale;
import java.util.Set;

import net.sysaza.dataaccess.copyservice.CopyService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Runs a record copy as a debug session, so that its logic blocks can be stepped through.
 */
public class CopyDebugTargetHandler extends DebugTargetHandler {

    /**
     * Stays empty until the copy commits. A failing run throws before this is replaced.
     */
    private Document results = new Document();

    /**
     * Used by getInstance for a real session. The prototype's session id is null.
     */
    CopyDebugTargetHandler(String sessionId) {
        super(sessionId);
    }

    /** The prototype registered for ServiceLoader. */
    public CopyDebugTargetHandler() {
        super();
    }

    /**
     * Submits the copy of a record as a debug session.
     *
     * @param ctx the request context
     * @param table the table of the record
     * @param nwId the record to copy
     * @param application the application copying it
     * @return the debug session id
     */
    public static String submitDebugBatchRequest(NwContext ctx, String table, String nwId, String application)
            throws NwException {
        // The application to copy goes under CopyApplication because submit sets "Application" to
        // the submitter's own context application.
        return submit(ctx, CopyDebugTargetHandler.class, new Document("Table", table).append("nwId", nwId)
            .append("CopyApplication", application));
    }

    @Override
    public CopyDebugTargetHandler getInstance(String sessionID) {
        return new CopyDebugTargetHandler(sessionID);
    }

    @Override
    public String getNotificationMessage(Locale locale) {
        return DebugMessageCode.COPY_NOTIFICATION_MESSAGE.getMessage(locale);
    }

    @Override
    public String getSummary(Document jobDetails, Locale locale) {
        return DebugMessageCode.COPY_SUMMARY.getMessage(locale, jobDetails.getString("Table"),
            jobDetails.getString("nwId"));
    }

    @Override
    public Document getResults(Locale locale) {
        return results;
    }

    /** Copies the record for the user and commits the copy. */
    @Override
    public boolean execute(NwContext batchJobContext, Document jobDetails) throws NwException {
        String table = jobDetails.getString("Table");
        String application = jobDetails.getString("CopyApplication");
        // The user's context is rebuilt with the lifecycle that submit stored. Its application is
        // the copy's application, not the submitter's.
        try (NwContext ctx = new NwUserContextBuilder(batchJobContext.getUser()).setTenant(batchJobContext.getTenant())
            .setZone(batchJobContext.getZone()).setLifecycle(jobDetails.getString("Lifecycle"))
            .setApplication(application).cancelLongRunningLb(false).build()) {
            // Attached before validation so every logic block the copy runs sees the debug
            // handler. The finally removes it even when the copy fails.
            attachDebugHandlerToContext(ctx, "Copy", application, batchJobContext.getTransactionId());
            try {
                CopyService copy = CopyService.getService();
                Set<String> details = copy.validateCopyRequest(ctx, table, application, null);
                String newNwId = copy.executeCopy(ctx, table, application, jobDetails.getString("nwId"), details,
                    false, null);
                // Results are set only after the commit. If the commit throws, nothing is returned
                // or notified.
                ctx.commit();
                results = ctx.buildReturnData(new Document("nwId", newNwId), null);
            } finally {
                removeDebugHandlerFromContext(ctx);
            }
        }
        // Uses the batch context, which holds the running job the summary is read from. The inner
        // context is closed by now.
        sendResultNotification(batchJobContext, results);
        // A failed run throws instead of returning false.
        return true;
    }
}
