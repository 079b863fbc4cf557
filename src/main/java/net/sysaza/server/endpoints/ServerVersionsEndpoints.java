/*
 * Serves a GET endpoint that reports build information by reading the main attributes of the JAR
 * manifest that holds this class. The attributes are returned as JSON nested under
 * ServerVersionInfo and then ApiServerInfo. getServerBuildInfo hands a lambda to
 * processRestRequest; that lambda calls retrieveManifestData, which finds the runtime class's own
 * .class resource and, if it opens as a JarURLConnection, turns the manifest's main attributes
 * into a map through convertAttrsToMap. When the resource is missing, is not inside a JAR, or
 * reading fails, the map holds only the nw-build-number key.
 */
package net.sysaza.server.endpoints;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.servers.Server;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.net.JarURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.stream.Collectors;

import net.sysaza.server.ProcessUtilities;
import net.sysaza.server.models.responses.NwApiResponse;
import net.sysaza.server.models.responses.ServerVersionsResponseBody;
import net.sysaza.server.request.Request;
import net.sysaza.utilities.NwServerLogger;

import org.bson.Document;

/** Application root endpoints class. */
@Path("")
public class ServerVersionsEndpoints extends NwRestEndpointBase implements NwApiRestEndpoint {
	private static final String SERVER_VERSIONS_ENDPOINT_V1_BASE = "/v1/ServerBuildVersion";
	public static final String  SERVER_VERSION_INFO              = "ServerVersionInfo";
	public static final String  API_SERVER_INFO                  = "ApiServerInfo";
	public static final String  NW_BUILD_NUMBER                  = "nw-build-number";
	public static final String  UNABLE_TO_DETERMINE              = "Unable to determine.";

	/**
	 * GET - Server build info GET v1/ServerBuildVersion Server build info
	 * @param reqCtx - URI information injected during REST handling @Context
	 * @param request - application REST request @Context
	 * @return Response containing API code status, Server version info & message
	 */
	@GET
	@Produces({
		MediaType.APPLICATION_JSON
	})
	@Path(SERVER_VERSIONS_ENDPOINT_V1_BASE)
	@Operation(
		tags = "System",
		servers = @Server(
			description = "API server",
			url = "https://api-dev.example"),
		security = @SecurityRequirement(name = "bearerAuth"),
		summary = "Server build information",
		description = "Provide server build information",
		responses = {
			@ApiResponse(
				responseCode = "200",
				description = "OK",
				content = @Content(
					mediaType = MediaType.APPLICATION_JSON,
					schema = @Schema(implementation = ServerVersionsResponseBody.class))),
			@ApiResponse(
				responseCode = "401",
				description = "Authentication Error",
				content = @Content(
					mediaType = MediaType.APPLICATION_JSON,
					schema = @Schema(implementation = NwApiResponse.class))),
			@ApiResponse(
				responseCode = "404",
				description = "Error",
				content = @Content(
					mediaType = MediaType.APPLICATION_JSON,
					schema = @Schema(implementation = NwApiResponse.class)))})
	public Response getServerBuildInfo(@Context final ContainerRequestContext reqCtx, @Context final Request request) {
		// The handling runs inside this lambda, and the Response it builds is what
		// processRestRequest hands back to the caller.
		return processRestRequest(null, reqCtx, request, SERVER_VERSIONS_ENDPOINT_V1_BASE, (nwCtx) -> {
			// Get Server version info from Manifest
			final var manifestData = new Document(retrieveManifestData());

			// Build JSON object to return to the UI
			var serverInfo = new Document(SERVER_VERSION_INFO, new Document(API_SERVER_INFO, manifestData));

			// Return data
			return ProcessUtilities.returnData(Response.Status.OK.getStatusCode(),
					serverInfo.toJson(), null, null);
		});
	}

	/**
	 * Uses getClass(), so a subclass looks up its own .class file, resolved relative to its
	 * package, and reads the manifest of whatever JAR contains that file.
	 */
	protected Map<String, Object> retrieveManifestData() {
		// Attempt to get the Server Manifest info
		final var res = getClass().getResource(getClass().getSimpleName() + ".class");
		// getResource returns null when the class file cannot be found; that case skips straight
		// to the single-key result.
		if (null != res) {
			NwServerLogger.trace(() -> "Classpath to retrieve manifest is: " + res);
			try {
				// Should be JarURLConnection, get the Manifest Attributes
				final var conn = res.openConnection();
				// A class loaded from a plain directory yields a non-JAR connection, so no
				// manifest is read; the method logs at trace level and falls through.
				if (conn instanceof final JarURLConnection jarCon) {
					final var manifest = jarCon.getManifest();
					final var attr = manifest.getMainAttributes();
					return convertAttrsToMap(attr);
				} else {
					NwServerLogger.trace(() ->
							"Unable to load manifest from jar for server version information.");
				}
			} catch (final IOException e) {
				// An IOException from opening the connection or reading the manifest is logged at
				// error level and does not propagate; the method then returns the single-key map.
				NwServerLogger.error(() ->
						"Unable to load manifest for server version information.", e);
			}
		}

		// Manifest not found, return stand-in
		final var manifestInfo = new HashMap<String, Object>();
		// The endpoint then returns
		// {"ServerVersionInfo":{"ApiServerInfo":{"nw-build-number":"Unable to determine."}}}, so
		// callers always receive the same JSON shape.
		manifestInfo.put(NW_BUILD_NUMBER, UNABLE_TO_DETERMINE);
		return manifestInfo;
	}

	/**
	 * Manifest keys are Attributes.Name objects, and String.valueOf turns each into its header
	 * text, such as Manifest-Version. If two keys give the same text, the merge function keeps the
	 * later value. HashMap::new makes the result a mutable HashMap.
	 */
	protected Map<String, Object> convertAttrsToMap(Attributes attributes) {
		return attributes.entrySet().stream()
				.collect(Collectors.toMap(
						e -> String.valueOf(e.getKey()),
						e -> e.getValue(),
						(prev, next) -> next, HashMap::new
				));
	}
}
