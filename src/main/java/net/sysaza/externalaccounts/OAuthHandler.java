package net.sysaza.externalaccounts;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;

import net.sysaza.callouts.exceptions.NwSysExternalOAuthHandlerException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.bson.Document;

/**
 * Links, uses and clears a user's account at an outside OAuth service. The provider sends the browser back with a
 * code to whichever server its redirect URI names; that server bounces the code to the API server of the user's zone
 * ({@code POST /oauth}), which exchanges it for the provider's refresh token and keeps it in the user's
 * {@link NwExAccount}.
 */
public class OAuthHandler
{
    private final NwContext ctx;
    private OAuthService service;
    private NwExAccount account;

    /**
     * @param ctx the user's context.
     */
    public OAuthHandler(NwContext ctx) {
        this.ctx = ctx;
    }

    /** @param service the OAuth service. */
    public void setOAuthService(OAuthService service) {
        this.service = service;
    }

    /** Removes the user's link to the service. */
    public void clearAccount() throws NwException {
        new NwExAccount(ctx).clear(service.getName());
    }

    /**
     * @return the API server of the user's zone: the zone's proxy host, else this server (a zone without a proxy
     *     host is served here).
     */
    public String getUsersOAuthServerUrl() throws NwException {
        String proxyHost = ctx.getZoneData().getZoneProxyHost();
        return StringUtils.isNotEmpty(proxyHost) ? StringUtils.removeEnd(proxyHost, "/")
            : "http://localhost:" + ConfigProperties.getArgValue(ConfigProperties.NwArgs.NW_PORT);
    }

    /**
     * Passes the code on to the user's API server ({@code POST <url>/oauth} with the user's token).
     *
     * @param url the server to pass the code to.
     * @param code the authorization code.
     * @return the HTML page that server returns for the browser.
     */
    public String bounceOAuthServers(String url, String code) throws NwException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url + "/oauth"))
            .timeout(Duration.ofSeconds(60))
            .header(HttpHeaders.AUTHORIZATION, "Bearer " + ctx.getToken().getToken())
            .header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON)
            .POST(HttpRequest.BodyPublishers.ofString(
                new Document("code", code).append("service", service.getName()).toJson()))
            .build();
        try {
            // HTTP/1.1: Grizzly does not read the body of a request that offers the h2c upgrade
            return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
                .send(request, HttpResponse.BodyHandlers.ofString()).body();
        } catch (IOException ex) {
            throw new NwException("OAuth code could not be passed to " + url + ": " + ex.getMessage(), ex);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new NwException("OAuth code passing to " + url + " was interrupted", ex);
        }
    }

    /**
     * Exchanges the code issued for the service's redirect URI (see the three-argument form).
     *
     * @param code the authorization code.
     * @param account the user's account links.
     * @return the refresh token of the service.
     */
    public String exchangeCodeForRefreshToken(String code, NwExAccount account) throws NwException {
        return exchangeCodeForRefreshToken(code, account, service.getRedirectUri());
    }

    /**
     * Exchanges the code at the provider; the account is the one {@link #linkAccount} then links.
     *
     * @param code the authorization code.
     * @param account the user's account links.
     * @param redirectUri the redirect URI the code was issued for.
     * @return the refresh token of the service.
     */
    public String exchangeCodeForRefreshToken(String code, NwExAccount account, String redirectUri)
        throws NwException {
        this.account = account;
        if (StringUtils.isBlank(code)) {
            throw new NwSysExternalOAuthHandlerException(NwSysExternalOAuthHandlerException.ErrorCode.CODE_MISSING,
                service.getName());
        }
        try {
            return OAuthProviderTokenExchange.exchangeCode(service, code, redirectUri)
                .getString("refresh_token");
        } catch (NwException ex) {
            NwServerLogger.warning(() -> "OAuth code exchange for " + service.getName() + " refused: "
                + ex.getMessage());
            throw new NwSysExternalOAuthHandlerException(ex,
                NwSysExternalOAuthHandlerException.ErrorCode.CODE_EXCHANGE_FAILED, service.getName());
        }
    }

    /**
     * Links the service in the account given to {@link #exchangeCodeForRefreshToken}.
     *
     * @param refreshToken the service's refresh token to store.
     */
    public void linkAccount(String refreshToken) throws NwException {
        account.link(service.getName(), refreshToken);
    }

    /** @return the success message (HTML). */
    public String getSuccessHTML() {
        return paragraph("Your " + service.getName() + " account is linked. You can close this window.");
    }

    /**
     * @param ex the failure.
     * @return the error message (HTML).
     */
    public static String getErrorHTML(Throwable ex) {
        String text = ex instanceof NwException nwEx ? nwEx.getTranslatedMessage(NwConstants.DEFAULT_LOCALE)
            : String.valueOf(ex.getMessage());
        return paragraph("The account could not be linked: " + text);
    }

    /**
     * @param message the message (HTML).
     * @return the HTML page showing it.
     */
    public static String buildHTMLMessage(String message) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>External account</title></head><body>"
            + message + "</body></html>";
    }

    private static String paragraph(String text) {
        return "<p>" + StringEscapeUtils.escapeHtml4(text) + "</p>";
    }
}
