package net.sysaza.dataaccess.nate.executor;

import java.util.List;

import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwRuntimeException;

/**
 * The outcome of an asynchronous NATE container commit.
 */
public final class NateSaveResult
{
    private NateSaveResult() {
    }

    /** @return whether the commit failed. */
    public boolean isException() {
        throw new NwRuntimeException("Not available before [NATE]");
    }

    /** @return the error messages the commit collected. */
    public List<FormattedErrorMessage> getErrorDocs() {
        throw new NwRuntimeException("Not available before [NATE]");
    }

    /** @return the failure. */
    public NwException getException() {
        throw new NwRuntimeException("Not available before [NATE]");
    }
}
