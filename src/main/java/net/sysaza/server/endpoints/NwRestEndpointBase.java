package net.sysaza.server.endpoints;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.sysaza.authentication.AccessHandler;
import net.sysaza.authentication.JwtTokenHandler;
import net.sysaza.authentication.JwtVersion;
import net.sysaza.authentication.NwSysAuthenticationErrorCode;
import net.sysaza.authentication.NwSysAuthenticationException;
import net.sysaza.context.NwRestRequest;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.server.ProcessUtilities;
import net.sysaza.server.models.responses.NwApiResponse;
import net.sysaza.server.request.Request;
import net.sysaza.utilities.InterfaceHints;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwRuntimeException;
import net.sysaza.utilities.function.NwFunction;
import net.sysaza.utilities.telemetry.TelemetryContextInfo;
import net.sysaza.utilities.telemetry.realtime.RealtimeTelemetrySession;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Base class for REST endpoints.
 *
 * Utility methods to implement endpoints safely:
 * <ul>
 * <li>{@link #processRequest(String, ContainerRequestContext, Request, String, NwFunction)} to let it do the security
 * validation and recover from errors occurred while processing the request.</li>
 * <li>{@link #processRestRequest(String, ContainerRequestContext, Request, String, Function)} to let it do the security
 * validation and recover from errors occurred while processing the request, with a handler that does not throw
 * checked exceptions.</li>
 * <li>{@link #processStreamingRestRequest(NwContext, StreamingRequestHandler, String, String, int)} to support those
 * specific requests that output data in a streaming fashion.</li>
 * <li>{@link #getJwtToken()} to get the user authentication token.</li>
 * <li>{@link NwContext} to get all the contextual information associated with the current request.</li>
 * </ul>
 *
 */
public abstract class NwRestEndpointBase {

    public static final String DELIMITER = "/";

    /**
     * Default API URL to be called.
     */
    public static final String DEFAULT_API_URL = "https://api-dev.example";
    /**
     * Default AUTH URL to be used.
     */
    public static final String DEFAULT_AUTH_URL = "https://auth1.example";

    /**
     * Represents the detail application header constant.
     */
    public static final String DETAIL_APPLICATION = "DetailApplication";

    /**
     * Represents the application header constant.
     */
    public static final String APPLICATION = "Application";

    /**
     * Holds the token from the most recent tokencheck call on this instance and is null before any
     * call. getJwtToken and initializeNwContext read it, so tokencheck must run first.
     */
    private JwtTokenHandler jwtToken = null;

    /** Response for not authorized requests */
    protected Response notAuthorized(Locale locale) {
        // Unauthorized requests get 403 (FORBIDDEN), not 401.
        return ProcessUtilities.genericExcept(
            locale,
            new NwEndpointException(NwEndpointException.ErrorCode.NOT_AUTHORIZED),
            Response.Status.FORBIDDEN.getStatusCode()
        );
    }

    /**
     * Check the validity of the bearer token.
     *
     * @param bearerToken
     *     A Jwt token.
     * @param ips
     *     List of IP address where the request originated from.
     */
    protected void tokencheck(String bearerToken, String[] ips) throws NwException {
        // Passes no request string and rejects reporting tokens.
        tokencheck(bearerToken, ips, null, false);
    }

    protected void tokencheck(String bearerToken, String[] ips, String request) throws NwException {
        tokencheck(bearerToken, ips, request, false);
    }

    /**
     * Check the validity of the bearer token.
     *
     * @param bearerToken
     *     A Jwt token.
     * @param ips
     *     List of IP address where the request originated from.
     * @param request
     *     Request string.
     * @param allowReporting
     *     If true report tokens are allowed.
     */
    protected void tokencheck(String bearerToken, String[] ips, String request, boolean allowReporting) throws NwException {
        try {
            // The token is stored before the reporting check, so a rejected reporting token is
            // still the one held in jwtToken.
            jwtToken = AccessHandler.instance
                .hasAccess(bearerToken, false, false, ips, false, request, JwtVersion.SEC_TBD);
            // Reporting tokens are refused unless the caller opts in. Among these endpoints only
            // processReportingRestRequest passes true.
            if (!allowReporting && jwtToken.isReportingToken()) {
                throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.REPORTING_TOKEN_NOT_ALLOWED);
            }
        } catch (NwException ex) {
            // NwException is rethrown unchanged so its specific authentication error code reaches
            // authExcept. Any other exception is wrapped as AUTH_FAILURE_TOKEN_CHECK.
            throw ex;
        } catch (Exception ex) {
            // No tenant or user is known yet, so the logger context gets a placeholder before the
            // error is logged.
            NwServerLogger.setContext("Authentication", "unknown");
            NwServerLogger.error(() -> "Authentication failure - token check: " + ex.getMessage());
            throw new NwSysAuthenticationException(ex, true, NwSysAuthenticationErrorCode.AUTH_FAILURE_TOKEN_CHECK);
        }

        // The per-user logging context is set only after the token check has passed.
        String user = jwtToken.getUser();
        String tenant = jwtToken.getTenant();
        NwServerLogger.setContext(tenant, user, jwtToken.getZone(), jwtToken.getForceLogging());
    }

    protected JwtTokenHandler getJwtToken() {
        return jwtToken;
    }

    protected static Document parseDocument(String docJson) throws NwException {
        try {
            // Any parse failure is reported as INVALID_DOC_PARSE, so callers see only NwException.
            return Document.parse(docJson);
        } catch (Exception ex) {
            throw new NwEndpointException(ex, true, NwEndpointException.ErrorCode.INVALID_DOC_PARSE);
        }
    }

    /**
     * Get the URL for the current request.
     *
     * @param nwCtx
     *     NwContext.
     */
    protected static String getRequestUrl(NwContext nwCtx) {
        return NwRestRequest.getRequest(nwCtx).getRequestUri();
    }

    /** Initialize an NwContext to process the given request under the provided pre-validated context. */
    private NwContext initializeNwContext(String table, @NonNull ContainerRequestContext reqCtx, String application, String detailApplication) throws NwException {
        // The header is optional. When it is absent, null is passed to the builder.
        String performanceTrackingSessionId = reqCtx.getHeaderString("NwPerformanceTrackingSessionId");
        MultivaluedMap<String, String> queryParams = reqCtx.getUriInfo().getQueryParameters();
        List<String> nateIdList = queryParams.get("nwNateId");
        // Only the first nwNateId query value is used. A missing or empty list falls back to the
        // live id; for example "?nwNateId=a&nwNateId=b" uses "a".
        String nateId = (nateIdList != null && !nateIdList.isEmpty()) ? nateIdList.get(0) : NateRecordType.LIVE_NATE_ID;
        // The request property must have been set earlier in the pipeline. If it is missing,
        // getRequestId below fails and processRestRequest answers 500.
        NwRestRequest nwRequest = (NwRestRequest) reqCtx.getProperty(NwRestRequest.NW_REST_REQUEST_KEY);

        // This is cleared in the finally block of processRestRequest.
        NwServerLogger.setAppContext(application);
        // The context is built from the token that tokencheck stored.
        NwContext nwCtx = new NwUserContextBuilder(getJwtToken())
            .setDetailApplication(detailApplication)
            .setApplication(application)
            .setObject(table)
            .setNateId(nateId)
            .setRequestId(nwRequest.getRequestId())
            .setPerformanceTrackingSessionId(performanceTrackingSessionId)
            .setName(UUID.randomUUID().toString())
            .build();

        // Attaches the request so getRequestUrl and processStreamingRestRequest can retrieve it
        // from the context.
        NwRestRequest.putRequest(nwCtx, nwRequest);

        return nwCtx;
    }

    /**
     * Process a request by executing the given handler in the correct context.
     *
     * This utility method takes care of checking security and initializing an NwContext to process the given request, in
     * the correct application and object context, executing the given handler function and handling any NwException
     * gracefully.
     */
    protected Response processRequest(
        @Nullable final String table,
        @NonNull final ContainerRequestContext reqCtx,
        @NonNull final Request req,
        @NonNull final String path,
        @NonNull NwFunction<NwContext, Response> handlerBody
    ) {
        // Checked NwException and NwRuntimeException from the handler become 500 responses inside
        // the context and telemetry session. Anything else reaches processRestRequest's catch.
        return processRestRequest(table, reqCtx, req, path, nwCtx -> {
            try {
                return handlerBody.apply(nwCtx);
            } catch (NwException | NwRuntimeException ex) {
                NwServerLogger.trace(() -> "--- Error: ", ex);
                return ProcessUtilities.genericExcept(
                    nwCtx.getLocale(), ex, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
            }
        });
    }

    /**
     * Process a service request by checking security, setting up a correct NwContext, executing a rest request handler
     * and handling any exceptions gracefully.
     *
     * @param table
     *     Table of the service request.
     * @param reqCtx
     *     Context of the service request.
     * @param req
     *     Service request.
     * @param path
     *     Path of the service request.
     * @param handlerBody
     *     Function that executes the given rest request handler.
     */
    protected Response processRestRequest(
        @Nullable final String table,
        @NonNull final ContainerRequestContext reqCtx,
        @NonNull final Request req,
        @NonNull final String path,
        @NonNull final Function<NwContext, Response> handlerBody
    ) {
        // The header may be null. tokencheck decides how to reject it.
        String authorizationHeader = reqCtx.getHeaderString(HttpHeaders.AUTHORIZATION);
        Locale reqLocale = req.getLocale();
        try {
            tokencheck(authorizationHeader, ProcessUtilities.getSourceIP(req));
        } catch (NwException ex) {
            // On authentication failure this returns before any context or app context is set up,
            // so the finally block below does not run.
            return ProcessUtilities.authExcept(reqLocale, ex, authorizationHeader);
        }

        String application = reqCtx.getHeaderString(APPLICATION);
        String detailApplication = reqCtx.getHeaderString(DETAIL_APPLICATION);
        // The context is closed when the handler returns, including for streaming responses whose
        // entity is written later.
        try (
            NwContext nwCtx = initializeNwContext(table, reqCtx, application, detailApplication)
        ) {
            NwServerLogger.trace(() ->
                String.format("Processing REST request:%n" +
                        "  URI=%s%n" +
                        "  Application=%s%n" +
                        "  Table=%s%n" +
                        "  NateId=%s",
                    reqCtx.getUriInfo().getAbsolutePath().toString(),
                    application,
                    table,
                    nwCtx.getNateId()));
            String uriPath = reqCtx.getUriInfo().getRequestUri().getPath();
            String telemetrySessionName = EndpointUtils.removeIdsFromPath(path, uriPath);
            Map<String, String> telemetrySessionDataPoints = new HashMap<>();
            telemetrySessionDataPoints.put("Path", path);
            telemetrySessionDataPoints.put("URI Path", uriPath);
            // HashMap accepts null values, so an absent Application header or a null table is
            // recorded as null.
            telemetrySessionDataPoints.put(APPLICATION, application);
            telemetrySessionDataPoints.put("Table", table);
            telemetrySessionDataPoints.put("NateId", nwCtx.getNateId());
            telemetrySessionDataPoints.put("NwRequestId", reqCtx.getHeaderString("nwrequestid"));

            // The telemetry session closes before the context, and covers only the handler call.
            try (RealtimeTelemetrySession telemetrySession = RealtimeTelemetrySession.getInstance(nwCtx, RealtimeTelemetrySession.class, telemetrySessionName, telemetrySessionDataPoints)) {
                return handlerBody.apply(nwCtx);
            }
        } catch (Throwable ex) {
            NwServerLogger.trace(() -> "REST Request error " + Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
            return ProcessUtilities.genericExcept(reqLocale, ex, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
        } finally {
            // Pairs with setAppContext in initializeNwContext so the thread does not keep this
            // request's application.
            NwServerLogger.setAppContext(null);
        }
    }

    /**
     * Reporting variant. It accepts reporting tokens, sets no table, NATE id or request id, and
     * formats errors with nwReportingStandardExcept.
     */
    public Response processReportingRestRequest(@NonNull final String authorizationHeader,
        @Nullable final String application, @NonNull final Request req,
        @NonNull final ReportRequestProcessor<NwContext, NwApiResponse> handlerBody) {
        try {
            tokencheck(authorizationHeader, ProcessUtilities.getSourceIP(req), null, true);
        } catch (NwException ex) {
            return ProcessUtilities.authExcept(req.getLocale(), ex, authorizationHeader);
        }

        String performanceTrackingSessionId = req.getHeader("NwPerformanceTrackingSessionId");

        try (NwContext nwCtx = new NwUserContextBuilder(getJwtToken()).setApplication(application)
            .setPerformanceTrackingSessionId(performanceTrackingSessionId).build()) {

            // NwApiResponse is converted here, so the handler never builds a Response itself.
            return handlerBody.apply(nwCtx).toResponse();
        } catch (Throwable ex) {
            NwServerLogger.trace(() ->
                "Request error " + Response.Status.INTERNAL_SERVER_ERROR.toString() + ": " + ex.getMessage());
            return ProcessUtilities.nwReportingStandardExcept(req.getLocale(), ex, Response.Status.INTERNAL_SERVER_ERROR);
        } finally {
            NwServerLogger.setAppContext(null);
        }
    }

    /**
     * Process a request which streams the response back to the caller.
     *
     * This utility method takes a per request NwContext and spawns off a streaming request handler that allows the
     * streaming of data back as it is captured on the server side. The method takes care of proper setup of the
     * specific context so that any data access activities are properly scoped to this context.
     *
     * @param ctx
     *     Request context.
     * @param handler
     *     a processor that attaches the streaming handler to process the request on server side.
     * @param path
     *     Path of the request, used to name the telemetry session.
     * @param uriPath
     *     URI Path of the request.
     * @param statusCode
     *     The HTTP status code for the response.
     *
     * @return a Response that streams the data back to client.
     */

    protected static Response processStreamingRestRequest(
        @NonNull final NwContext ctx,
        @NonNull final StreamingRequestHandler handler,
        @NonNull String path,
        @NonNull String uriPath,
        int statusCode) {

        // Marks the request as streaming before the response is returned to the runtime.
        NwRestRequest.getRequest(ctx).setStreamingRequest(true);
        // The handler copies what it needs from ctx now, because ctx is closed by
        // processRestRequest before the runtime calls write.
        ContextStreamingRequestHandler responseHandler = new ContextStreamingRequestHandler(ctx, handler, path, uriPath);
        return Response.status(statusCode).entity(responseHandler).build();
    }

    /**
     * A StreamingOutput that rebuilds a request context at write time from values captured when
     * the response was created.
     */
    private static class ContextStreamingRequestHandler implements StreamingOutput {
        private final JwtTokenHandler jwtToken;
        private final String table;
        private final String application;
        private final String nateId;
        private final String path;
        private final String uriPath;
        private final List<InterfaceHints> uiHints;
        private final List<FormattedErrorMessage> errors;
        private final NwRestRequest nwRequest;
        private final StreamingRequestHandler handler;
        private final boolean skipAllSecurity;
        private final boolean skipMaskEncryptedFields;
        private final TelemetryContextInfo telemetryContext;

        private ContextStreamingRequestHandler(
            @NonNull NwContext ctx,
            @NonNull StreamingRequestHandler handler,
            @NonNull String path,
            @NonNull String uriPath
        ) {
            this.jwtToken = ctx.getToken();
            this.table = ctx.getObject();
            this.application = ctx.getApplication();
            this.nateId = ctx.getNateId();
            this.path = path;
            this.uriPath = uriPath;
            this.uiHints = ctx.getUiHintsDoc();
            this.errors = ctx.getErrorDoc();
            this.handler = handler;
            this.nwRequest = NwRestRequest.getRequest(ctx);
            this.skipAllSecurity = ctx.shouldSkipAllSecurity();
            this.skipMaskEncryptedFields = ctx.isSkipMaskEncryptedFields();
            // Carries the performance-tracking telemetry context over to the context created in
            // write.
            this.telemetryContext = ctx.getProperty(TelemetryContextInfo.class, "NwPerformanceTrackingSessionId");
        }

        @Override
        public void write(OutputStream output) {
            // This is a new context, because the original one is already closed. The performance
            // session id is not set on the builder; the property is copied just below instead.
            try (NwContext nwCtx = new NwUserContextBuilder(jwtToken)
                .setApplication(application)
                .setObject(table)
                .setNateId(nateId)
                .setRequestId(nwRequest.getRequestId())
                .setSkipAllSecurity(this.skipAllSecurity)
                .setSkipMaskEncryptedFields(this.skipMaskEncryptedFields)
                .build()) {
                nwCtx.setProperty("NwPerformanceTrackingSessionId", telemetryContext);
                NwRestRequest.putRequest(nwCtx, this.nwRequest);
                // UI hints and errors collected before streaming began are carried into the new
                // context.
                nwCtx.getUiHintsDoc().addAll(this.uiHints);
                nwCtx.getErrorDoc().addAll(this.errors);

                // The "Streaming " prefix keeps this session apart from the request's own
                // telemetry session.
                String telemetrySessionName = "Streaming " + EndpointUtils.removeIdsFromPath(path, uriPath);
                Map<String, String> telemetrySessionDataPoints = new HashMap<>();
                telemetrySessionDataPoints.put("Path", this.path);
                telemetrySessionDataPoints.put("URI Path", uriPath);
                telemetrySessionDataPoints.put(APPLICATION, this.application);
                telemetrySessionDataPoints.put("Table", this.table);
                telemetrySessionDataPoints.put("NateId", nwCtx.getNateId());
                telemetrySessionDataPoints.put("NwRequestId", this.nwRequest.getRequestId());

                try (RealtimeTelemetrySession telemetrySession = RealtimeTelemetrySession.getInstance(nwCtx, RealtimeTelemetrySession.class, telemetrySessionName, telemetrySessionDataPoints)) {
                    // Process the request using the given handler, writing straight to the response stream.
                    handler.execute(nwCtx, output);
                }
            } catch (NwException ex) {
                // No request locale is captured, so the message uses the default locale.
                NwServerLogger.warning("Request failed: " + ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE));
            }
        }
    }
}
