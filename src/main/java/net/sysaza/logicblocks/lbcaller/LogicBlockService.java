package net.sysaza.logicblocks.lbcaller;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.Callable;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockExecutor;
import net.sysaza.dataaccess.logicblocks.utilities.LogicBlockGetUtilities;
import net.sysaza.logicblocks.lbcaller.metadataobjects.LogicBlock;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.EnumUtils;
import org.bson.Document;

/**
 * Runs logic blocks: finds the block's LogicBlocks record, checks that the user may run it (its security group),
 * finds its implementation (a {@link LogicBlockBase} of that simple name, or a {@link SystemLibraryMethod} of that
 * {@link SystemLibraryMethod.MethodType}) and runs it on the {@link LogicBlockExecutor} pool, within the time set by
 * the property LogicBlockTimeoutSeconds (default 300) unless the context lets long runs go on.
 */
public final class LogicBlockService
{
    private static final LogicBlockService SERVICE = new LogicBlockService();

    private final Map<String, ServiceLoader.Provider<LogicBlockBase>> blocks = ServiceLoader.load(LogicBlockBase.class)
        .stream().collect(Collectors.toMap(p -> p.type().getSimpleName(), Function.identity(), (a, b) -> a));
    private final Map<SystemLibraryMethod.MethodType, SystemLibraryMethod> methods =
        new EnumMap<>(SystemLibraryMethod.MethodType.class);

    private LogicBlockService() {
        ServiceLoader.load(SystemLibraryMethod.class).forEach(m -> m.getTypes().forEach(t -> methods.put(t, m)));
    }

    /** @return the service. */
    public static LogicBlockService getService() {
        return SERVICE;
    }

    /**
     * Runs a logic block for the context's user.
     * @param ctx the caller's context
     * @param input the record and the client's filter and sort
     * @param options the block's name, mode and error handling
     * @return the output
     * @throws NwException when the block is unknown, not permitted, has no implementation or fails; with
     *         throwErrorsAsException also when its output reports errors
     */
    public LogicBlockOutput execute(NwContext ctx, LogicBlockInput input, LogicBlockServiceOptions options)
        throws NwException {
        String name = options.getLogicBlockName();
        List<Document> records = LogicBlockGetUtilities.findLogicBlocks(ctx, new Document("LogicBlock", name), 1);
        if (records.isEmpty()) {
            throw new NwSysLogicBlockException(NwSysLogicBlockException.ErrorCode.LOGIC_BLOCK_NOT_FOUND, name);
        }
        LogicBlock metadata = NwDataUtils.documentToObject(LogicBlock.class, records.get(0));
        if (ctx.getPermRole().authorizeLogicBlockExecution(name, metadata.getSecurityGroup()) == null) {
            throw new NwSysLogicBlockException(NwSysLogicBlockException.ErrorCode.NOT_AUTHORIZED, name);
        }
        Callable<LogicBlockOutput> run;
        SystemLibraryMethod.MethodType type = EnumUtils.getEnum(SystemLibraryMethod.MethodType.class, name);
        if (type != null && methods.containsKey(type)) {
            run = () -> new LogicBlockOutput(methods.get(type).execute(type, ctx, input.getInputRecordData()), true);
        } else if (blocks.containsKey(name)) {
            LogicBlockBase block = blocks.get(name).get();
            block.initialize(ctx, options);
            run = () -> block.execute(input);
        } else {
            throw new NwSysLogicBlockException(NwSysLogicBlockException.ErrorCode.NO_IMPLEMENTATION, name);
        }
        long timeout = ctx.isCancelLongRunningLb()
            ? ConfigProperties.getProperty(Long.class, "LogicBlockTimeoutSeconds", 300L) : 0L;
        NwServerLogger.trace(() -> "Running logic block " + name);
        LogicBlockOutput output = LogicBlockExecutor.run(run, timeout, name);
        if (options.isThrowErrorsAsException() && !output.isSuccess()) {
            String errors = output.getErrorMessages().stream().filter(FormattedErrorMessage::isError)
                .map(FormattedErrorMessage::getText).collect(Collectors.joining("; "));
            throw new NwSysLogicBlockException(NwSysLogicBlockException.ErrorCode.LOGIC_BLOCK_FAILED, name, errors);
        }
        return output;
    }
}
