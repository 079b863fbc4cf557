// Stand-in for the workflow engine's automatic handler (timed transitions), which only Startup's workflow
// scheduler calls: it logs what it was asked to do.
package net.sysaza.dataaccess.workflow.autohandler;

import net.sysaza.utilities.NwServerLogger;

/**
 * Workflow auto handler (stand-in).
 */
public class WorkflowAutoHandler {

    /**
     * Logs a request to process the automatic workflow steps of all zones.
     */
    public void processAsynchronously() {
        NwServerLogger.info(() -> "WorkflowAutoHandler stand-in: asked to process all zones.");
    }

    /**
     * Logs a request to process the automatic workflow steps of one zone.
     * @param zone the zone
     */
    public void processAsynchronouslyForSingleZone(String zone) {
        NwServerLogger.info(() -> "WorkflowAutoHandler stand-in: asked to process zone " + zone);
    }
}
