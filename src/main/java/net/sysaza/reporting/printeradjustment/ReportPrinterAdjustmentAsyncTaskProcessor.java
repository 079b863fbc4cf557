package net.sysaza.reporting.printeradjustment;

import net.sysaza.asynctasks.AsyncTaskService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbInsertStatement;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.reporting.ReportRenderer;
import net.sysaza.reporting.executions.ReportExecution;
import net.sysaza.reporting.executions.ReportExecution.ReportExecutionBuilder;
import net.sysaza.reporting.printeradjustment.ReportPrinterAdjustment.ReportPrinterAdjustmentRequest;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Printer adjustments: {@link #submit} stores the adjustment, links it to the execution (PrinterAdjustmentId) and
 * queues an async task; the task ({@link #execute}, on an async server) has the renderer write the output again
 * shifted by the offsets.
 */
public class ReportPrinterAdjustmentAsyncTaskProcessor implements AsyncTaskService.TaskProcessor {

    /**
     * Stores the adjustment and queues its task, in the context's transaction (the caller commits).
     * @param ctx the caller's context
     * @param req the checked request
     * @return the adjustment
     * @throws NwException when a write fails
     */
    public ReportPrinterAdjustment submit(NwContext ctx, ReportPrinterAdjustmentRequest req) throws NwException {
        ReportPrinterAdjustment adj = new ReportPrinterAdjustment();
        adj.reportExecutionId = req.getReportExecutionId();
        adj.reportName = req.getReportName();
        adj.offsetX = req.getReportAdjustmentOffsetX();
        adj.offsetY = req.getReportAdjustmentOffsetY();
        adj = NwDataUtils.documentToObject(ReportPrinterAdjustment.class, new NwDbInsertStatement(ctx,
            ReportPrinterAdjustment.ENTRY, NwDataUtils.objectToDocument(adj)).execute(ctx.getDbConnection()));
        ReportExecution.getReportExecutionById(adj.reportExecutionId, ctx).updateStatus(new ReportExecutionBuilder()
            .setPrinterAdjustmentId(adj.nwId).setPatchMode(true).build(), ctx);
        AsyncTaskService.getExecutionInstance().submit(ctx, getClass(), new Document("PrinterAdjustmentId", adj.nwId));
        return adj;
    }

    /**
     * Writes the execution's output shifted by the adjustment, and commits.
     * @param ctx the context of the user who submitted the adjustment
     * @param details PrinterAdjustmentId
     * @return the results (Output: the attachment written)
     * @throws NwException when the adjustment or execution cannot be read or the output cannot be written
     */
    @Override
    public Document execute(NwContext ctx, Document details) throws NwException {
        ReportPrinterAdjustment adj;
        try (NwDbQueryResultSet rs = new NwDbQueryStatementLowLevelBuilder(ctx, ReportPrinterAdjustment.ENTRY)
            .setNwIdFilterCriteria(details.getString("PrinterAdjustmentId")).build().execute(ctx.getDbConnection())) {
            if (!rs.hasNext()) {
                throw new NwException("Printer adjustment " + details.getString("PrinterAdjustmentId") + " not found");
            }
            adj = NwDataUtils.documentToObject(ReportPrinterAdjustment.class, rs.next());
        }
        String output = ReportRenderer.render(ctx, ReportExecution.getReportExecutionById(adj.reportExecutionId, ctx),
            adj.offsetX, adj.offsetY);
        ctx.commit();
        return new Document("Output", output);
    }
}
