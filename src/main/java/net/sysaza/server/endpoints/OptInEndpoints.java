/*
 * Serves a hidden GET endpoint that reports whether each feature named in the comma-separated
 * features query parameter is an enabled opt-in feature in the caller's context. Authentication
 * and context setup come from processRestRequest. The result is a JSON object that maps each
 * requested name to a boolean.
 */
package net.sysaza.server.endpoints;

import io.swagger.v3.oas.annotations.Hidden;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;

import java.util.List;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.optin.OptInFeature;
import net.sysaza.server.ProcessUtilities;
import net.sysaza.server.request.Request;

import org.bson.Document;

@Path("")
public class OptInEndpoints extends NwRestEndpointBase implements NwApiRestEndpoint {
    private static final String OPT_IN_V1_ENDPOINT = "/v1/internal/optin/";
    private static final String FEATURES_QUERY_PARAM = "features";

    @Hidden
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path(OPT_IN_V1_ENDPOINT)
    public Response getOptInFeatures(@Context ContainerRequestContext reqCtx, @Context Request request) {
        return processRestRequest(null, reqCtx, request, OPT_IN_V1_ENDPOINT, nwCtx -> {
            Document res = new Document();

            MultivaluedMap<String, String> queryParams = reqCtx.getUriInfo().getQueryParameters();
            List<String> featuresList = queryParams.get(FEATURES_QUERY_PARAM);
            // Without the parameter the response is an empty JSON object with status 200. If the
            // parameter is repeated, only its first value is read.
            if (featuresList != null && !featuresList.isEmpty()) {
                String features = featuresList.get(0);
                for (String name : features.split(",")) {
                    OptInFeature optIn = OptInFeature.getOptInFeature(nwCtx, name);
                    // Unknown features count as disabled; for features=a,b where only a exists and
                    // is enabled, the result is {"a": true, "b": false}.
                    boolean enabled = optIn != null && optIn.isEnabled();
                    res.put(name, enabled);
                }
            }

            return ProcessUtilities.returnData(Response.Status.OK.getStatusCode(), res.toJson(), null, null);
        });
    }
}
