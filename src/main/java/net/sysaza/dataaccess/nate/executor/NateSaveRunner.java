package net.sysaza.dataaccess.nate.executor;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;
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

    /**
     * Waits for the commit to finish.
     *
     * @param timeout how long to wait.
     * @param unit the unit of {@code timeout}.
     * @return the outcome.
     * @throws TimeoutException when the commit is still running.
     */
    public NateSaveResult get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException, NwException {
        throw new NwException("Not available before [NATE]");
    }

    /** @param send whether to notify the user when the commit finishes. */
    public void setSendNotification(boolean send) {
        throw new NwRuntimeException("Not available before [NATE]");
    }
}
