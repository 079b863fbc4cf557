package net.sysaza.generationhandler;

import net.sysaza.batch.BatchJobType;
import net.sysaza.batch.BatchRuntime;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Queues generation batch jobs for applications (V2_APPGEN) and logic blocks (V2_LBGEN); a server whose roles run
 * those job types picks them up.
 */
public final class GenerationBatchService
{
    private static final GenerationBatchService SERVICE = new GenerationBatchService();

    private GenerationBatchService() {
    }

    /** @return the service. */
    public static GenerationBatchService getService() {
        return SERVICE;
    }

    /**
     * @param ctx the context.
     * @param nwId the application's nwId.
     * @param generateBlocks true to generate the application's logic blocks too.
     * @return the job id.
     */
    public String queueApplicationGenerationBatchJob(NwContext ctx, String nwId, boolean generateBlocks)
        throws NwException {
        return queueApplicationGenerationBatchJob(ctx, nwId, generateBlocks, false);
    }

    /**
     * @param ctx the context.
     * @param nwId the application's nwId.
     * @param generateBlocks true to generate the application's logic blocks too.
     * @param healthCheck true for a health check run.
     * @return the job id.
     */
    public String queueApplicationGenerationBatchJob(NwContext ctx, String nwId, boolean generateBlocks,
        boolean healthCheck) throws NwException {
        return BatchRuntime.getServices().getRepository().queueJob(ctx, BatchJobType.V2_APPGEN,
            new Document("Application", nwId).append("GenerateBlocks", generateBlocks)
                .append("HealthCheck", healthCheck));
    }

    /**
     * @param ctx the context.
     * @param nwId the logic block's nwId.
     * @return the job id.
     */
    public String queueLogicBlockGenerationBatchJob(NwContext ctx, String nwId) throws NwException {
        return queueLogicBlockGenerationBatchJob(ctx, nwId, false);
    }

    /**
     * @param ctx the context.
     * @param nwId the logic block's nwId.
     * @param healthCheck true for a health check run.
     * @return the job id.
     */
    public String queueLogicBlockGenerationBatchJob(NwContext ctx, String nwId, boolean healthCheck)
        throws NwException {
        return BatchRuntime.getServices().getRepository().queueJob(ctx, BatchJobType.V2_LBGEN,
            new Document("LogicBlock", nwId).append("HealthCheck", healthCheck));
    }
}
