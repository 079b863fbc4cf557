package net.sysaza.dataaccess;

import net.sysaza.logicblocks.lbcaller.LogicBlockInputDefault;
import net.sysaza.logicblocks.lbcaller.LogicBlockServiceOptions;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * A logic block run for a v0 request (direct call, table action block or named block) and its result.
 */
public class ProcessLogicBlockRequest
{
    /** The table action a logic block runs for. */
    public enum LogicBlockAction
    {
        INSERT,
        UPDATE,
        DELETE
    }

    /** The logic block input and options parsed from a request body. */
    public static class ParsedLogicBlockInputs
    {
        private final LogicBlockInputDefault.Builder lbInputBuilder;
        private final LogicBlockServiceOptions.Builder lbsOptionsBuilder;

        /**
         * @param lbInputBuilder the input.
         * @param lbsOptionsBuilder the options.
         */
        public ParsedLogicBlockInputs(LogicBlockInputDefault.Builder lbInputBuilder,
            LogicBlockServiceOptions.Builder lbsOptionsBuilder) {
            this.lbInputBuilder = lbInputBuilder;
            this.lbsOptionsBuilder = lbsOptionsBuilder;
        }

        /** @return the input. */
        public LogicBlockInputDefault.Builder getLbInputBuilder() {
            return lbInputBuilder;
        }

        /** @return the options. */
        public LogicBlockServiceOptions.Builder getLbsOptionsBuilder() {
            return lbsOptionsBuilder;
        }
    }

    private boolean success;
    private Document driverDocument;

    private ProcessLogicBlockRequest() {
    }

    /**
     * @param ctx the user's context.
     * @param logicBlock the logic block.
     * @param table the table.
     * @param payload the request body.
     * @return the run.
     */
    public static ProcessLogicBlockRequest callLogicBlockDirect(NwContext ctx, String logicBlock, String table,
        String payload) throws NwException {
        throw new NwException("Not available before [LB]");
    }

    /**
     * @param ctx the user's context.
     * @param table the table.
     * @param bdm the table's metadata.
     * @param record the record.
     * @param action the table action.
     * @param nwId the record's nwId, null for an insert or delete.
     * @return the run.
     */
    public static ProcessLogicBlockRequest callLogicAction(NwContext ctx, String table, BdmProcessor bdm,
        Document record, LogicBlockAction action, String nwId) throws NwException {
        throw new NwException("Not available before [LB]");
    }

    /**
     * @param ctx the user's context.
     * @param table the table.
     * @param payload the request body.
     * @param logicBlock the logic block.
     * @return the input and options.
     */
    public static ParsedLogicBlockInputs parseLbRequestBody(NwContext ctx, String table, String payload,
        String logicBlock) throws NwException {
        throw new NwException("Not available before [LB]");
    }

    /**
     * @param ctx the user's context.
     * @param table the table.
     * @param input the input.
     * @param options the options.
     * @return the run.
     */
    public static ProcessLogicBlockRequest callLogicBlock(NwContext ctx, String table,
        LogicBlockInputDefault.Builder input, LogicBlockServiceOptions.Builder options) throws NwException {
        throw new NwException("Not available before [LB]");
    }

    /** @return true when the logic block succeeded. */
    public boolean getSuccess() {
        return success;
    }

    /** @return the logic block's driver document. */
    public Document getDriverDocument() {
        return driverDocument;
    }

    /**
     * @param ctx the user's context.
     * @return the response body (return data, hints and errors) as JSON.
     */
    public String getData(NwContext ctx) throws NwException {
        throw new NwException("Not available before [LB]");
    }

    /**
     * @param ctx the user's context.
     * @param table the table.
     * @return the return data of the run.
     */
    public Document buildReturnDataDocument(NwContext ctx, String table) throws NwException {
        throw new NwException("Not available before [LB]");
    }

    /**
     * @param ctx the user's context.
     * @param returnData the return data to respond with.
     */
    public void setReturnData(NwContext ctx, Document returnData) throws NwException {
        throw new NwException("Not available before [LB]");
    }
}
