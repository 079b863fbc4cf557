/*
 * Serves three hidden HTTP health-check endpoints. The GET endpoint runs HealthCheckHandler,
 * answers 200 or 500 with no body, and counts consecutive failures in a static counter that every
 * request shares. Once the count passes a configured limit, each further failure asks
 * AwsCloudClient to terminate the instance. The two POST endpoints share one sequence: set the log
 * context, check the bearer token, build a user context from the JWT, parse the JSON body, then
 * hand the parsed document to HealthCheckGenHandler's submit or check step. The submit endpoint
 * also authorizes execution of the named LogicBlock first.
 */
package net.sysaza.server;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import net.sysaza.autoscaling.AwsCloudClient;
import net.sysaza.logicblocks.lbcaller.metadataobjects.LogicBlock;
import net.sysaza.metadata.framework.MetadataService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.server.endpoints.NwRestEndpointBase;
import net.sysaza.server.healthcheck.HealthCheckGenHandler;
import net.sysaza.server.healthcheck.HealthCheckHandler;
import net.sysaza.server.request.Request;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * This class is designed to receive a check to see if an instance is up
 * and running and accessible.
 */
@Path("")
public class ProcessHealthCheck extends NwRestEndpointBase {

    /**
     * health check endpoint path constant
     */
    public static final String HEALTH_CHECK_ENDPOINT_PATH  = "/HealthCheck";

    private static final String HEALTHCHECK = "HealthCheck";
    private static final String EXECUTING_HEALTHCHECK = "Executing HealthCheck";
    private static final String HEALTHCHECK_FAILED = "HealthCheck failed with exception: ";
    private static final String HEALTHCHECK_SUCCEEDED = "HealthCheck Succeeded.";

    /**
     * Shared by all requests and threads. A passed check resets it to 0, and each failed check
     * adds one. Only the GET endpoint touches it.
     */
    static AtomicInteger numConsecutiveFailures = new AtomicInteger();


    @Hidden
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path(HEALTH_CHECK_ENDPOINT_PATH)
    @Operation(tags = "Health Checks")
    public Response getHealthCheck(@DefaultValue("NWINVALID") @PathParam("object") String objectparam) {
        NwServerLogger.setContext(HEALTHCHECK, HEALTHCHECK);
        NwServerLogger.verbose(() -> EXECUTING_HEALTHCHECK);

        boolean healthCheckPassed;
        try {
            // A thrown exception counts as a failed check, so it feeds the failure counter the
            // same way a false result does.
            healthCheckPassed = HealthCheckHandler.executeHealthCheck();
        } catch (Exception e) {
            NwServerLogger.fatal(() -> "Health Check failed: " + e.getMessage(), e);
            healthCheckPassed = false;
        }
        if (healthCheckPassed) {
            numConsecutiveFailures.set(0);
        } else {
            handleConsecutiveFailures();
        }
        // Only the status code tells the caller the result; the response has no body.
        return healthCheckPassed ? Response.status(200).build() :
                                   Response.status(500).build();
    }


    /**
     * Handle consecutive failures by initiating termination if needed.
     */
    private static void handleConsecutiveFailures() {
        // The limit comes from configuration and defaults to 3. With the default, failures 1 to 3
        // only count, and the 4th consecutive failure (4 > 3) starts termination.
        int consecutiveFailuresAllowed = ConfigProperties.getProperty(Integer.class,
                                               "HealthCheckMaxConsecutiveFailuresBeforeShutdown", 3);
        // incrementAndGet gives each concurrent failure its own count, so the threshold test uses
        // a consistent value.
        int currentFailureCount = numConsecutiveFailures.incrementAndGet();
        // The counter is not reset here, so every further failure after the limit tries
        // termination again until a check passes.
        if (currentFailureCount > consecutiveFailuresAllowed) {
            NwServerLogger.fatal(
                    () -> String.format("Health Check Failure threshold exceeded. Failure count: %d.", currentFailureCount));
            try {
                AwsCloudClient.getInstance().terminateInstance();
            } catch (Exception ex) {
                NwServerLogger.fatal(() -> "Health Check failed to terminate instance: " + ex.getMessage(), ex);
            }
        }
    }

    @Hidden
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/HealthCheckAsyncSubmit")
    @Operation(tags = "Health Checks")
    public Response getGenHealthCheckSubmit(String request,
                                            @HeaderParam(HttpHeaders.AUTHORIZATION) String authorizationHeader,
                                            @Context UriInfo uriInfo,
                                            @Context Request req) {
        NwServerLogger.setContext(HEALTHCHECK, HEALTHCHECK);
        NwServerLogger.verbose(() -> EXECUTING_HEALTHCHECK);

        // Taken from the request before any context exists, so error responses can be localized
        // even when authentication or context building fails.
        Locale reqLocale = req.getLocale();

        try {
            // Authentication must come first: the context below is built from getJwtToken(). A
            // rejected token returns the response from authExcept without parsing the body.
            tokencheck(authorizationHeader, ProcessUtilities.getSourceIP(req));
        } catch (NwException ex) {
            NwServerLogger.info(() -> "Healthcheck gen - authentication failure " + Response.Status.UNAUTHORIZED.getStatusCode());
            return ProcessUtilities.authExcept(reqLocale, ex, authorizationHeader);
        }

        // try-with-resources closes the context on every return path, including the early error
        // returns inside.
        try (NwContext nwCtx = new NwUserContextBuilder(getJwtToken()).build()) {

            Document docIn;
            try {
                docIn = Document.parse(request);
            } catch (Exception ex) {
                // A body that is not valid JSON becomes a parse-failure error returned with status
                // 404. Its body is built by the context instead of by genericExcept.
                NwException ex2 = new NwException(ex, true, NwSysHealthCheckGenException.ErrorCode.INVALID_DOCUMENT_PARSE_FAILURE);
                return Response.status(404).entity(nwCtx.buildReturnData(null, ex2).toJson()).build();
            }

            // The body must hold a "LogicBlock" string naming the block to look up.
            LogicBlock logicBlock = MetadataService.getFetchingService()
                    .getObjectByName(nwCtx, LogicBlock.class, docIn.getString("LogicBlock"));

            // A null result from the role check means the caller may not run this block. That is
            // answered with status 431 before anything is submitted.
            if (nwCtx.getPermRole().authorizeLogicBlockExecution(docIn.getString("LogicBlock"), logicBlock.getSecurityGroup()) == null)
                return ProcessUtilities.genericExcept(nwCtx.getLocale(),
                        new NwSysHealthCheckGenException(NwSysHealthCheckGenException.ErrorCode.NOT_AUTHORIZED),
                                                        431);

            Document results = HealthCheckGenHandler.executeSubmit(nwCtx, docIn);

            NwServerLogger.verbose(() -> HEALTHCHECK_SUCCEEDED);
            return Response.status(200).entity(results.toJson()).build();
        } catch (Throwable ex) {
            NwServerLogger.fatal(HEALTHCHECK_FAILED + ex.getMessage());
            return ProcessUtilities.genericExcept(reqLocale, ex, Response.Status.NOT_FOUND.getStatusCode());
        }
    }

    @Hidden
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/HealthCheckAsyncCheck")
    @Operation(tags = "Health Checks")
    public Response getGenHealthCheck(String request,
                                      @HeaderParam(HttpHeaders.AUTHORIZATION) String authorizationHeader,
                                      @Context UriInfo uriInfo,
                                      @Context Request req) {
        NwServerLogger.setContext(HEALTHCHECK, HEALTHCHECK);
        NwServerLogger.verbose(() -> EXECUTING_HEALTHCHECK);

        Locale reqLocale = req.getLocale();

        try {
            tokencheck(authorizationHeader, ProcessUtilities.getSourceIP(req));
        } catch (NwException ex) {
            NwServerLogger.info(() -> "Healthcheck gen - authentication failure " + Response.Status.UNAUTHORIZED.getStatusCode());
            return ProcessUtilities.authExcept(reqLocale, ex, authorizationHeader);
        }

        // Same sequence as the submit endpoint, except that no LogicBlock authorization runs
        // before executeCheck.
        try (NwContext nwCtx = new NwUserContextBuilder(getJwtToken()).build()) {

            Document docIn;
            try {
                docIn = Document.parse(request);
            } catch (Exception ex) {
                NwException ex2 = new NwException(ex, true, NwSysHealthCheckGenException.ErrorCode.INVALID_DOCUMENT_PARSE_FAILURE);
                return Response.status(404).entity(nwCtx.buildReturnData(null, ex2).toJson()).build();
            }

            Document results = HealthCheckGenHandler.executeCheck(nwCtx, docIn);

            NwServerLogger.verbose(() -> HEALTHCHECK_SUCCEEDED);
            return Response.status(200).entity(results.toJson()).build();
        } catch (Throwable ex) {
            NwServerLogger.fatal(HEALTHCHECK_FAILED + ex.getMessage());
            return ProcessUtilities.genericExcept(reqLocale, ex, Response.Status.NOT_FOUND.getStatusCode());
        }
    }
}
