package net.sysaza.externalaccounts;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * An outside OAuth service a user can link an account of.
 */
public class OAuthService
{
    private OAuthService() {
    }

    /**
     * @param service the service name.
     * @return the service.
     */
    public static OAuthService getOAuthService(String service) throws NwException {
        throw new NwException("Not available before [AUTH]");
    }

    /**
     * @param ctx the user's context.
     * @return the authorization URL information for the client.
     */
    public Document getOAuthUrlInfo(NwContext ctx) throws NwException {
        throw new NwException("Not available before [AUTH]");
    }
}
