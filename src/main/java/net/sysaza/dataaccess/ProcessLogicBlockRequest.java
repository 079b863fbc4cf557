package net.sysaza.dataaccess;

import net.sysaza.generationrules.main.LogicBlockUtilities.LogicBlockMode;
import net.sysaza.logicblocks.lbcaller.LogicBlockInputDefault;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockService;
import net.sysaza.logicblocks.lbcaller.LogicBlockServiceOptions;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwUtilities;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * A logic block run for a v0 request (direct call, table action block or named block) and its result. The v0
 * request body is {@code {"nwDriverDoc": record, "nwBaseVersion": encoded version, "LogicBlockMode": "update",
 * "nwFilter": {...}}}; a body without nwDriverDoc is the record itself.
 */
public class ProcessLogicBlockRequest
{
    /** The table action a logic block runs for. */
    public enum LogicBlockAction
    {
        INSERT(LogicBlockMode.CREATE),
        UPDATE(LogicBlockMode.UPDATE),
        DELETE(LogicBlockMode.DELETE);

        private final LogicBlockMode mode;

        LogicBlockAction(LogicBlockMode mode) {
            this.mode = mode;
        }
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
    private Document returnData;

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
        ParsedLogicBlockInputs parsed = parseLbRequestBody(ctx, table, payload, logicBlock);
        return callLogicBlock(ctx, table, parsed.getLbInputBuilder(), parsed.getLbsOptionsBuilder());
    }

    /**
     * Runs the table's insert, update or delete logic block (its TableSchemas record names it) on the record.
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
        Document data = new Document(record);
        if (nwId != null) {
            data.put("nwId", nwId);
        }
        String block = bdm.getActionBlock(action == LogicBlockAction.INSERT ? "Insert"
            : action == LogicBlockAction.UPDATE ? "Update" : "Delete");
        return callLogicBlock(ctx, table, new LogicBlockInputDefault.Builder().setInputRecordSchemaName(table)
                .setInputRecordData(data).setInputRecordVersion(data.getString("nwLastModifiedDate")),
            new LogicBlockServiceOptions.Builder().setLogicBlockName(block).setLbMode(action.mode.enumValueFrom()));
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
        Document body;
        try {
            body = payload == null || payload.isBlank() ? new Document() : Document.parse(payload);
        } catch (RuntimeException ex) {
            throw new NwException("The logic block request body is not a JSON document", ex);
        }
        Document driver = body.get("nwDriverDoc", body);
        return new ParsedLogicBlockInputs(new LogicBlockInputDefault.Builder().setInputRecordSchemaName(table)
            .setInputRecordData(driver).setReceivedFilter(body.get("nwFilter", Document.class))
            .setInputRecordVersion(NwUtilities.decodeVersion(body.getString("nwBaseVersion"))),
            new LogicBlockServiceOptions.Builder().setLogicBlockName(logicBlock)
                .setLbMode(body.get("LogicBlockMode", LogicBlockMode.UPDATE.enumValueFrom())));
    }

    /**
     * Runs the block; its messages and hints go to the context, its output record becomes the driver document.
     * @param ctx the user's context.
     * @param table the table.
     * @param input the input.
     * @param options the options.
     * @return the run.
     */
    public static ProcessLogicBlockRequest callLogicBlock(NwContext ctx, String table,
        LogicBlockInputDefault.Builder input, LogicBlockServiceOptions.Builder options) throws NwException {
        ProcessLogicBlockRequest run = new ProcessLogicBlockRequest();
        run.driverDocument = input.getInputRecordData() == null ? new Document() : input.getInputRecordData();
        try {
            LogicBlockOutput output = LogicBlockService.getService().execute(ctx, input.build(), options.build());
            ctx.getErrorDoc().addAll(output.getErrorMessages());
            ctx.getUiHintsDoc().addAll(output.getUiHints());
            run.driverDocument = output.getOutputRecordData();
            run.success = output.isSuccess();
        } catch (NwException ex) {
            ctx.getErrorDoc().addAll(ex.getMessageList(ctx.getLocale()));
        }
        return run;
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
        return ctx.buildReturnData(returnData != null ? returnData : driverDocument, null).toJson();
    }

    /**
     * @param ctx the user's context.
     * @param table the table.
     * @return the return data of the run: its driver document.
     */
    public Document buildReturnDataDocument(NwContext ctx, String table) throws NwException {
        return new Document(driverDocument);
    }

    /**
     * @param ctx the user's context.
     * @param returnData the return data to respond with.
     */
    public void setReturnData(NwContext ctx, Document returnData) throws NwException {
        this.returnData = returnData;
    }
}
