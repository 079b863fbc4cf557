/*
 * Serves a GET that lists the data items of a named application after validating the caller's JWT.
 * Authentication runs first, and a failure returns 401-style error info before any query parameter
 * is read. Query flags then choose whether entire synonyms and lookup tables are included. A user
 * context built from the token loads the field list, which is returned as {"DataItemList": [...]}.
 * An NwException while loading gives 204 with NO_DATA_FOUND, and any other Throwable gives 404.
 */
package net.sysaza.server.endpoints;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.util.List;

import net.sysaza.dataaccess.applications.ApplicationDataItemRequest;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.server.ProcessUtilities;
import net.sysaza.server.request.Request;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Non-streaming rest endpoints to fetch data.
 */
@Path("")
public class DataFetchEndpoints extends DataFetchEndpointsBase {

    /**
     * Returns the data items of an application, optionally including entire synonyms and lookups.
     */
    @Hidden
    @GET
    @Produces({"application/json"})
    @Path("/v1/AdvancedSearch/Application")
    @Operation(tags = {"Data Fetch Endpoints"})
    public Response getAllDataItems(@HeaderParam("Authorization") final String jwt,
                                    @HeaderParam("Application") final String application,
                                    @Context UriInfo uriInfo,
                                    @Context Request request) {
        // The token is checked together with the caller's source IP; on failure authExcept builds
        // the response from the supplied header value.
        try {
            tokencheck(jwt, ProcessUtilities.getSourceIP(request));
        } catch (NwException ex) {
            NwServerLogger.info(()-> "Data Item - authentication failure 401");
            return ProcessUtilities.authExcept(request.getLocale(), ex, jwt);
        }

        MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
        // When ApplicationName is absent, getFirst yields null, and that null is passed as-is to
        // ApplicationDataItemRequest.
        final String applicationIn = queryParams.getFirst("ApplicationName");
        final String includeSyn = queryParams.getFirst("IncludeEntireSynonym");
        // Only the exact lowercase string "true" enables a flag. "TRUE", "1" or a missing
        // parameter leave it false, since StringUtils.equals is case-sensitive and null-safe.
        final boolean includeEntireSynonym = StringUtils.equals(includeSyn, "true");
        final String includeLookup = queryParams.getFirst("IncludeTLU");
        final boolean includeTLU = StringUtils.equals(includeLookup, "true");

        Response response;

        // The context is closed when this block exits. An exception from building or closing it is
        // not an NwException handled by the inner catch, so it reaches the outer Throwable catch
        // and replaces any response already built with a 404.
        try (final NwContext nwCtx = new NwUserContextBuilder(getJwtToken()).build()) {
            try {
                final ApplicationDataItemRequest dataItemsRequest = new ApplicationDataItemRequest(nwCtx, applicationIn);
                final List<Document> preparedDataList = dataItemsRequest.getApplicationFieldList(includeEntireSynonym, includeTLU);
                final Document retJson = new Document();
                retJson.put("DataItemList", preparedDataList);

                response = ProcessUtilities.returnData(200, retJson.toJson(), null, null);
            } catch (final NwException e1) {
                NwServerLogger.info(() -> "Data items of application " + applicationIn + " not loaded: " + e1.getMessage());
                // Every NwException while loading maps to 204 with NO_DATA_FOUND, and the
                // application name and message are logged at info level.
                response = ProcessUtilities.genericExcept(nwCtx.getLocale(),
                        new NwDataExportEndpointsException(NwDataExportEndpointsException.ErrorCode.NO_DATA_FOUND), 204);
            }
        } catch (Throwable t) {
            // The request's locale is used here because the context may never have been built.
            response = ProcessUtilities.genericExcept(request.getLocale(), t, 404);
        }
        return response;
    }
}
