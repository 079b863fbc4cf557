package net.sysaza.reporting.executions;

import java.util.Map;

import net.sysaza.batch.BatchJobType;
import net.sysaza.batch.BatchRuntime;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The fields of a report execution, a record of table {@value #TABLE} (BdmType TENANT), and the queueing of its
 * render job (batch job type {@link BatchJobType#REPORT_EXEC}, run by the ASYNC servers).
 */
@NwDataEnabled
public class ReportExecutionBase {

    /** The table of report executions. */
    public static final String TABLE = "ReportExecutions";
    static final Map.Entry<String, BdmType> ENTRY = Map.entry(TABLE, BdmType.TENANT);
    static final String STATUS = "ReportExecutionStatus";

    @NwDataField(key = "nwId", nullable = true)
    String nwId;

    @NwDataField(key = "ReportName", nullable = true)
    String reportName;

    @NwDataField(key = "ReportParameters", nullable = true)
    Document reportParameters;

    @NwDataField(key = "FileType", nullable = true)
    String fileType;

    @NwDataField(key = "ReportFormatted", nullable = true)
    Boolean formatted;

    @NwDataField(key = STATUS, nullable = true)
    String status;

    @NwDataField(key = "PrinterAdjustmentId", nullable = true)
    String printerAdjustmentId;

    @NwDataField(key = "znwAsyncJobsId", nullable = true)
    String batchJobId;

    /**
     * Queues the render job of this execution in the context's transaction (it runs once the caller commits) and
     * notes the job on the record.
     * @param ctx the caller's context
     * @throws NwException when the writes fail
     */
    public void submitAsyncJob(NwContext ctx) throws NwException {
        batchJobId = BatchRuntime.getServices().getRepository().queueJobInTransaction(ctx, BatchJobType.REPORT_EXEC,
            new Document("ReportExecutionId", nwId));
        ReportExecution.update(ctx, nwId, new Document("znwAsyncJobsId", batchJobId), true);
    }

    /** @return the render job's id, null before it is queued */
    public @Nullable String getBatchJobId() {
        return batchJobId;
    }

    /** @return the record's nwId */
    public String getNwId() {
        return nwId;
    }

    /** @return the report's name */
    public String getReportName() {
        return reportName;
    }

    /** @return the report's parameters, null when none */
    public @Nullable Document getReportParameters() {
        return reportParameters;
    }
}
