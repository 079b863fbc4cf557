package net.sysaza.externalaccounts;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwRuntimeException;

/**
 * Links, uses and clears a user's account at an outside OAuth service.
 */
public class OAuthHandler
{
    /**
     * @param ctx the user's context.
     */
    public OAuthHandler(NwContext ctx) throws NwException {
        throw new NwException("Not available before [AUTH]");
    }

    /** @param service the OAuth service. */
    public void setOAuthService(OAuthService service) throws NwException {
        throw new NwException("Not available before [AUTH]");
    }

    /** Removes the user's link to the service. */
    public void clearAccount() throws NwException {
        throw new NwException("Not available before [AUTH]");
    }

    /** @return the server URL the user's OAuth callback is bounced to. */
    public String getUsersOAuthServerUrl() throws NwException {
        throw new NwException("Not available before [AUTH]");
    }

    /**
     * @param url the server to pass the code to.
     * @param code the authorization code.
     * @return the HTML page for the browser.
     */
    public String bounceOAuthServers(String url, String code) throws NwException {
        throw new NwException("Not available before [AUTH]");
    }

    /**
     * @param code the authorization code.
     * @param account the user's account link.
     * @return the refresh token of the service.
     */
    public String exchangeCodeForRefreshToken(String code, NwExAccount account) throws NwException {
        throw new NwException("Not available before [AUTH]");
    }

    /** @param refreshToken the service's refresh token to store. */
    public void linkAccount(String refreshToken) throws NwException {
        throw new NwException("Not available before [AUTH]");
    }

    /** @return the success message. */
    public String getSuccessHTML() throws NwException {
        throw new NwException("Not available before [AUTH]");
    }

    /**
     * @param ex the failure.
     * @return the error message.
     */
    public static String getErrorHTML(Throwable ex) {
        throw new NwRuntimeException("Not available before [AUTH]");
    }

    /**
     * @param message the message.
     * @return the HTML page showing it.
     */
    public static String buildHTMLMessage(String message) {
        throw new NwRuntimeException("Not available before [AUTH]");
    }
}
