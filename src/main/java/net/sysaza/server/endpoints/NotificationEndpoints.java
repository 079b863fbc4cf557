/*
 * Handles a POST that marks the calling user's notification inbox entries as read for the
 * severities named in the request. The raw body is parsed into a BSON Document and checked by
 * validateRequest. Only then is it handed to markAllRead, which scans every inbox record of the
 * context's user and tenant and rewrites those whose severity is listed. Each matching record is
 * updated and committed on its own connection, and a per-severity tally of updated records becomes
 * the JSON reply. Any exception raised along the way, including a validation failure, becomes a
 * 500 response.
 */
package net.sysaza.server.endpoints;

import static net.sysaza.server.endpoints.NotificationEndpointsExceptions.ErrorCode.EMPTY_REQUEST;
import static net.sysaza.server.endpoints.NotificationEndpointsExceptions.ErrorCode.NOT_A_SEVERITY;
import static net.sysaza.server.endpoints.NotificationEndpointsExceptions.ErrorCode.REQUEST_LIST_NOT_STRING;
import static net.sysaza.server.endpoints.NotificationEndpointsExceptions.ErrorCode.REQUEST_NOT_VALID;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.servers.Server;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.nate.FetchOperation;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.notifications.NotificationConstants;
import net.sysaza.notifications.NotificationSeverity;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbUpdateStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.server.ProcessUtilities;
import net.sysaza.server.models.requests.NotificationMarkAllAsReadRequestBody;
import net.sysaza.server.models.responses.NwApiResponse;
import net.sysaza.server.models.responses.notifications.NotificationMarkAllAsReadResponseBody;
import net.sysaza.server.request.Request;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

@Path("")
public class NotificationEndpoints extends NwRestEndpointBase implements NwApiRestEndpoint {
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/v1/notification/markAllAsRead")
	@Operation(
		tags = "Notification Endpoints",
		servers = @Server(description = "API server", url = "https://api-dev.example"),
		security = @SecurityRequirement(name = "bearerAuth"),
		summary = "Mark all Notifications as Read",
		description = "Marks all notifications of a certain severity as 'read'",
		requestBody = @RequestBody(description = "Request contains Document 'NotificationSeverity', containing a List of Strings."
			+ "Each String represents the severity we'll be marking as read for that user+tenant:",
				required = true, content =
				@Content(schema = @Schema(implementation = NotificationMarkAllAsReadRequestBody.class))),
		responses = {
				@ApiResponse(
					responseCode = "200",
					description = "OK",
					content = @Content(mediaType = "application/json", schema = @Schema(implementation = NotificationMarkAllAsReadResponseBody.class))
				),
				@ApiResponse(
					responseCode = "500",
					description = "Internal Server Error",
					content = @Content(mediaType = "application/json", schema = @Schema(implementation = NwApiResponse.class))
				)
		}
	)
	public Response postNotificationReadStatus(@Context final ContainerRequestContext containerRequestContext,
			@Context final Request request, final String requestBody) {
		// This route string repeats the @Path value above, so change the two together.
		return processRestRequest(null, containerRequestContext, request, "/v1/notification/markAllAsRead", nwCtx -> {
			try {
				final Document requestDoc = parseDocument(requestBody);
				// Validation must run first, because markAllRead assumes the key is present and
				// that the list holds only strings.
				validateRequest(requestDoc);
				final Document response = markAllRead(nwCtx, requestDoc);
				return ProcessUtilities.returnData(HttpServletResponse.SC_OK, response.toJson(), null, null);
			} catch (final Exception ex) {
				NwServerLogger.trace(() -> "POST - error " + HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex);
				return ProcessUtilities.genericExcept(nwCtx.getLocale(), ex, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		});
	}

	/**
	 * Returns a Document that maps each severity to its count of updated records, stored as a
	 * string. For example, two WARNING matches and one INFO match give {"WARNING": "2", "INFO":
	 * "1"}.
	 */
	private static Document markAllRead(final NwContext nwCtx, final Document requestDoc) throws NwException {
		final String user = nwCtx.getUser();
		final String tenant = nwCtx.getTenant();
		final List<String> markAsReadList = requestDoc.getList("NotificationSeverity", String.class);
		// Only severities that matched at least one record get an entry.
		final HashMap<String, Integer> mapSeverityToInt = new HashMap<>();
		// The fetch is not narrowed by severity or read status. Every inbox record of this user in
		// this tenant is read and filtered below, so records already marked read are written and
		// counted again.
		final Document filterCriteria = new Document("$and", Arrays.asList(new Document("NotificationInboxRecipient", user),
				new Document("nwTenantStripe", tenant)));
		final NateService service = NateService.getService();
		final FetchSpecification fetchSpec = new FetchSpecification.Builder().setTable("NotificationInbox")
				.setFilterCriteria(filterCriteria).setApplicationName("NotificationInbox").build();
		final FetchOperation fetch = service.createFetchOperation(nwCtx, fetchSpec);
		// try-with-resources closes the result set even if an update throws midway.
		try (ResultSet resultSet = fetch.execute()) {
			while (resultSet.hasNext()) {
				NateRecord nateInboxRecord = resultSet.next();
				final Document inboxRecord = nateInboxRecord.getDataDocument();
				final String inboxSeverity = inboxRecord.getString("NotificationInboxPayload_NotificationSeverity");
				// Validation rejects null list entries, so a record with no severity field never
				// matches.
				if (markAsReadList.contains(inboxSeverity)) {
					// Each matching record gets a fresh uncached connection, closed after its own
					// commit. If a later record fails, earlier ones stay committed, and the caller
					// gets a 500 without the partial tally.
					try (NwDbConnection updateConn = NwDbConnection.getUncachedConnection(nwCtx, BdmType.TENANT)) {
						// The whole fetched data document, with the read flag set, becomes the
						// update content, aimed at the record by its nwId.
						inboxRecord.put("NotificationInboxReadStatus", true);
						final NwDbUpdateStatement statement = new NwDbUpdateStatementLowLevelBuilder(nwCtx,
								NotificationConstants.TABLE_ENTRY_INBOX, inboxRecord)
						.setNwIdFilterCriteria(inboxRecord.getString("nwId")).build();
						statement.execute(updateConn);
						updateConn.commit();
						// merge starts a severity at 1 and adds 1 for each further record,
						// counting only updates that were committed.
						mapSeverityToInt.merge(inboxSeverity, 1, Integer::sum);
					}
				}
			}
		}
		// An empty severity list, or no matching records, yields an empty Document, serialised as
		// {}.
		final Document response = new Document();
		for (final Map.Entry<String, Integer> entry : mapSeverityToInt.entrySet()) {
			response.put(entry.getKey().toString(), entry.getValue().toString());
		}
		return response;
	}

	/**
	 * Throws on the first rule broken, in this order: body null or key missing (EMPTY_REQUEST),
	 * value not a List (REQUEST_NOT_VALID), an element not a String (REQUEST_LIST_NOT_STRING), a
	 * string outside the known severities (NOT_A_SEVERITY, with that string as argument). An empty
	 * list passes.
	 */
	private static void validateRequest(final Document requestDoc) throws NotificationEndpointsExceptions {
		if (requestDoc == null || requestDoc.get("NotificationSeverity") == null) {
			throw new NotificationEndpointsExceptions(EMPTY_REQUEST);
		} else if (!(requestDoc.get("NotificationSeverity") instanceof List)) {
			throw new NotificationEndpointsExceptions(REQUEST_NOT_VALID);
		} else {
			// Reading the elements as Object lets the instanceof check produce the coded error,
			// where getList with String.class would throw a ClassCastException on a mixed list.
			List<?> severityList = requestDoc.getList("NotificationSeverity", Object.class);
			for (Object severity : severityList) {
				if (!(severity instanceof String)) {
					throw new NotificationEndpointsExceptions(REQUEST_LIST_NOT_STRING);
				}
			}
			final List<String> markAsReadList = requestDoc.getList("NotificationSeverity", String.class);
			// The allowed values are the toString forms of four NotificationSeverity constants,
			// compared by exact string equality.
			final List<String> notificationSeverities = new ArrayList<String>();
			notificationSeverities.add(NotificationSeverity.SUCCESS.toString());
			notificationSeverities.add(NotificationSeverity.FAILED.toString());
			notificationSeverities.add(NotificationSeverity.INFO.toString());
			notificationSeverities.add(NotificationSeverity.WARNING.toString());
			// Duplicate entries pass and change nothing later, since markAllRead only uses
			// contains.
			for (String severity : markAsReadList) {
				if (!notificationSeverities.contains(severity)) {
					throw new NotificationEndpointsExceptions(NOT_A_SEVERITY, severity);
				}
			}
		}
	}
}
