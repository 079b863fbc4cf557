package net.sysaza.batch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbInsertStatement;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Reads and writes the batch job records: table {@value #TABLE} (BdmType TENANT, the tenant of the user who queued
 * the job) with the fields {@value #JOB_TYPE} (a {@link BatchJobType} name), {@value #JOB_STATUS} (a
 * {@link BatchJobStatus} name), {@value #OWNER} (the local run id of the server running the job),
 * {@value #JOB_DETAILS} (what to do), {@value #RESULTS} (what the run gave) and User, Tenant, Zone, Lifecycle (whom
 * the job runs for). Writes use their own transaction.
 */
public class BatchJobRepository {

    /**
     * Every statement on this table goes through ENTRY, so all job records are read and written in
     * the TENANT BdmType.
     */
    static final String TABLE = "znwAsyncJobs";
    static final String JOB_TYPE = "JobType";
    static final String JOB_STATUS = "JobStatus";
    static final String OWNER = "Owner";
    static final String JOB_DETAILS = "JobDetails";
    static final String RESULTS = "Results";
    private static final Map.Entry<String, BdmType> ENTRY = Map.entry(TABLE, BdmType.TENANT);
    /**
     * Types the status-bearing fields as TEXT for the filters of findJobs and setStatus, which
     * match on them; their values are enum names.
     */
    private static final Map<String, NwDataFieldType> TYPE_MAP = Map.of(JOB_TYPE, NwDataFieldType.TEXT,
        JOB_STATUS, NwDataFieldType.TEXT, OWNER, NwDataFieldType.TEXT);

    /**
     * Package-private: only classes of this package create a repository.
     */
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
                 .setNwIdFilterCriteria(jobId).setPaging(Paging.LIMIT_ONE_OFFSET_ZERO).build().execute(conn)) {
            if (!rs.hasNext()) {
                return null;
            }
            String status = rs.next().getString(JOB_STATUS);
            try {
                // String.valueOf turns a missing status into "null", which no constant matches, so
                // such a record is reported as an unknown status like any other bad value.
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
        // The system context lets one query see the jobs of every tenant; the filter alone decides
        // which are returned.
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

    /**
     * Queues a job for the context's user.
     * @param ctx the user's context (user, tenant, zone and lifecycle are kept with the job)
     * @param type the job type
     * @param details what the job is to do
     * @return the job id
     * @throws NwException when the write fails
     */
    public String queueJob(NwContext ctx, BatchJobType type, Document details) throws NwException {
        // The insert is committed on this connection before the id is returned; if the insert
        // throws, commit is never reached.
        try (NwDbConnection conn = NwDbConnection.getConnection(ctx, BdmType.TENANT)) {
            String jobId = insertJob(ctx, type, details, conn);
            conn.commit();
            return jobId;
        }
    }

    /**
     * Queues a job for the context's user in the context's own transaction: the job runs once the caller commits.
     * @param ctx the user's context
     * @param type the job type
     * @param details what to do
     * @return the job id
     * @throws NwException when the write fails
     */
    public String queueJobInTransaction(NwContext ctx, BatchJobType type, Document details) throws NwException {
        // Nothing is committed here: the queued record is not committed before the caller commits,
        // and it goes away if the caller rolls back.
        return insertJob(ctx, type, details, ctx.getDbConnection());
    }

    private static String insertJob(NwContext ctx, BatchJobType type, Document details, NwDbConnection conn)
        throws NwException {
        // Every job starts QUEUED, the only status claimJob will move from.
        Document job = new Document(JOB_TYPE, type.name()).append(JOB_STATUS, BatchJobStatus.QUEUED.name())
            .append(JOB_DETAILS, details).append("User", ctx.getUser()).append("Tenant", ctx.getTenant())
            .append("Zone", ctx.getZone()).append("Lifecycle", ctx.getLifecycle());
        return new NwDbInsertStatement(ctx, ENTRY, job).execute(conn).getString("nwId");
    }

    /**
     * Reads one job of the context's tenant.
     * @param ctx the caller's context
     * @param jobId the job id
     * @return the job record, null when there is none
     * @throws NwException when the read fails
     */
    public @Nullable Document getJob(NwContext ctx, String jobId) throws NwException {
        try (NwDbConnection conn = NwDbConnection.getConnection(ctx, BdmType.TENANT);
             NwDbQueryResultSet rs = new NwDbQueryStatementLowLevelBuilder(ctx, ENTRY)
                 .setNwIdFilterCriteria(jobId).setPaging(Paging.LIMIT_ONE_OFFSET_ZERO).build().execute(conn)) {
            return rs.hasNext() ? rs.next() : null;
        }
    }

    /**
     * Moves a queued job to RUNNING, owned by this server, unless another server took it first.
     * @param jobId the job id
     * @return true when this server took the job
     * @throws NwException when the write fails
     */
    boolean claimJob(String jobId) throws NwException {
        // A compare-and-set: the update matches only while the record is still QUEUED, so when
        // servers race only one gets a row and true, and it writes its run id as Owner.
        return setStatus(jobId, BatchJobStatus.QUEUED, new Document(JOB_STATUS, BatchJobStatus.RUNNING.name())
            .append(OWNER, ConfigProperties.getLocalRunId()));
    }

    /**
     * Ends a running job.
     * @param jobId the job id
     * @param status COMPLETED or FAILED
     * @param results what the run gave
     * @throws NwException when the write fails
     */
    void finishJob(String jobId, BatchJobStatus status, Document results) throws NwException {
        // Only a RUNNING job is finished; for a job in any other status nothing is written and the
        // outcome is not reported.
        setStatus(jobId, BatchJobStatus.RUNNING, new Document(JOB_STATUS, status.name()).append(RESULTS, results));
    }

    private static boolean setStatus(String jobId, BatchJobStatus from, Document fields) throws NwException {
        NwContext sysCtx = NwSystemContext.getSysCtx();
        try (NwDbConnection conn = NwDbConnection.getConnection(sysCtx, BdmType.TENANT)) {
            // Tenancy is skipped because the system context updates jobs of any tenant; the nwId
            // and expected-status filters together select at most the one record.
            int rows = new NwDbUpdateStatementLowLevelBuilder(sysCtx, ENTRY, fields).setPatchMode(true)
                .setSkipTenancy(true).setNwIdFilterCriteria(jobId).setFilterCriteria(new Document(JOB_STATUS,
                    from.name())).setFieldTypeMap(TYPE_MAP).build().execute(conn);
            // Committed at once, so a claim by this server is committed before this method
            // returns.
            conn.commit();
            // Exactly one row means the record existed in the expected status; zero means it is
            // missing or already moved on.
            return rows == 1;
        }
    }
}
