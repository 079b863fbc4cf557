/*
 * Runs a two-step generation health check whose first step's result is the second step's input.
 * executeSubmit resolves the named logic block and application to their nwIds, queues a generation
 * batch job for each, inserts a HealthCheck record, commits, and returns the two job ids and the
 * record id. executeCheck takes that same document back, looks up both job statuses and reads the
 * record, returning the job status labels with the record's workflow state and instance id.
 */
package net.sysaza.server.healthcheck;

import java.util.Map;

import net.sysaza.batch.BatchJobRepository;
import net.sysaza.batch.BatchJobStatus;
import net.sysaza.batch.BatchRuntime;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.NwInsert;
import net.sysaza.dataaccess.logicblocks.utilities.LogicBlockGetUtilities;
import net.sysaza.generationhandler.GenerationBatchService;
import net.sysaza.generationhandler.GenerationPrep;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.server.NwSysHealthCheckGenException;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class HealthCheckGenHandler {

  /**
   * Pairs the HealthCheck collection with the tenant data model type; waitForWorkflow queries the
   * same collection that executeSubmit inserts into.
   */
  private static Map.Entry<String, BdmType> healthCheckEntry = Map.entry("HealthCheck", BdmType.TENANT);

  private HealthCheckGenHandler() {
  }

  public static Document executeSubmit(NwContext nwCtx, Document doc) throws NwException {
    String logicBlock = doc.getString("LogicBlock");
    String application = doc.getString("Application");
    // isAnyEmpty is true for null as well as "", so an absent key is rejected the same way as a
    // blank one.
    if (StringUtils.isAnyEmpty(logicBlock, application)) {
      throw new NwSysHealthCheckGenException(NwSysHealthCheckGenException.ErrorCode.INVALID_HEALTHCHECK);
    }

    String nwId = LogicBlockGetUtilities.getLbNwidGivenLbName(nwCtx, logicBlock);

    GenerationPrep prep = new GenerationPrep();
    String nwIdApp = prep.fetchAppDoc(nwCtx, null, application, nwCtx.getLifecycle()).getString("nwId");

    GenerationBatchService gen = GenerationBatchService.getService();
    String appGenJobId = gen.queueApplicationGenerationBatchJob(nwCtx, nwIdApp, true, true);
    String lbGenJobId = gen.queueLogicBlockGenerationBatchJob(nwCtx, nwId, true);

    // A null or empty id from either queue call counts as a failed submission; the other job may
    // already have been queued by then.
    if (StringUtils.isAnyEmpty(appGenJobId, lbGenJobId)) {
      throw new NwSysHealthCheckGenException(NwSysHealthCheckGenException.ErrorCode.FAILED_JOB_SUBMISSION);
    }

    NwInsert insert = new NwInsert(nwCtx, "HealthCheck", new Document("Description", "TEST"));
    insert.insert();
    String insertedId = insert.getInsertedId();

    // Commits the context's pending work before returning the ids that a later executeCheck will
    // look up.
    nwCtx.commit();

    // The keys mirror the request keys, so this document can be passed straight to executeCheck.
    return new Document("Application", appGenJobId)
      .append("LogicBlock", lbGenJobId)
      .append("Workflow", insertedId);
  }

  public static Document executeCheck(NwContext nwCtx, Document doc) throws NwException {
    String lbJobId = doc.getString("LogicBlock");
    String appJobId = doc.getString("Application");
    String insertedId = doc.getString("Workflow");

    // All three ids from executeSubmit's result must be present.
    if (StringUtils.isAnyEmpty(lbJobId, appJobId, insertedId)) {
      throw new NwSysHealthCheckGenException(NwSysHealthCheckGenException.ErrorCode.INVALID_HEALTHCHECK);
    }

    BatchJobRepository jobRepository = BatchRuntime.getServices().getRepository();
    BatchJobStatus lbJobStatus = jobRepository.queryStatus(nwCtx, lbJobId);
    if (lbJobStatus == null) {
      throw new NwSysHealthCheckGenException(NwSysHealthCheckGenException.ErrorCode.CANNOT_FIND_HEALTHCHECK_JOB, lbJobId);
    }

    BatchJobStatus appJobStatus = jobRepository.queryStatus(nwCtx, appJobId);
    if (appJobStatus == null) {
      throw new NwSysHealthCheckGenException(NwSysHealthCheckGenException.ErrorCode.CANNOT_FIND_HEALTHCHECK_JOB, appJobId);
    }

    Document workflowDoc = waitForWorkflow(nwCtx, insertedId);

    // A record without a znwWorkflowInstance subdocument yields an empty Document, so Workflow and
    // WorkflowInstanceId come back null instead of throwing.
    Document workflow = workflowDoc.get("znwWorkflowInstance", new Document());

    return new Document("Application", appJobStatus.getLabel())
      .append("LogicBlock", lbJobStatus.getLabel())
      .append("Workflow", workflow.getString("WorkflowCurrentState"))
      .append("WorkflowInstanceId", workflow.getString("WorkflowInstanceId"));

  }

  /**
   * Makes a single query with no retry or delay, returning the first record whose nwId matches or
   * throwing CANNOT_FIND_HEALTHCHECK_RECORD.
   */
  private static Document waitForWorkflow(NwContext nwCtx, String insertedId) throws NwException {
    try (final NwDbConnection nwDbConn = NwDbConnection.getConnection(nwCtx, BdmType.TENANT)) {
      try(final NwDbQueryResultSet query =
        new NwDbQueryStatementLowLevelBuilder(nwCtx, healthCheckEntry)
          .setNwIdFilterCriteria(insertedId)
          .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
          .build()
          .execute(nwDbConn)) {

        if (query.hasNext()) {
          return query.next();
        } else {
          throw new NwSysHealthCheckGenException(NwSysHealthCheckGenException.ErrorCode.CANNOT_FIND_HEALTHCHECK_RECORD, insertedId);
        }
      }
    }
  }
}
