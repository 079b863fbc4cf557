/*
 * Serves two read-only JSON GET endpoints for system values. One resolves a single key taken from
 * the URL path. The other returns every value that SystemValueManager.getMany yields for the
 * caller's context. Each method passes its work to processRestRequest as a lambda that receives
 * the request context, builds a BSON Document from the resolved values and serializes it with
 * status 200. An NwException from SystemValueManager is logged at info level and becomes a 500
 * response localized to the context's locale.
 */
package net.sysaza.server.endpoints;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Map;

import net.sysaza.server.ProcessUtilities;
import net.sysaza.server.models.responses.NwApiResponse;
import net.sysaza.server.request.Request;
import net.sysaza.systemvalues.SystemValueManager;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

@jakarta.ws.rs.Path("")
public class SystemValuesEndpoints extends NwRestEndpointBase implements NwApiRestEndpoint {

    /**
     * Name of the path template variable; it must match the {systemValueKey} segment of the GET
     * path and the Parameter annotation, or getFirst finds no key.
     */
    private static final String PARAM_SYSTEM_VALUE_KEY = "systemValueKey";

    private static final String ENDPOINT_V1_BASE = "/v1/metadata/systemvalues/";
    /**
     * Passed to processRestRequest as the endpoint identifier and repeats the literal in the Path
     * annotation, so the two must change together.
     */
    private static final String ENDPOINT_V1_GET = "/v1/metadata/systemvalues/{systemValueKey}";
    private static final String ENDPOINT_V1_GET_ALL = "/v1/metadata/systemvalues/";

    @Hidden
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/v1/metadata/systemvalues/{systemValueKey}")
    @Operation(tags = {"System", "Metadata"},
            parameters = @Parameter(name = PARAM_SYSTEM_VALUE_KEY, in = ParameterIn.PATH, required = true, example = "TENANT_TIME_ZONE"),
            responses = { @ApiResponse(responseCode = "200", description = "A JSON object holding the single requested System Value key and its associated value.")
                         ,@ApiResponse(responseCode = "500", description = "A critical error occurred while attempting to find and resolve the requested SystemValue.",
                                     content = @Content(schema = @Schema(implementation = NwApiResponse.class))) })
    public Response getSingleSystemValue(@Context ContainerRequestContext reqCtx, @Context Request request)
    {
        // The key is read from the path parameters before processRestRequest runs, so the lambda
        // captures it; a request to /v1/metadata/systemvalues/TENANT_TIME_ZONE yields
        // TENANT_TIME_ZONE.
        String sysValKey = reqCtx.getUriInfo().getPathParameters().getFirst(PARAM_SYSTEM_VALUE_KEY);

        // A null first argument is passed where the feedback endpoint passes its table name.
        return processRestRequest(null, reqCtx, request, ENDPOINT_V1_GET, nwCtx -> {
            try {
                // The response has exactly one field, named by the requested key, e.g.
                // {"TENANT_TIME_ZONE": <value>}, and whatever get returns becomes that field's
                // value.
                Document res = new Document(sysValKey, SystemValueManager.get(nwCtx, sysValKey));
                return ProcessUtilities.returnData(Response.Status.OK.getStatusCode(), res.toJson(), null, null);
            } catch (NwException e) {
                // The message is built inside a supplier, so the format call runs only if the
                // logger asks for it.
                NwServerLogger.info(() -> String.format("Something went wrong while trying to resolve a specific system value (%s).", sysValKey), e);
                return ProcessUtilities.genericExcept(nwCtx.getLocale(), e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
            }
        });
    }

    @Hidden
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/v1/metadata/systemvalues/")
    @Operation(tags = {"System", "Metadata"},
            responses = { @ApiResponse(responseCode = "200", description = "A JSON object holding all generic System Value keys and their associated values.")
                        ,@ApiResponse(responseCode = "500", description = "A critical error occurred while attempting to find and resolve all generic System Values.",
                                    content = @Content(schema = @Schema(implementation = NwApiResponse.class))) })
    public Response getAllSystemValues(@Context ContainerRequestContext reqCtx, @Context Request request)
    {
        return processRestRequest(null, reqCtx, request, ENDPOINT_V1_GET_ALL, nwCtx -> {
            try {
                // Each key/value pair resolved for this context becomes a top-level field of the
                // JSON object, so an empty map yields {}.
                Map<String, Object> sysValMap = SystemValueManager.getMany(nwCtx);
                Document res = new Document(sysValMap);
                return ProcessUtilities.returnData(Response.Status.OK.getStatusCode(), res.toJson(), null, null);
            } catch (NwException e) {
                NwServerLogger.info(() -> "Something went wrong while trying to resolve all known system value.", e);
                return ProcessUtilities.genericExcept(nwCtx.getLocale(), e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
            }
        });
    }
}
