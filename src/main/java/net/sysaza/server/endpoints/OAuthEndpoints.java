/*
 * Serves a hidden PUT callback that completes an external OAuth flow. The request is first
 * authenticated through processRestRequest; then nwId, code and redirect_uri are read from the
 * JSON body and handed to ExternalOAuthHandler to exchange the code for an access token. There are
 * three outcomes: 200 with status success, 200 with status error and a translated message when the
 * OAuth handler fails, and 400 for any other NwException.
 */
package net.sysaza.server.endpoints;

import io.swagger.v3.oas.annotations.Hidden;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import net.sysaza.callouts.exceptions.NwSysExternalOAuthHandlerException;
import net.sysaza.callouts.oauth.ExternalOAuthHandler;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.server.ProcessUtilities;
import net.sysaza.server.request.Request;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@Path("")
public class OAuthEndpoints extends NwRestEndpointBase implements NwApiRestEndpoint {
    private static final String OAUTH_CALLBACK_ENDPOINT = "/oauth/callback";

    @Hidden
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path(OAUTH_CALLBACK_ENDPOINT)
    public Response exchangeAuthorizationCodeForAccessToken(
        final String requestBody,
        @Context ContainerRequestContext reqCtx,
        @Context Request request
    ) {
        return processRestRequest(null, reqCtx, request, OAUTH_CALLBACK_ENDPOINT, nwCtx -> {
            try {
                // A null or empty body is rejected before parsing and ends in the 400 branch
                // below.
                if (!StringUtils.isNotEmpty(requestBody)) {
                    throw new NwEndpointException(NwEndpointException.ErrorCode.OAUTH_INVALID_REQUEST_BODY);
                }

                // Malformed JSON throws an unchecked exception that escapes this lambda, and
                // processRestRequest turns it into a 500.
                Document requestBodyJSON = Document.parse(requestBody);
                // Missing keys become empty strings instead of null before being passed to the
                // handler.
                String nwId = requestBodyJSON.get("nwId", "");
                String code = requestBodyJSON.get("code", "");
                String redirectURI = requestBodyJSON.get("redirect_uri", "");

                ExternalOAuthHandler.exchangeAuthorizationCodeForAccessToken(nwCtx, nwId, code, redirectURI);
                Document successfulOAuthResponse = new Document().append("status", "success");
                return ProcessUtilities.returnData(
                    Response.Status.OK.getStatusCode(),
                    successfulOAuthResponse.toJson(),
                    null,
                    null
                );
            } catch (NwSysExternalOAuthHandlerException ex) {
                // OAuth handler failures still answer 200, signalling the error only through the
                // status field and a message translated into the caller's locale.
                Document errorOAuthResponse = new Document().append("status", "error");
                errorOAuthResponse.put("displayString", ex.getTranslatedMessage(nwCtx.getLocale()));

                return ProcessUtilities.returnData(
                    Response.Status.OK.getStatusCode(),
                    errorOAuthResponse.toJson(),
                    null,
                    null
                );
            } catch (NwException e) {
                NwException.logError(e);
                return ProcessUtilities
                    .genericExcept(nwCtx.getLocale(), e, Response.Status.BAD_REQUEST.getStatusCode());
            }
        });
    }
}
