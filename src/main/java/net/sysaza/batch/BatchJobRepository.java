package net.sysaza.batch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Reads the batch job records: table {@value #TABLE} (BdmType TENANT) with the fields
 * {@value #JOB_TYPE} (a {@link BatchJobType} name), {@value #JOB_STATUS} (a {@link BatchJobStatus} name) and
 * {@value #OWNER} (the local run id of the server running the job).
 */
public class BatchJobRepository {

    static final String TABLE = "znwAsyncJobs";
    static final String JOB_TYPE = "JobType";
    static final String JOB_STATUS = "JobStatus";
    static final String OWNER = "Owner";
    private static final Map.Entry<String, BdmType> ENTRY = Map.entry(TABLE, BdmType.TENANT);
    private static final Map<String, NwDataFieldType> TYPE_MAP = Map.of(JOB_TYPE, NwDataFieldType.TEXT,
        JOB_STATUS, NwDataFieldType.TEXT, OWNER, NwDataFieldType.TEXT);

    BatchJobRepository() {
    }

    /**
     * Reads the status of one job.
     * @param ctx the caller's context (its tenant applies)
     * @param jobId the job record's nwId
     * @return the status, or null when there is no such job
     * @throws NwException when the read fails or the record holds an unknown status
     */
    public @Nullable BatchJobStatus queryStatus(NwContext ctx, String jobId) throws NwException {
        try (NwDbConnection conn = NwDbConnection.getConnection(ctx, BdmType.TENANT);
             NwDbQueryResultSet rs = new NwDbQueryStatementLowLevelBuilder(ctx, ENTRY)
                 .setNwIdFilterCriteria(jobId).setPaging(new Paging(1, 0)).build().execute(conn)) {
            if (!rs.hasNext()) {
                return null;
            }
            String status = rs.next().getString(JOB_STATUS);
            try {
                return BatchJobStatus.valueOf(String.valueOf(status));
            } catch (IllegalArgumentException ex) {
                throw new NwException("Batch job " + jobId + " has an unknown status: " + status, ex);
            }
        }
    }

    /**
     * Reads job records of all tenants through the system context.
     * @param filter the filter document
     * @param limit the most records to return
     * @return the records found
     * @throws NwException when the read fails
     */
    List<Document> findJobs(Document filter, int limit) throws NwException {
        NwContext sysCtx = NwSystemContext.getSysCtx();
        List<Document> jobs = new ArrayList<>();
        try (NwDbConnection conn = NwDbConnection.getConnection(sysCtx, BdmType.TENANT);
             NwDbQueryResultSet rs = new NwDbQueryStatementLowLevelBuilder(sysCtx, ENTRY).setFieldTypeMap(TYPE_MAP)
                 .setFilterCriteria(filter).setPaging(new Paging(limit, 0)).build().execute(conn)) {
            while (rs.hasNext()) {
                jobs.add(rs.next());
            }
        }
        return jobs;
    }
}
