package net.sysaza.reporting.printeradjustment;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.executions.ReportExecution;
import net.sysaza.reporting.executions.ReportExecutionBase;
import net.sysaza.reporting.printeradjustment.ReportPrinterAdjustment.ReportPrinterAdjustmentRequest;
import net.sysaza.server.endpoints.NwEndpointException;
import net.sysaza.utilities.exceptions.NwException;

/**
 * The checks before a printer adjustment.
 */
public final class ReportPrinterAdjustmentExecutor {

    private ReportPrinterAdjustmentExecutor() {
    }

    /**
     * Refuses users who may not change report executions, and fills the request's report fields from the execution.
     * @param ctx the caller's context
     * @param req the request
     * @throws NwException when the user may not change report executions (ENDPT-0034) or the execution does not
     *     exist
     */
    public static void performSecurityCheckAndPopulateReportFields(NwContext ctx, ReportPrinterAdjustmentRequest req)
        throws NwException {
        if (!ctx.getPermRole().authorizeRecordAction(ctx,
            BdmProcessor.createBdmProcessor(ctx, ReportExecutionBase.TABLE).getSecurityGroup(), true)) {
            throw new NwEndpointException(NwEndpointException.ErrorCode.NOT_AUTHORIZED);
        }
        req.setReportName(ReportExecution.getReportExecutionById(req.getReportExecutionId(), ctx).getReportName());
    }
}
