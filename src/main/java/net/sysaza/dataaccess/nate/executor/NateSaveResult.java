package net.sysaza.dataaccess.nate.executor;

import java.util.List;

import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The outcome of an asynchronous NATE container commit.
 */
public final class NateSaveResult
{
    private final @Nullable NwException exception;
    private final List<FormattedErrorMessage> errorDocs;

    NateSaveResult(final @Nullable NwException exception, final List<FormattedErrorMessage> errorDocs) {
        this.exception = exception;
        this.errorDocs = List.copyOf(errorDocs);
    }

    /** @return whether the commit failed. */
    public boolean isException() {
        return exception != null;
    }

    /** @return the error messages the commit collected. */
    public List<FormattedErrorMessage> getErrorDocs() {
        return errorDocs;
    }

    /** @return the failure, null when the commit succeeded. */
    public @Nullable NwException getException() {
        return exception;
    }
}
