/*
 * Serves a hidden PUT endpoint that compares logic blocks. The JSON body is parsed into a document
 * and handed with the context to LogicBlockDiffTool. The diff it builds for the caller's locale is
 * wrapped in the context's return-data format and returned with status 200.
 */
package net.sysaza.server.endpoints;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import net.sysaza.dataaccess.logicblocks.difftool.LogicBlockDiffTool;
import net.sysaza.server.ProcessUtilities;
import net.sysaza.server.request.Request;
import net.sysaza.utilities.NwServerLogger;

import org.bson.Document;

@Path("")
public class DiffToolEndpoints extends NwRestEndpointBase implements NwApiRestEndpoint {
	public static final String LB_DIFF_PATH = "/v2/LogicBlocks/DiffTool";

	@Hidden
	@PUT
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	@Path(LB_DIFF_PATH)
	@Operation(tags = { "DiffTool Endpoints" })
	public Response debugEndpoint(final String requestBody,
								  @Context ContainerRequestContext reqCtx, @Context Request req) {
		// Passes null where the other endpoints pass a table or cube name, because this path has
		// no template variable.
		return processRestRequest(null, reqCtx, req, LB_DIFF_PATH, nwCtx -> {
			try {
				final Document requestDoc = parseDocument(requestBody);

				final LogicBlockDiffTool diffTool = new LogicBlockDiffTool(nwCtx, requestDoc);

				final Document diff = diffTool.getDiff(nwCtx.getLocale());

				return ProcessUtilities.returnData(200, nwCtx.buildReturnData(diff, null).toJson(), null, null);
			} catch (Exception ex) {
				// Every failure, including an unparsable body, returns 404 through genericExcept
				// rather than a 400, and is logged only at trace level.
				NwServerLogger.trace(() -> "PUT - error 404", ex);

				return ProcessUtilities.genericExcept(nwCtx.getLocale(), ex, 404);
			}
		});
	}
}
