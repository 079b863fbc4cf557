package net.sysaza.dataaccess.logicblocks.executor;

import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockServiceOptions;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A logic block implementation: a subclass named after its logic block, with a public no-argument constructor,
 * registered for {@link java.util.ServiceLoader} (META-INF/services). LogicBlockService makes a new instance for
 * each run and gives it the caller's context and the run's options.
 */
public abstract class LogicBlockBase {

    private NwContext nwContext;
    private LogicBlockServiceOptions options;

    /**
     * Runs the block.
     * @param logicBlockInput the record and the client's filter and sort
     * @return the output; its record data is handed to the next block of the request
     * @throws NwException when the block fails
     */
    public abstract @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException;

    /**
     * Sets what a run needs before {@link #execute}.
     * @param ctx the caller's context
     * @param runOptions the options of the run
     */
    public final void initialize(NwContext ctx, LogicBlockServiceOptions runOptions) {
        this.nwContext = ctx;
        this.options = runOptions;
    }

    /** @return the caller's context (its transaction, NATE container, user) */
    protected NwContext getNwContext() {
        return nwContext;
    }

    /** @return the options of the run (mode, header-detail row) */
    protected LogicBlockServiceOptions getOptions() {
        return options;
    }
}
