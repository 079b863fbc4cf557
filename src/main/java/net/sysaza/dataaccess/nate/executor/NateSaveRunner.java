package net.sysaza.dataaccess.nate.executor;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwRuntimeException;

/**
 * One asynchronous NATE container commit, run on the {@link NateSaveExecutor} pool.
 */
public final class NateSaveRunner implements Runnable {

    private final NwContext ctx;

    NateSaveRunner(NwContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public void run() {
        throw new NwRuntimeException("Not available before [NATE]");
    }
}
