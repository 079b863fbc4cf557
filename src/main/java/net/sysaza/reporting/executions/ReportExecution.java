package net.sysaza.reporting.executions;

import net.sysaza.batch.BatchJobStatus;
import net.sysaza.dataaccess.externallinks.NwSysExternalLinkException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbInsertStatement;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.reporting.ReportRenderer;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A report execution record: inserted Queued by the reporting endpoints, then rendered by its job (the report
 * renderer attaches the output to the record) and set Completed or Failed. All writes go through the context's
 * transaction.
 */
@NwDataEnabled
public class ReportExecution extends ReportExecutionBase {

    /** Whether this object, as an update, changes only the fields it sets (see {@link ReportExecutionBuilder}). */
    private boolean patchMode;

    /**
     * @param ctx the caller's context
     * @param req the request
     * @return the inserted execution
     * @throws NwException when the insert fails
     */
    public static @NonNull ReportExecution insertReportExecution(NwContext ctx, ReportExecRequest req)
        throws NwException {
        return insert(ctx, req, false);
    }

    /**
     * Inserts an execution of a v2 (formatted) request.
     * @param ctx the caller's context
     * @param req the request
     * @return the inserted execution
     * @throws NwException when the insert fails
     */
    public static @NonNull ReportExecution insertFormattedReportExecution(NwContext ctx, ReportExecRequest req)
        throws NwException {
        return insert(ctx, req, true);
    }

    private static ReportExecution insert(NwContext ctx, ReportExecRequest req, boolean formatted) throws NwException {
        ReportExecution exec = new ReportExecution();
        exec.reportName = req.getReportName();
        exec.reportParameters = req.getReportParameters();
        exec.fileType = req.getFileType() == null ? "pdf" : req.getFileType();
        exec.formatted = formatted;
        exec.status = BatchJobStatus.QUEUED.getLabel();
        Document doc = new NwDbInsertStatement(ctx, ENTRY, NwDataUtils.objectToDocument(exec))
            .execute(ctx.getDbConnection());
        return NwDataUtils.documentToObject(ReportExecution.class, doc);
    }

    /**
     * @param id the execution's nwId
     * @param ctx the caller's context (its tenant applies)
     * @return the execution
     * @throws NwException when there is no such execution or the read fails
     */
    public static @NonNull ReportExecution getReportExecutionById(String id, NwContext ctx) throws NwException {
        try (NwDbQueryResultSet rs = new NwDbQueryStatementLowLevelBuilder(ctx, ENTRY).setNwIdFilterCriteria(id)
            .build().execute(ctx.getDbConnection())) {
            if (id == null || !rs.hasNext()) {
                throw new NwSysExternalLinkException(NwSysExternalLinkException.ErrorCode.REPORT_EXECUTION_NOT_FOUND,
                    String.valueOf(id));
            }
            return NwDataUtils.documentToObject(ReportExecution.class, rs.next());
        }
    }

    /**
     * Writes the fields set in {@code patch} onto this execution (all fields unless the patch is in patch mode).
     * @param patch the fields, from {@link ReportExecutionBuilder}
     * @param ctx the caller's context
     * @throws NwException when the write fails
     */
    public void updateStatus(ReportExecution patch, NwContext ctx) throws NwException {
        update(ctx, nwId, NwDataUtils.objectToDocument(patch), patch.patchMode);
    }

    static void update(NwContext ctx, String nwId, Document fields, boolean patch) throws NwException {
        new NwDbUpdateStatementLowLevelBuilder(ctx, ENTRY, fields).setPatchMode(patch).setNwIdFilterCriteria(nwId)
            .build().execute(ctx.getDbConnection());
    }

    /**
     * The render job of an execution (batch job {@code REPORT_EXEC}): renders the report, attaches the output and
     * sets the execution Completed, or Failed when rendering fails; commits the context.
     * @param ctx the context of the user who queued the job
     * @param details the job details (ReportExecutionId)
     * @return the job results (ReportExecutionId, Output: the attachment's name)
     * @throws NwException when the execution cannot be read or rendering fails
     */
    public static @NonNull Document runRenderJob(NwContext ctx, Document details) throws NwException {
        ReportExecution exec = getReportExecutionById(details.getString("ReportExecutionId"), ctx);
        ReportExecutionBuilder end = new ReportExecutionBuilder().setPatchMode(true);
        try {
            String output = ReportRenderer.render(ctx, exec, 0, 0);
            exec.updateStatus(end.setStatus(BatchJobStatus.COMPLETED.getLabel()).build(), ctx);
            ctx.commit();
            return new Document("ReportExecutionId", exec.nwId).append("Output", output);
        } catch (NwException | RuntimeException ex) {
            ctx.rollback("Rendering report execution " + exec.nwId + " failed");
            exec.updateStatus(end.setStatus(BatchJobStatus.FAILED.getLabel()).build(), ctx);
            ctx.commit();
            throw ex;
        }
    }

    /**
     * The fields of an update of an execution.
     */
    public static class ReportExecutionBuilder {

        private final ReportExecution patch = new ReportExecution();

        /**
         * @param printerAdjustmentId the printer adjustment ("" for none)
         * @return this builder
         */
        public ReportExecutionBuilder setPrinterAdjustmentId(String printerAdjustmentId) {
            patch.printerAdjustmentId = printerAdjustmentId;
            return this;
        }

        /**
         * @param status the execution's status
         * @return this builder
         */
        public ReportExecutionBuilder setStatus(String status) {
            patch.status = status;
            return this;
        }

        /**
         * @param patchMode true to change only the fields set, false to replace the record's fields
         * @return this builder
         */
        public ReportExecutionBuilder setPatchMode(boolean patchMode) {
            patch.patchMode = patchMode;
            return this;
        }

        /** @return the update */
        public ReportExecution build() {
            return patch;
        }
    }
}
