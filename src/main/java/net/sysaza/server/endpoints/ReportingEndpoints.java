/*
 * Exposes the reporting REST operations: a health check, report execution requests in two request
 * formats, printer adjustment submission, and download of report attachments through encrypted
 * external links. Most authenticated handlers run tokencheck first and then open an NwContext from
 * getJwtToken() in try-with-resources, so the context is closed on every exit. The V2 and V3
 * execution handlers instead pass a lambda that takes a context to processReportingRestRequest.
 * Work that writes data calls commit() on that context before building the response. The download
 * handler has no token check; it builds a context from the system user plus the tenant and zone
 * carried in the decrypted link. Its failures become a 303 redirect to a client error page built
 * by getErrorPage and generateErrorPagePayload.
 */
package net.sysaza.server.endpoints;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.servers.Server;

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
import jakarta.ws.rs.core.Response.ResponseBuilder;
import jakarta.ws.rs.core.UriInfo;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.sysaza.dataaccess.attachment.AttachmentCrossReference;
import net.sysaza.dataaccess.attachment.AttachmentService;
import net.sysaza.dataaccess.externallinks.ExternalLink;
import net.sysaza.dataaccess.externallinks.ExternalLink.ExternalLinkToken;
import net.sysaza.dataaccess.externallinks.NwSysExternalLinkException;
import net.sysaza.dataaccess.externallinks.NwSysExternalLinkException.ErrorCode;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.reporting.ReportUtilities;
import net.sysaza.reporting.executions.ReportExecRequest;
import net.sysaza.reporting.executions.ReportExecRequestBuilder;
import net.sysaza.reporting.executions.ReportExecution;
import net.sysaza.reporting.executions.ReportExecution.ReportExecutionBuilder;
import net.sysaza.reporting.executions.ReportExecutionBase;
import net.sysaza.reporting.printeradjustment.ReportPrinterAdjustment;
import net.sysaza.reporting.printeradjustment.ReportPrinterAdjustment.ReportPrinterAdjustmentRequest;
import net.sysaza.reporting.printeradjustment.ReportPrinterAdjustmentAsyncTaskProcessor;
import net.sysaza.reporting.printeradjustment.ReportPrinterAdjustmentExecutor;
import net.sysaza.server.ProcessUtilities;
import net.sysaza.server.models.responses.business_data.NwDataBlock;
import net.sysaza.server.models.responses.business_data.NwRecordWithChildren;
import net.sysaza.server.models.responses.reporting.NwReportingResourceApiResponse;
import net.sysaza.server.request.Request;
import net.sysaza.utilities.NwMimeTypeUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.bson.Document;

@Path("")
public class ReportingEndpoints extends NwRestEndpointBase implements NwApiRestEndpoint
{

	/**
	 * Header naming the token the health check report is run with; it is documented on the
	 * parameter but the handler passes only the context to the health check.
	 */
	private static final String REPORTING_REFRESH_TOKEN_HEADER = "X-NW-RefreshToken";
	private static final String REPORTING_SERVER_INTERNAL_HOSTNAME_HEADER = "X-NW-ReportingServerHostname";

	/**
	 * Extension used when a report link has no fileType parameter, and as the fallback match when
	 * the requested type is absent.
	 */
	private static final String DEFAULT_OUTPUT_TYPE = "pdf";

	public static final String ENDPOINT_EXECUTIONS_V2 = "/v2/reporting/executions";
	public static final String ENDPOINT_EXECUTIONS_V3 = "/v3/reporting/executions";
	public static final String ENDPOINT_HEALTHCHECK_V1 = "/v1/reporting/health-check";
	public static final String ENDPOINT_REPORT_PRINTER_ADJUSTMENT = "/v3/reporting/executions/printer-adjustment";
	/**
	 * Route template whose iv and id segments are both passed to ExternalLinkToken.decrypt; an
	 * empty segment is rejected before decryption.
	 */
	private static final String EXTERNAL_LINK_DOWNLOAD_ENDPOINT = "/v1/external-link/{iv}/{id}";

	/**
	 * <h1>Internal use only</h1>
	 * Runs the reporting health check.
	 */
	@Hidden
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path(ENDPOINT_HEALTHCHECK_V1)
	@Operation(tags = { "Reporting Endpoints", "Health Checks" })
	public Response executeHealthCheck(
		final String requestBody, @Context final UriInfo uriInfo,
		@HeaderParam(HttpHeaders.AUTHORIZATION) final String authorizationHeader,
		@HeaderParam(REPORTING_REFRESH_TOKEN_HEADER) @Parameter(description = "Token used to run the health check report") final String refreshToken,
		@HeaderParam(REPORTING_SERVER_INTERNAL_HOSTNAME_HEADER) @Parameter(description = "Internal IP of reporting server the health check is being run on") final String reportingServerHostname,
		@Context final Request req)
	{
		// Read before the first try so both the auth failure branch and the general failure branch
		// can localise their responses.
		final Locale reqLocale = req.getLocale();

		try
		{
			// The token check runs before any context exists, so a bad token yields the auth error
			// response without any report work being started.
			tokencheck(authorizationHeader, ProcessUtilities.getSourceIP(req));
		}
		catch (final NwException ex)
		{
			NwServerLogger.info(() -> "Reporting - authentication failure 401");
			return ProcessUtilities.authExcept(reqLocale, ex, authorizationHeader);
		}

		// The context is built from the checked JWT and closed by try-with-resources whether the
		// health check succeeds or throws.
		try (NwContext nwUserCtx = new NwUserContextBuilder(getJwtToken()).build();)
		{
			ReportUtilities.runReportHealthCheck(nwUserCtx);

			// A success returns status 200 with no data, message or extra payload.
			return ProcessUtilities.returnData(Response.Status.OK.getStatusCode(), null, null, null);
		}
		catch (final Exception ex)
		{
			// Any failure inside the health check, including context construction, is reported as
			// a 500.
			return ProcessUtilities.nwReportingStandardExcept(reqLocale, ex, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	/**
		 * Schedules a report file to be generated from the specified report and source data.
		 */
		@Hidden
		@POST
		@Produces(MediaType.APPLICATION_JSON)
		@Path(ENDPOINT_EXECUTIONS_V2)
		@Operation(tags = "Reporting Endpoints", requestBody = @RequestBody(required = true, content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = ReportExecRequest.class))), responses = {
			@ApiResponse(responseCode = "200", description = "Report execution begun", content = @Content(schema = @Schema(implementation = NwReportingResourceApiResponse.class))),
			@ApiResponse(responseCode = "500", description = "Error beginning report execution", content = @Content(schema = @Schema(implementation = NwReportingResourceApiResponse.class)))
	})
		public Response executeReportAsyncV2(
			final String requestBody, @Context final UriInfo uriInfo,
			@HeaderParam(HttpHeaders.AUTHORIZATION) final String authHeader, @HeaderParam("Application") final String application,
			@Context final Request httpReq)
		{
			// V2 parses the body into the builder class and then calls build(); V3 maps it
			// straight onto ReportExecRequest. Malformed JSON makes Document.parse throw inside
			// the lambda.
			return processReportingRestRequest(authHeader, application, httpReq, (nwCtx) ->
			{
				final ReportExecRequest reportExecRequest = NwDataUtils.documentToObject(ReportExecRequestBuilder.class, Document.parse(requestBody)).build();
				return processReportExecution(reportExecRequest, nwCtx, ENDPOINT_EXECUTIONS_V2);
			});
		}

	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path(ENDPOINT_EXECUTIONS_V3)
	@Operation(servers = {
		@Server(description = "API server", url = "https://api-dev.reportsuite.example")
	}, tags = "Reporting Endpoints", requestBody = @RequestBody(required = true, content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = ReportExecRequest.class))), responses = {
			@ApiResponse(responseCode = "200", description = "Report execution begun", content = @Content(schema = @Schema(implementation = NwReportingResourceApiResponse.class))),
			@ApiResponse(responseCode = "500", description = "Error beginning report execution", content = @Content(schema = @Schema(implementation = NwReportingResourceApiResponse.class)))
	})
	public Response executeReportAsyncV3(
		final String requestBody, @Context final UriInfo uriInfo,
		@HeaderParam(HttpHeaders.AUTHORIZATION) final String authHeader, @HeaderParam("Application") final String application,
		@Context final Request httpReq)
	{
		return processReportingRestRequest(authHeader, application, httpReq, (nwCtx) ->
		{
			final ReportExecRequest reportExecRequest = NwDataUtils.documentToObject(ReportExecRequest.class, Document.parse(requestBody));
			return processReportExecution(reportExecRequest, nwCtx, ENDPOINT_EXECUTIONS_V3);
		});
	}

	/**
	 * Inserts the execution, submits its async job, copies the result into a document with the
	 * batch job id added, commits, and returns it as a single-record data block. Any exception
	 * along the way is rethrown as an ERROR_EXECUTING_REPORT external link exception carrying the
	 * request JSON.
	 */
	private static NwReportingResourceApiResponse processReportExecution(final ReportExecRequest reportExecRequest, final NwContext nwCtx, final String endpoint) throws NwException
	{
		try
		{
			final ReportExecutionBase reportExecution;
			// The endpoint constant picks the insert variant. Only the exact V2 path uses the
			// formatted insert, and every other value falls through to insertReportExecution.
			if(endpoint.equals(ENDPOINT_EXECUTIONS_V2))
				reportExecution = ReportExecution.insertFormattedReportExecution(nwCtx, reportExecRequest);
			else
				reportExecution = ReportExecution.insertReportExecution(nwCtx, reportExecRequest);
			reportExecution.submitAsyncJob(nwCtx);
			final Document resDoc = NwDataUtils.objectToDocument(reportExecution);
			// The batch job id is added to the response document under znwAsyncJobsId after the
			// object conversion, so callers get it alongside the execution fields.
			resDoc.put("znwAsyncJobsId", reportExecution.getBatchJobId());
			// Commit comes after job submission and response building, so an exception in either
			// step reaches the catch before anything is committed.
			nwCtx.commit();

			return new NwReportingResourceApiResponse(Response.Status.OK).setData(new NwDataBlock(null, Collections.singletonList(new NwRecordWithChildren().setAppData(resDoc)), null));

		}
		catch (final Exception ex)
		{
			// The request is serialised in the context locale so the wrapped error records what
			// was being executed.
			throw new NwSysExternalLinkException(ex, true, NwSysExternalLinkException.ErrorCode.ERROR_EXECUTING_REPORT, reportExecRequest.toJson(nwCtx.getLocale()));
		}
	}

	/**
	 * Returns the attachment specified by the id provided, if the associated attachment exists.
	 *
	 * @param id encrypted identifier
	 * @param iv encryption initialization vector
	 */
	@Hidden
	@GET
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	@Path(EXTERNAL_LINK_DOWNLOAD_ENDPOINT)
	@Operation(tags = "Reporting Endpoints")
	public Response downloadExternalReportLink(@Context final UriInfo uriInfo,
		@Parameter(description = "Encrypted identifier") @PathParam("id") String id, @Parameter(description = "Encryption initialization vector") @PathParam("iv") String iv, @Context Request req)
	{
		final Locale reqLocale = req.getLocale();
		try
		{
			// Throwing here is caught by the outer catch, so an empty segment produces the
			// invalid-link redirect rather than an HTTP error status.
			if (StringUtils.isEmpty(iv) || StringUtils.isEmpty(id))
			{
				NwServerLogger.info(() -> "External link endpoint reached will empty value for iv and/or id");
				throw new NwSysExternalLinkException(ErrorCode.EXTERNAL_LINK_INVALID);
			}

			// The decrypted token supplies both the link lookup and the tenant and zone used for
			// the attachment context.
			final ExternalLinkToken externalLinkToken = ExternalLink.ExternalLinkToken.decrypt(iv, id);
			final ExternalLink externalLink = ExternalLink.getExternalLinkFromToken(externalLinkToken);

			// An unknown link returns a bare 404 instead of the error page redirect used for the
			// other failures.
			if (externalLink == null)
			{
				NwServerLogger.trace(() -> ("No external link found from token [" + id + "]"));
				return Response.status(Response.Status.NOT_FOUND).build();
			}
			else
				NwServerLogger.trace(() -> ("External link processing: " + externalLink.getNwId()));

			// The expiration string must parse as an ISO zoned date-time. A parse failure lands in
			// the outer catch and gives the invalid-link page, while an expired link gives the
			// expired message.
			final ZonedDateTime expirationTime = ZonedDateTime.parse(externalLink.getExpirationTime());
			if (ZonedDateTime.now().isAfter(expirationTime))
			{
				return getErrorPage(reqLocale, ErrorCode.EXTERNAL_LINK_EXPIRED.getErrorMessage(reqLocale));
			}

			// The context runs as the system user scoped to the link's tenant and zone, and is
			// closed after the response is built.
			try (NwContext nwCtx = new NwUserContextBuilder(NwSystemContext.getSysCtx().getUser()).setTenant(externalLinkToken.getTenant()).setZone(externalLinkToken.getZone()).build())
			{
				final AttachmentService service = AttachmentService.getService();
				final List<AttachmentCrossReference> attachments = service.getDescriptorListing(nwCtx, externalLink.getResourceTable(), externalLink.getResourceId());
				// An empty listing is rejected here, which also guarantees the first-attachment
				// fallback in the else branch has an element.
				if (CollectionUtils.isEmpty(attachments))
				{
					NwServerLogger.info(() -> ("No attachments exist for the specified external link id [" + externalLink.getResourceId() + "]."));
					throw new NwSysExternalLinkException(ErrorCode.EXTERNAL_LINK_INVALID);
				}

				String fileName = null;
				// Report executions pick a file by extension, while other tables pick by exact
				// name or take the first attachment.
				if (externalLink.getResourceTable().equals("ReportExecutions"))
				{
					//retrieving user's preferred file type
					final String desiredFileType = externalLink.getParameters().get("fileType", DEFAULT_OUTPUT_TYPE).toLowerCase();
					// An exact match on the requested type stops the loop; a pdf is remembered as
					// a fallback and a later pdf overwrites it. With fileType csv and [a.pdf,
					// b.csv] the result is b.csv; with [a.pdf, b.xlsx] it is a.pdf. Attachment
					// names are matched case-sensitively, so "R.PDF" matches neither.
					for (final AttachmentCrossReference attachment : attachments)
					{
						final String attachmentFileName = attachment.getAttachmentName();
						//retrieving the specified file type
						if (attachmentFileName.endsWith("." + desiredFileType))
						{
							fileName = attachmentFileName;
							break;
						}
						else if (attachmentFileName.endsWith("." + DEFAULT_OUTPUT_TYPE))
							fileName = attachmentFileName;
					}

					//if a pdf or the specified file type cannot be found, this is invalid
					if (StringUtils.isEmpty(fileName))
					{
						NwServerLogger.info(() -> ("No pdf report output found for id [" + externalLink.getResourceId() + "]."));
						throw new NwSysExternalLinkException(ErrorCode.EXTERNAL_LINK_INVALID);
					}
				}
				else
				{
					//potentially get the desired file name from the parameters
					final String specifiedFileName = externalLink.getParameters().getString("fileName");
					// With a fileName parameter only an exact, case-sensitive name match is
					// accepted. A miss is logged and leaves fileName null, and the check below
					// rejects it. Without the parameter, the first listed attachment is used.
					if (!StringUtils.isEmpty(specifiedFileName))
					{
						for (final AttachmentCrossReference attachment : attachments)
						{
							final String attachmentFileName = attachment.getAttachmentName();
							if (attachmentFileName.equals(specifiedFileName))
							{
								fileName = attachmentFileName;
								break;
							}
						}
						if (fileName == null)
							NwServerLogger.info(() -> (String.format("Specified file name [%s] was not found for external link [Id: %s]", specifiedFileName, externalLink.getNwId())));
					}
					else
					{
						//gets the first file in the list if no file name is specified
						fileName = attachments.get(0).getAttachmentName();
					}
				}

				// This shared check rejects the unmatched fileName case from the non-report
				// branch; the report branch has already thrown on its own empty result.
				if (StringUtils.isEmpty(fileName))
				{
					NwServerLogger.info(() -> (String.format("No file name resolved for external link [External Link Id: %s, Table: %s, Record Id: %s]", externalLink.getNwId(), externalLink.getResourceTable(), externalLink.getResourceId())));
					throw new NwSysExternalLinkException(ErrorCode.EXTERNAL_LINK_INVALID);
				}

				// The MIME type is derived from the resolved file name's extension, so the chosen
				// attachment name controls the response Content-Type.
				final String mimeType = NwMimeTypeUtils.getMimeTypeFromFileName(fileName);
				final InputStream fileToSend = service.downloadAttachment(nwCtx, externalLink.getResourceTable(), externalLink.getResourceId(), fileName);

				// The stream is handed to the response entity, and the Content-Disposition header
				// makes browsers save the file under its attachment name.
				return Response.ok(fileToSend, mimeType).header("Content-Disposition", EndpointUtils.contentDisposition("attachment", fileName)).build();
			}
		}
		catch (Exception ex)
		{
			// Every failure, including the invalid-link exceptions thrown above, is logged with
			// its stack trace and turned into the generic invalid-link redirect.
			NwServerLogger.info(() -> ("External Link Error: " + ex.getMessage() + "\n Stack trace: " + ExceptionUtils.getStackTrace(ex)));
			return getErrorPage(reqLocale, ErrorCode.EXTERNAL_LINK_INVALID.getErrorMessage(reqLocale));
		}
	}

	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path(ENDPOINT_REPORT_PRINTER_ADJUSTMENT)
	@Operation(tags = "Reporting Endpoints", servers = {
			@Server(description = "API server", url = "https://api-dev.reportsuite.example") },
			requestBody = @RequestBody(required = true, content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = ReportPrinterAdjustmentRequest.class))), responses = {
			@ApiResponse(responseCode = "200", description = "Printer adjustment submitted", content = @Content(schema = @Schema(implementation = NwReportingResourceApiResponse.class))),
			@ApiResponse(responseCode = "204", description = "Printer adjustments cleared"),
			@ApiResponse(responseCode = "500", description = "Error submitting printer adjustment", content = @Content(schema = @Schema(implementation = NwReportingResourceApiResponse.class)))
	})
	public Response alignPdf(final String requestBody, @Context final UriInfo uriInfo,
			@HeaderParam(HttpHeaders.AUTHORIZATION) final String authHeader, @HeaderParam("Application") final String application, @Context final Request req)
	{
		try
		{
			// Authentication uses the same check-then-context order as the health check, returning
			// the auth error before the body is read.
			tokencheck(authHeader, ProcessUtilities.getSourceIP(req));
		}
		catch (final NwException ex)
		{
			NwServerLogger.info(() -> "Reporting - authentication failure 401");
			return ProcessUtilities.authExcept(req.getLocale(), ex, authHeader);
		}

		try (NwContext nwUserCtx = new NwUserContextBuilder(getJwtToken()).build();)
		{
			final ReportPrinterAdjustmentRequest modificationRequest = NwDataUtils.documentToObject(ReportPrinterAdjustmentRequest.class, Document.parse(requestBody));

			// Performs the security check and populates the report fields of the request
			ReportPrinterAdjustmentExecutor.performSecurityCheckAndPopulateReportFields(nwUserCtx, modificationRequest);

		    // Both offsets within 0.0001 of zero count as zero. Offsets 0.00005 and 0 clear the
		    // adjustment, while 0.0002 and 0 submit a new one.
		    final double EPSILON = .0001;
			if(Math.abs(modificationRequest.getReportAdjustmentOffsetX() - 0.0) < EPSILON && Math.abs(modificationRequest.getReportAdjustmentOffsetY() - 0.0) < EPSILON)
			{
				// Zero x and y offsets clear the Printer Adjustment from the ReportExecution
				final ReportExecution reportExecution = ReportExecution.getReportExecutionById(modificationRequest.getReportExecutionId(), nwUserCtx);
				// Patch mode with an empty printer adjustment id clears only that field on the
				// fetched execution; the commit below persists it and the response is 204 with no
				// body.
				ReportExecutionBuilder updatedReportExecution = new ReportExecutionBuilder().setPrinterAdjustmentId("").setPatchMode(true); // to clear the Printer Adjustment on the ReportExecution
				reportExecution.updateStatus(updatedReportExecution.build(), nwUserCtx);
				nwUserCtx.commit();

				return Response.noContent().build();
			}
		    
			// The non-zero case submits the adjustment as an async task and commits before
			// building the response.
			final ReportPrinterAdjustmentAsyncTaskProcessor printerAligner = new ReportPrinterAdjustmentAsyncTaskProcessor();
			final ReportPrinterAdjustment reportPrinterAdjustment = printerAligner.submit(nwUserCtx, modificationRequest);
			nwUserCtx.commit();

			Document returnRecord = NwDataUtils.objectToDocument(reportPrinterAdjustment);
			// The id is added under PrinterAdjustmentId so callers can refer to the submitted
			// adjustment.
			returnRecord.put("PrinterAdjustmentId", reportPrinterAdjustment.getNwId()); // add PrinterAdjustmentId field to the appData we are returning
			return new NwReportingResourceApiResponse(Response.Status.OK).setData(new NwDataBlock(null, Collections.singletonList(new NwRecordWithChildren().setAppData(returnRecord)), null)).toResponse();
		}
		catch (final Exception ex)
		{
			// Parse, security check, lookup and submit failures all return a 500 with the standard
			// reporting error body.
			return ProcessUtilities.nwReportingStandardExcept(req.getLocale(), ex, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Creates a simple generic error page in the browser
	 */
	static Response getErrorPage(Locale locale, String errorMsg)
	{
		// The message is encoded first because it becomes the m query parameter of the redirect.
		final String payload = generateErrorPagePayload(errorMsg);

		String clientUrl;
		try
		{
			// A null client URL makes requireNonNull throw, which drops into the same fallback as
			// a failed zone lookup.
			clientUrl = Objects.requireNonNull(NwSystemContext.getSysCtx().getZoneData().getClientURL());
		}
		catch (Exception ex)
		{
			NwServerLogger.warning(() -> "Error obtaining client url for external link error page. Defaulting to \"https://apps.reportsuite.example\"", ex);
			//hard code the client url as the default
			clientUrl = "https://apps.reportsuite.example";
		}

		try
		{
			// The payload is already URL-encoded, so concatenating it keeps the URI syntactically
			// valid. If URI construction still fails, the caller gets a 404 with the standard
			// invalid-link body instead of a redirect.
			final URI errorPage = new URI(clientUrl + "/assets/error.html?m=" + payload);
			// seeOther produces a 303 redirect, so the browser follows it with a GET to the error
			// page.
			ResponseBuilder builder = Response.seeOther(errorPage);
			return builder.build();
		}
		catch (Exception ex)
		{
			NwServerLogger.warning(() -> "Error creating error page redirect url for external link.", ex);
			return ProcessUtilities.nwReportingStandardExcept(locale, new NwSysExternalLinkException(ErrorCode.EXTERNAL_LINK_INVALID), Response.Status.NOT_FOUND);
		}
	}//end getErrorPage

	/**
	 * Wraps the message as JSON under the key "what", Base64-encodes that text, then URL-encodes
	 * the result. The URL encoding turns the Base64 characters "+", "/" and "=" into %2B, %2F and
	 * %3D, so "ab+/=" becomes "ab%2B%2F%3D".
	 */
	static String generateErrorPagePayload(String errorMsg)
	{
		//taking the error message and putting it inside of a simple json object string
		String payload = new Document().append("what", errorMsg).toJson();
		//base64 encode the payload
		payload = Base64.getEncoder().encodeToString(payload.getBytes());
		//make it actually url friendly
		payload = URLEncoder.encode(payload, StandardCharsets.UTF_8);

		// The returned value is ready to append after "m=" without further escaping.
		return payload;
	}
}
