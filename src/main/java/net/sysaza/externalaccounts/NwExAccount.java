package net.sysaza.externalaccounts;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

/**
 * A user's link to an account at an outside OAuth service.
 */
public class NwExAccount
{
    /**
     * @param ctx the user's context.
     */
    public NwExAccount(NwContext ctx) throws NwException {
        throw new NwException("Not available before [AUTH]");
    }
}
