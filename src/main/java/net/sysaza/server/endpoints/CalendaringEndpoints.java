/*
 * Exposes a calendaring health-check GET endpoint at /v1/calendaring/healthcheck. It runs a
 * CalendaringHealthCheckProvider in the request context and maps the outcome to an HTTP status.
 * Success returns 200 with no body. Reported failures return 500 with one ERROR entry each, and an
 * NwException from the provider is logged and also returned as 500.
 */
package net.sysaza.server.endpoints;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.stream.Collectors;

import net.sysaza.calendaring.system.CalendaringHealthCheckProvider;
import net.sysaza.server.ProcessUtilities;
import net.sysaza.server.models.responses.NwApiGenericResponse;
import net.sysaza.server.models.responses.NwError;
import net.sysaza.server.request.Request;
import net.sysaza.utilities.ErrorType;
import net.sysaza.utilities.exceptions.NwException;

@Path("")
public class CalendaringEndpoints extends NwRestEndpointBase implements NwApiRestEndpoint{

    private final static String ENDPOINT_V1_BASE = "/v1/calendaring/";

    private final static String ENDPOINT_V1_HEALTH_CHECK = ENDPOINT_V1_BASE + "healthcheck";

    @Hidden
    @GET
    @Produces({ "application/json" })
    @Path(ENDPOINT_V1_HEALTH_CHECK)
    @Operation(tags = {"Calendaring", "Health Checks"})
    public Response executeHealthCheck(@Context final ContainerRequestContext containerReq,
                                       @Context final Request request)
    {
        // No table is tied to this request, so null is passed as the table argument.
        return processRestRequest(null, containerReq, request, ENDPOINT_V1_HEALTH_CHECK,  ctx -> {
            try {
                // A fresh provider is built per call, so its success flag and failure list
                // describe this request only.
                final CalendaringHealthCheckProvider healthCheckProvider = new CalendaringHealthCheckProvider();

                healthCheckProvider.execute(ctx);

                if (healthCheckProvider.didSucceed()) {
                    return ProcessUtilities.returnData(Response.Status.OK.getStatusCode(), null, null, null);
                } else {
                    // Each reported failure becomes one ERROR entry; for example, two failures
                    // give a 500 response listing two errors.
                    final List<NwError> errors = healthCheckProvider.getFailures().stream()
                            .map(failure -> new NwError(ErrorType.ERROR, failure))
                            .collect(Collectors.toList());

                    final NwApiGenericResponse response = new NwApiGenericResponse(Response.Status.INTERNAL_SERVER_ERROR, errors);

                    return response.toResponse();
                }

            } catch (final NwException e) {
                // The exception is logged first and then turned into a 500 response localized for
                // the request locale.
                NwException.logError(e);
                return ProcessUtilities.genericExcept(ctx.getLocale(), e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
            }
        });
    }
}
