package net.sysaza.dataaccess.nate.executor;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.sysaza.dataaccess.nate.NateContainer;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.server.ProcessNotificationRequests;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * One asynchronous NATE container commit, run on the {@link NateSaveExecutor} pool: commits the container of its
 * (cloned) context in that context's own transaction; on failure rolls back and marks the container
 * ASYNC_COMMIT_ERRORS. Either way it then releases the container's lock, which the request handed over with the
 * context, and closes the context.
 */
public final class NateSaveRunner implements Runnable {

    private final NwContext ctx;
    private final CompletableFuture<NateSaveResult> done = new CompletableFuture<>();
    private boolean sendNotification;

    NateSaveRunner(NwContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public void run() {
        NateSaveResult result;
        NateContainer container = null;
        try {
            container = NateService.getService().getContainer(ctx);
            container.commitContainer(ctx);
            ctx.commit();
            result = new NateSaveResult(null, ctx.getErrorDoc());
            NwServerLogger.info(() -> "Async save of NATE container " + ctx.getNateId() + " committed.");
        } catch (NwException | RuntimeException ex) {
            NwException error = ex instanceof NwException nwEx ? nwEx : new NwException(ex.getMessage(), ex);
            result = new NateSaveResult(error, ctx.getErrorDoc());
            NwServerLogger.warning(() -> "Async save of NATE container " + ctx.getNateId() + " failed: " + error);
            try {
                ctx.rollback("async save failed");
                if (container != null) {
                    container.markAsyncCommitErrors(ctx);
                    ctx.commit();
                }
            } catch (NwException markEx) {
                NwServerLogger.error(() -> "Marking NATE container " + ctx.getNateId() + " failed: " + markEx);
            }
        }
        try (NwContext closing = ctx) {
            if (container != null) {
                container.dbUnlock(closing);
            }
        } catch (NwException ex) {
            NwServerLogger.error(() -> "Unlocking NATE container " + ctx.getNateId() + " failed: " + ex);
        }
        synchronized (this) {
            done.complete(result);
            if (sendNotification) {
                notifyUser(result);
            }
        }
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
        try {
            return done.get(timeout, unit);
        } catch (ExecutionException ex) {
            throw new NwException("Async save failed: " + ex.getMessage(), ex);
        }
    }

    /** @param send whether to notify the user when the commit finishes. */
    public synchronized void setSendNotification(boolean send) {
        sendNotification = send;
        if (send && done.isDone()) {
            notifyUser(done.join());
        }
    }

    private void notifyUser(final NateSaveResult result) {
        try {
            sendResultNotification(result);
        } catch (NwException ex) {
            NwServerLogger.warning(() -> "No notification of the async save of NATE container " + ctx.getNateId()
                    + " (" + (result.isException() ? "failed" : "committed") + "): " + ex.getMessage());
        }
    }

    private void sendResultNotification(final NateSaveResult result) throws NwException {
        ProcessNotificationRequests.notifyUser(ctx, result.isException() ? "Failed" : "Success", "The async save of NATE "
                + "container " + ctx.getNateId() + (result.isException() ? " failed" : " committed"),
                new Document("nwNateId", ctx.getNateId()));
    }
}
