package net.sysaza.debugging;

import java.util.List;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Submits a logic block request (v2 execute with "debug" on its last block) as a debug session, run by
 * {@link LogicBlockDebugTargetHandler}.
 */
public final class LogicBlockDebugJobSubmission {

    private LogicBlockDebugJobSubmission() {
    }

    /**
     * @param ctx the request's context
     * @param requestBody the request body
     * @param table the table of the request
     * @return the debug session id
     */
    public static String submitDebugBatchRequest(NwContext ctx, Document requestBody, String table)
        throws NwException {
        // A missing list reads as empty.
        List<Document> blocks = requestBody.getList("logicBlocks", Document.class, List.of());
        // Only the last block is debugged: for blocks [A, B] LogicBlock is B, and with no blocks
        // it is null.
        String debugged = blocks.isEmpty() ? null : blocks.get(blocks.size() - 1).getString("logicBlockName");
        return DebugTargetHandler.submit(ctx, LogicBlockDebugTargetHandler.class, new Document("RequestBody",
            requestBody).append("Table", table).append("LogicBlock", debugged));
    }
}
