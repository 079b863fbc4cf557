package net.sysaza.dataaccess.nate;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

/**
 * A NATE container: pending record changes kept apart from the live data until committed.
 */
public class NateContainer
{
    private NateContainer() {
    }

    /**
     * Releases the lock taken by {@link NateService#getAndLockContainer}.
     *
     * @param ctx the context holding the lock.
     */
    public void dbUnlock(NwContext ctx) throws NwException {
        throw new NwException("Not available before [NATE]");
    }
}
