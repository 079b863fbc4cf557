package net.sysaza.logicblocks.utilities;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.dataaccess.logicblocks.utilities.LogicBlockGetUtilities;
import net.sysaza.generationhandler.GenerationBatchService;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Queues a logic block generation job for every logic block (LogicBlocks record) a filter matches.
 */
public final class GenAllLBByFilterUtility
{
    private GenAllLBByFilterUtility() {
    }

    /**
     * @param ctx the caller's context.
     * @param filter the filter over the LogicBlocks records (LogicBlock, TableSchema, Lifecycle...), null for all.
     * @param data the input record.
     * @return the input record with "GenerationJobs": the ids of the queued jobs.
     */
    public static @NonNull LogicBlockOutput generateByFilter(NwContext ctx, @Nullable Document filter,
        @Nullable Document data) throws NwException {
        List<String> jobIds = new ArrayList<>();
        for (Document lb : LogicBlockGetUtilities.findLogicBlocks(ctx, filter, 0)) {
            jobIds.add(GenerationBatchService.getService().queueLogicBlockGenerationBatchJob(ctx, lb.getString("nwId")));
        }
        NwServerLogger.info(() -> "GenAllLBByFilter queued " + jobIds.size() + " logic block generation job(s)");
        Document out = data == null ? new Document() : new Document(data);
        return new LogicBlockOutput(out.append("GenerationJobs", jobIds), true);
    }
}
