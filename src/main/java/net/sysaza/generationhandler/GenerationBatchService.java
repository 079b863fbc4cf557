package net.sysaza.generationhandler;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

/**
 * Queues generation batch jobs for applications and logic blocks.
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
        throw new NwException("Not available before [LB]");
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
        throw new NwException("Not available before [LB]");
    }

    /**
     * @param ctx the context.
     * @param nwId the logic block's nwId.
     * @return the job id.
     */
    public String queueLogicBlockGenerationBatchJob(NwContext ctx, String nwId) throws NwException {
        throw new NwException("Not available before [LB]");
    }

    /**
     * @param ctx the context.
     * @param nwId the logic block's nwId.
     * @param healthCheck true for a health check run.
     * @return the job id.
     */
    public String queueLogicBlockGenerationBatchJob(NwContext ctx, String nwId, boolean healthCheck)
        throws NwException {
        throw new NwException("Not available before [LB]");
    }
}
