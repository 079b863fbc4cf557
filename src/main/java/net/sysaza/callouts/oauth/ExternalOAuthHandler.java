package net.sysaza.callouts.oauth;

import net.sysaza.externalaccounts.NwExAccount;
import net.sysaza.externalaccounts.OAuthHandler;
import net.sysaza.externalaccounts.OAuthService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

/**
 * The client-driven OAuth flow: the client got the code from the provider itself and hands it over with the
 * nwId of the OAuth service record and the redirect URI it used.
 */
public final class ExternalOAuthHandler {

    private ExternalOAuthHandler() {
    }

    /**
     * Exchanges the code at the service's provider and links the account on the user of {@code ctx}.
     *
     * @param ctx the user's context.
     * @param nwId the nwId of the OAuth service record.
     * @param code the authorization code.
     * @param redirectUri the redirect URI the code was issued for.
     * @throws net.sysaza.callouts.exceptions.NwSysExternalOAuthHandlerException for an unknown service, a missing
     *     code or a refused exchange
     */
    public static void exchangeAuthorizationCodeForAccessToken(NwContext ctx, String nwId, String code,
                                                               String redirectUri) throws NwException {
        OAuthHandler handler = new OAuthHandler(ctx);
        handler.setOAuthService(OAuthService.getOAuthServiceById(nwId));
        handler.linkAccount(handler.exchangeCodeForRefreshToken(code, new NwExAccount(ctx), redirectUri));
    }
}
