/*
 * Serves one POST route that gathers performance metrics for a named PSR stack instance, and only
 * does so when the running server is configured as that same instance. Inside the shared request
 * wrapper, the handler first clears earlier figures in the PerformanceMetricService singleton. It
 * then publishes a request message and waits on the counts the JSON body expects for the API, auth
 * and gen servers. Finally it returns the aggregated figures as JSON. The singleton's stored
 * figures are shared state, so clearing, publishing, waiting and aggregating must happen in that
 * order.
 */
package net.sysaza.server.endpoints;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.servers.Server;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.psr.appdynamicsmetrics.AppDMetricName;
import net.sysaza.server.PerformanceMetricService;
import net.sysaza.server.models.requests.PerformanceMetricRequestBody;
import net.sysaza.server.models.requests.PerformanceMetricResponseBody;
import net.sysaza.server.request.Request;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@Path("")
public class PerformanceMetricEndpoints extends NwRestEndpointBase implements NwApiRestEndpoint {

    /**
     * The OpenAPI annotation only documents the route; the 405, 500 and 200 outcomes come from the
     * handler body, while 404 is not produced there.
     */
    @POST
    @Consumes({ "application/json" })
    @Produces({ "application/json" })
    @Path("/v2/PerformanceMetrics/{PSRStackInstanceName}/{RequestedMetric}")
    @Operation(
            tags = {"System", "Internal"},
            servers = @Server(description = "API server", url = "https://api-dev.example"),
            security = @SecurityRequirement(name = "bearerAuth"),
            summary = "PSR Stack Instance Performance Metrics",
            description = "Fetch performance metrics from a PSR Stack Instance.",
            parameters = {
                    @Parameter(in = ParameterIn.PATH, name = "PSRStackInstanceName", required = true, description = "The name of the PSR stack instance"),
                    @Parameter(in = ParameterIn.PATH, name = "RequestedMetric", required = true, description = "The metric being requested")
            },
            requestBody = @RequestBody(description = "Request contains the server IDs and instance counts for this stack", required = true,
                    content = @Content(mediaType = "application/json", schema = @Schema(implementation = PerformanceMetricRequestBody.class))),
            responses = {
                    @ApiResponse(responseCode = "200", description = "Successfully fetched metrics from PSR instance.",
                            content = @Content(mediaType = "application/json", schema = @Schema(implementation = PerformanceMetricResponseBody.class))),
                    @ApiResponse(responseCode = "404", description = "Requested page not found.",
                            content = @Content(mediaType = "application/json", schema = @Schema(implementation = PerformanceMetricResponseBody.class))),
                    @ApiResponse(responseCode = "405", description = "Unable to fetch metrics from a non-PSR stack.",
                            content = @Content(mediaType = "application/json", schema = @Schema(implementation = PerformanceMetricResponseBody.class))),
                    @ApiResponse(responseCode = "500", description = "A system / internal error was encountered.",
                            content = @Content(mediaType = "application/json", schema = @Schema(implementation = PerformanceMetricResponseBody.class)))
            }
    )
    public Response getMemoryMetrics(String requestBody,
                                     @PathParam("PSRStackInstanceName") final String psrStackInstanceName,
                                     @PathParam("RequestedMetric") final AppDMetricName requestedMetric,
                                     @Context final ContainerRequestContext reqCtx, @Context final Request req) {
        // The route template string is passed along with the request contexts, and the lambda runs
        // inside the shared wrapper; the NwContext it receives is not used by this handler.
        return processRestRequest(null, reqCtx, req, "/v2/PerformanceMetrics/{PSRStackInstanceName}/{RequestedMetric}",
                (final NwContext nwCtx) -> {
                    try {
                        final String configPsrStackInstanceName = ConfigProperties.getArgValue(ConfigProperties.NwArgs.NW_PSR_STACK_NAME);
                        // StringUtils.isEmpty treats both null and "" as empty, so an unconfigured
                        // server rejects every name; for example, config "psr1" with path "psr2"
                        // also returns 405.
                        if (StringUtils.isEmpty(configPsrStackInstanceName) || !StringUtils.equals(psrStackInstanceName, configPsrStackInstanceName)) {
                            return Response.status(Response.Status.METHOD_NOT_ALLOWED)
                                    .entity("This endpoint is only valid when running the specified PSR Stack Instance.")
                                    .build();
                        }
                        // The enum constant's name(), not its toString(), is what subscribers
                        // receive as RequestedMetric.
                        final Document redisMessage = new Document().append("PSRStackInstanceName", psrStackInstanceName).append("RequestedMetric", requestedMetric.name());
                        // Malformed JSON makes Document.parse throw, which the catch below turns
                        // into a 500.
                        final Document performanceMetricRequest = Document.parse(requestBody);
                        final PerformanceMetricService performanceMetricService = PerformanceMetricService.getInstance();
                        // Clearing happens before publishing so that replies to this request,
                        // which may arrive as soon as the message goes out, are not discarded
                        // along with stale figures.
                        performanceMetricService.aggregateResponses(requestedMetric); // clears the figures of earlier requests
                        performanceMetricService.publish("nw_performance_request", redisMessage.toJson());
                        // Each server kind is passed as an id and instance-count pair read from
                        // the body; a field whose stored type does not match the getter's cast
                        // throws and ends in a 500.
                        performanceMetricService.waitForExpectedMetricCounts(requestedMetric,
                                performanceMetricRequest.getString("ApiServerId"), performanceMetricRequest.getInteger("ApiInstanceCount"),
                                performanceMetricRequest.getString("AuthServerId"), performanceMetricRequest.getInteger("AuthInstanceCount"),
                                performanceMetricRequest.getString("GenServerId"), performanceMetricRequest.getInteger("GenInstanceCount"));
                        // This is the same call as the clearing step, and here its returned
                        // Document is the result body.
                        final Document response = performanceMetricService.aggregateResponses(requestedMetric);
                        return Response.status(Response.Status.OK).entity(response.toJson()).build();
                    } catch (final Exception e) {
                        NwServerLogger.error(() -> "Unable to fetch pinned memory from PSR stack instance. requestBody = " + psrStackInstanceName, e);
                        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Unable to fetch pinned memory from PSR stack instance.").build();
                    }
                });
    }

}
