/*
 * Runs a logic block on behalf of a debug batch job and keeps its JSON result so it can be sent in
 * a notification. execute reads the request body, table, nate id, application, detail application
 * and lifecycle from the job details. It builds a user context from the batch job context's user,
 * tenant and zone, and copies the debugger batch job property onto it. It then attaches a debug
 * handler, calls the logic block endpoint and parses the response entity into results. The handler
 * is detached in a finally block before the context closes, and the result notification is sent
 * only after that.
 */
package net.sysaza.debugging;

import jakarta.ws.rs.core.Response;

import java.util.Locale;

import net.sysaza.debugging.batch.DebuggerBatchJob;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.server.endpoints.LogicBlockEndpoints;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Logic block debugging handler.
 */
public class LogicBlockDebugTargetHandler extends DebugTargetHandler {
  /**
   * Starts as an empty document, so getResults returns a non-null value before execute has run; it
   * is replaced by the parsed endpoint response.
   */
  private Document results = new Document();

  LogicBlockDebugTargetHandler(String sessionId) {
    super(sessionId);
  }

  public LogicBlockDebugTargetHandler() {
    super();
  }

  @Override
  public LogicBlockDebugTargetHandler getInstance(String sessionID) {
    // Each call builds a fresh handler bound to the given session, so results are never shared
    // between sessions.
    return new LogicBlockDebugTargetHandler(sessionID);
  }

  public String getNotificationMessage(Locale locale) {
    return DebugMessageCode.LOGIC_BLOCK_NOTIFICATION_MESSAGE.getMessage(locale);
  }

  public String getSummary(Document jobDetails, Locale locale) {
    // A job without a LogicBlock entry shows "unknown" in the summary text.
    return DebugMessageCode.LOGIC_BLOCK_SUMMARY.getMessage(
            locale, jobDetails.get("LogicBlock", "unknown"));
  }

  public Document getResults(Locale locale) {
    return results;
  }

  /**
   * Executes logic block debug job.
   */
  public boolean execute(NwContext batchJobContext, Document jobDetails) throws NwException {
    Document requestBody;
    String table;
    String nateId;
    String app;
    String detailApp;
    String lifecycle;

    requestBody = jobDetails.get("RequestBody", Document.class);
    table = jobDetails.getString("Table");
    nateId = jobDetails.getString("nwNateId");
    // Application falls back to "Debug Mode" when the job details lack it; the other string fields
    // are simply null when absent.
    app = jobDetails.get("Application", "Debug Mode");
    detailApp = jobDetails.getString("DetailApplication");
    lifecycle = jobDetails.getString("Lifecycle");

    NwServerLogger.debug(
            () -> String.format("Logic block debug job starting, table=%s, debugSessionId=%s", table, getDebugSessionId()));
    try (NwContext endpointContext = new NwUserContextBuilder(batchJobContext.getUser())
            .setTenant(batchJobContext.getTenant())
            .setZone(batchJobContext.getZone())
            .setNateId(nateId)
            .setLifecycle(lifecycle)
            .setApplication(app)
            .setDetailApplication(detailApp)
            .setAsyncType(false)
            .cancelLongRunningLb(false)
            .build()) {
      // Pass the debugger batch job from the batch job context on to the endpoint context
      if (batchJobContext.hasProperty("_net.sysaza.debugging.batch.DebuggerBatchJob")) {
        // Copying the property lets code running under the endpoint context reach the same
        // debugger job; nothing is copied when the batch context lacks it.
        endpointContext.setProperty("_net.sysaza.debugging.batch.DebuggerBatchJob",
                batchJobContext.getProperty(DebuggerBatchJob.class, "_net.sysaza.debugging.batch.DebuggerBatchJob"));
      }
      attachDebugHandlerToContext(endpointContext, "Logic Block Endpoint", app,
              batchJobContext.getTransactionId());
      try (Response response =
                   LogicBlockEndpoints.runLogicBlock(endpointContext, table, requestBody.toJson())
      ) {
        // The entity is cast to String, so a non-string entity throws ClassCastException, and text
        // that is not valid JSON makes the parse throw.
        results = Document.parse((String)response.getEntity());
      } finally {
        // Runs even when the call or the parse throws, so the handler never stays attached to the
        // endpoint context.
        removeDebugHandlerFromContext(endpointContext);
      }
    }

    // Reached only if nothing above threw; any exception propagates, which skips the notification
    // and the true return.
    sendResultNotification(batchJobContext, getResults(batchJobContext.getLocale()));
    NwServerLogger.debug(
            () ->  String.format("Logic block debug job completed, table=%s, debugSessionId=%s", table, getDebugSessionId()));
    return true;
  }
}
