/*
 * Serves a hidden PUT endpoint that runs a debug request for a caller whose role allows
 * generation. The Authorization header is checked first. A user context is then built from the JWT
 * token, and the body is parsed into a BSON document and handed to DebugEndpointHandler. The
 * handler's success flag and whether it produced results together choose the HTTP status and the
 * JSON body.
 */
package net.sysaza.server.endpoints;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import net.sysaza.debugging.DebugEndpointHandler;
import net.sysaza.debugging.DebugStatus;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.server.ProcessUtilities;
import net.sysaza.server.request.Request;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwExceptionErrorCode;

import org.bson.Document;

@Hidden
@Path("")
public class DebuggerEndpoints extends NwRestEndpointBase implements NwApiRestEndpoint {
	// v2 endpoints
	public static final String ENDPOINT_DEBUG = "/v2/Nextbot/Debugger";

	@PUT
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	@Path(ENDPOINT_DEBUG)
	@Operation(tags = { "Debugger Endpoints" })
	public Response debugEndpoint(@HeaderParam("Authorization") String authorization, String requestBody, @Context Request req) {
		Document doc;

		try {
			// The token check runs before getJwtToken is read below; if it fails, the method
			// returns an authentication error and never opens a context.
			tokencheck(authorization, ProcessUtilities.getSourceIP(req));
		} catch (NwException ex) {
			NwServerLogger.info(() -> "Gen - authentication failure 401");

			return ProcessUtilities.authExcept(req.getLocale(), ex, authorization);
		}

		// Try-with-resources closes the context on every exit path, including the early
		// not-authorized and 404 returns.
		try (NwContext nwCtx = new NwUserContextBuilder(getJwtToken()).build()) {
			NwServerLogger.trace(() -> "REST call to debugger started");

			final var role = nwCtx.getPermRole();

			// Access depends on the generation permission; callers without it get the
			// locale-specific not-authorized response.
			if (!role.authorizeGeneration()) {
				return notAuthorized(nwCtx.getLocale());
			}

			// Any parse failure, such as malformed JSON, is swallowed and replaced by an empty
			// document, so the handler decides what an unusable body means instead of the caller
			// getting a parse error.
			try {
				doc = Document.parse(requestBody);
			} catch (Exception ex) {
				doc = new Document();
			}

			final DebugEndpointHandler debug = new DebugEndpointHandler(nwCtx, doc);

			boolean success = debug.processRequest();

			// A failed request always maps to 404: with a generic default error when the handler
			// has no results, otherwise with the handler's results as the body.
			if (success == false) {
				if (debug.getResults() == null) {
					return ProcessUtilities.genericExcept(nwCtx.getLocale(), new NwException(NwExceptionErrorCode.DEFAULT), 404);
				}

				return ProcessUtilities.returnData(404, debug.getResults().toJson(), null, null);
			}

			// Success without results is reported as a document holding only the RUNNING status
			// value under "Status".
			if (debug.getResults() == null) {
				return ProcessUtilities.returnData(200, new Document("Status", DebugStatus.RUNNING.getValue()).toJson(), null, null);
			}

			return ProcessUtilities.returnData(200, debug.getResults().toJson(), null, null);
		} catch (Throwable ex) {
			// The request locale is used here because the context may not have been built when the
			// throwable occurred; every throwable, including authorization-unrelated failures,
			// becomes a 404.
			return ProcessUtilities.genericExcept(req.getLocale(), ex, 404);
		} finally {
			NwServerLogger.trace(() -> "REST call to debugger completed");
		}
	}
}
