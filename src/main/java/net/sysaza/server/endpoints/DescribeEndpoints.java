/*
 * Exposes three describe endpoints: a GET for cubes, a v1 GET for tables and a v2 POST for tables.
 * Each one runs its work as a lambda inside processRestRequest, receiving the path name and an
 * NwContext. All three funnel into processDescribeRequest. That method picks a response class
 * through getBaseResByType, validates a v2 table body, obtains a describer from MetadataDescriber,
 * and maps validation and describe failures to 400, 403, 404 or 500 on the response object. The
 * cube and v2 table endpoints return that wrapped response, while the v1 table endpoint unwraps
 * the description data into a raw JSON document.
 */
package net.sysaza.server.endpoints;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.LinkedList;
import java.util.List;

import net.sysaza.metadata.MetadataDescribeType;
import net.sysaza.metadata.describe.CubeDescribeResponse;
import net.sysaza.metadata.describe.DescribeApiResponse;
import net.sysaza.metadata.describe.MetadataDescriber;
import net.sysaza.metadata.describe.MetadataDescription;
import net.sysaza.metadata.describe.TableDescribeOptions;
import net.sysaza.metadata.describe.TableDescribeResponse;
import net.sysaza.metadata.describe.TableDescribeV1Response;
import net.sysaza.metadata.describe.TableDescriptionV1;
import net.sysaza.metadata.exceptions.NwMetadataRuntimeException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.server.models.responses.NwError;
import net.sysaza.server.request.Request;
import net.sysaza.utilities.ErrorType;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwRuntimeException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@Path("")
public class DescribeEndpoints extends NwRestEndpointBase implements NwApiRestEndpoint {
	// Path params
	public static final String DESCRIBE_URI_PATH_PARAM_CUBE = "cubeName";
	public static final String DESCRIBE_URI_PATH_PARAM_TABLE = "table";
	// endpoints
	public static final String ENDPOINT_DESCRIBE_CUBE_V2 = "/v2/cubes/{" + DESCRIBE_URI_PATH_PARAM_CUBE + "}:describe";
	/**
	 * V1 puts describe after a slash while v2 uses a colon suffix, so a table named Directory
	 * resolves to /v1/data/Directory/describe or /v2/data/Directory:describe.
	 */
	public static final String ENDPOINT_DESCRIBE_TABLE_V1 = "/v1/data/{" + DESCRIBE_URI_PATH_PARAM_TABLE + "}/describe";
	public static final String ENDPOINT_DESCRIBE_TABLE_V2 = "/v2/data/{" + DESCRIBE_URI_PATH_PARAM_TABLE + "}:describe";

	/**
	 * Describes the cube named in the path and returns the wrapped CubeDescribeResponse as built;
	 * no request body is passed, so processDescribeRequest substitutes an empty document and skips
	 * body validation.
	 */
	@Hidden
	@GET
	@Produces({MediaType.APPLICATION_JSON})
	@Path(ENDPOINT_DESCRIBE_CUBE_V2)
	@Operation(
			tags = {"Describe Endpoints"},
			parameters = {
					@Parameter(
							name = DescribeEndpoints.DESCRIBE_URI_PATH_PARAM_CUBE,
							in = ParameterIn.PATH,
							required = true,
							example = "SummarizedGLPeriodBalances"
					)
			},
			responses = {
					@ApiResponse(
							responseCode = "200",
							description = "Description of cube metadata successfully sent",
							content = @Content(
									schema = @Schema(implementation = CubeDescribeResponse.class)
							)
					),
					@ApiResponse(
							responseCode = "401",
							description = "Authentication failed.",
							content = @Content(
									schema = @Schema(implementation = DescribeApiResponse.class)
							)
					),
					@ApiResponse(
							responseCode = "403",
							description = "Insufficient permissions to describe cube metadata",
							content = @Content(
									schema = @Schema(implementation = DescribeApiResponse.class)
							)
					),
					@ApiResponse(
							responseCode = "404",
							description = "Cube not found"
					),
					@ApiResponse(
							responseCode = "500",
							description = "Internal server error",
							content = @Content(
									schema = @Schema(implementation = DescribeApiResponse.class)
							)
					)
			}
	)
	public Response getCubeDescription(
			@Context final ContainerRequestContext reqCtx, @Context final Request req) {
		// The same name read here is passed both to processRestRequest and, inside the lambda, to
		// the describer.
		final var cubeName = reqCtx.getUriInfo().getPathParameters().getFirst(DESCRIBE_URI_PATH_PARAM_CUBE);

		return processRestRequest(cubeName, reqCtx, req, ENDPOINT_DESCRIBE_CUBE_V2, (final var nwCtx) ->
				processDescribeRequest(MetadataDescribeType.CUBE, cubeName, nwCtx, null).toResponse()
		);
	}


	// V1 API - returns the raw description data rather than the wrapped response object.
	@Hidden
	@GET
	@Produces({MediaType.APPLICATION_JSON})
	@Path(ENDPOINT_DESCRIBE_TABLE_V1)
	@Operation(
			tags = {"Describe Endpoints"},
			parameters = {
					@Parameter(
							name = DescribeEndpoints.DESCRIBE_URI_PATH_PARAM_TABLE,
							in = ParameterIn.PATH,
							required = true,
							example = "Directory"
					)
			},
			responses = {
					@ApiResponse(
							responseCode = "200",
							description = "Description of table metadata successfully sent",
							content = @Content(
									schema = @Schema(implementation = TableDescriptionV1.class)
							)
					),
					@ApiResponse(
							responseCode = "401",
							description = "Authentication failed.",
							content = @Content(
									schema = @Schema(implementation = DescribeApiResponse.class)
							)
					),
					@ApiResponse(
							responseCode = "403",
							description = "Insufficient permissions to describe table metadata",
							content = @Content(
									schema = @Schema(implementation = DescribeApiResponse.class)
							)
					),
					@ApiResponse(
							responseCode = "404",
							description = "Table not found"
					),
					@ApiResponse(
							responseCode = "500",
							description = "Internal server error",
							content = @Content(
									schema = @Schema(implementation = DescribeApiResponse.class)
							)
					)
			}
	)
	public Response getTableDescriptionV1(@Context final ContainerRequestContext reqCtx, @Context final Request req) {
		// The v1 route takes no body, so the null passed below becomes an empty document and no
		// table-body validation runs for TABLE_V1.
		final var tableName = reqCtx.getUriInfo().getPathParameters().getFirst(DESCRIBE_URI_PATH_PARAM_TABLE);

		return processRestRequest(tableName, reqCtx, req, ENDPOINT_DESCRIBE_TABLE_V1, (final var nwCtx) -> {
			DescribeApiResponse res = processDescribeRequest(MetadataDescribeType.TABLE_V1, tableName, nwCtx, null);
			// processDescribeRequest sets describe data only on its OK path, so 403, 404 and 500
			// results skip unwrapping and go out as the wrapped response with its own status.
			if (res.getDescribeData() != null) {
				try {
					// The v1 contract returns the description converted to a document rather than
					// the wrapped response, so a successful caller sees the raw description fields
					// with status 200.
					return Response.status(Response.Status.OK).entity(NwDataUtils.objectToDocument(res.getDescribeData()).toJson()).build();
				} catch (Exception ex) {
					NwServerLogger.info(() -> "Error calling endpoint: [" + ENDPOINT_DESCRIBE_TABLE_V1 + "] with table ["
							+ tableName + "]; NwRequestId [ " + nwCtx.getRequestId() + " ]; ex = " + ex.getMessage()
							+ " and stack trace = \n" + ExceptionUtils.getStackTrace(ex)
					);
					// A conversion failure discards the successful response and builds a fresh v1
					// response with 500 and a message citing the request id; the exception text
					// and stack trace go only to the log.
					res = new TableDescribeV1Response();
					res.setResponseCode(Response.Status.INTERNAL_SERVER_ERROR);
					res.setErrorMessages(List.of(new NwError(ErrorType.ERROR, "Your request was unable to be fulfilled; please contact support with error code [" + nwCtx.getRequestId() + "]")));
				}
			}

			return res.toResponse();
		});
	}


	/**
	 * Accepts optional JSON options in the body, converted into TableDescribeOptions during
	 * validation; a missing body means default options.
	 */
	@Hidden
	@POST
	@Produces({MediaType.APPLICATION_JSON})
	@Path(ENDPOINT_DESCRIBE_TABLE_V2)
	@Operation(
			tags = {"Describe Endpoints"},
			parameters = {
					@Parameter(
							name = DescribeEndpoints.DESCRIBE_URI_PATH_PARAM_TABLE,
							in = ParameterIn.PATH,
							required = true,
							example = "Directory"
					)
			},
			requestBody = @io.swagger.v3.oas.annotations.parameters.RequestBody(
					content = @Content(
							mediaType = MediaType.APPLICATION_JSON,
							schema = @Schema(implementation = TableDescribeOptions.class)
					)
			),
			responses = {
					@ApiResponse(
							responseCode = "200",
							description = "Description of table metadata successfully sent",
							content = @Content(
									schema = @Schema(implementation = TableDescribeResponse.class)
							)
					),
					@ApiResponse(
							responseCode = "401",
							description = "Authentication failed.",
							content = @Content(
									schema = @Schema(implementation = DescribeApiResponse.class)
							)
					),
					@ApiResponse(
							responseCode = "403",
							description = "Insufficient permissions to describe table metadata",
							content = @Content(
									schema = @Schema(implementation = DescribeApiResponse.class)
							)
					),
					@ApiResponse(
							responseCode = "404",
							description = "Table not found",
							content = @Content(
									schema = @Schema(implementation = DescribeApiResponse.class)
							)
					),
					@ApiResponse(
							responseCode = "500",
							description = "Internal server error",
							content = @Content(
									schema = @Schema(implementation = DescribeApiResponse.class)
							)
					)
			}
	)
	public Response getTableDescriptionV2(final String requestBody, @Context final ContainerRequestContext reqCtx, @Context final Request req) {
		final var tableName = reqCtx.getUriInfo().getPathParameters().getFirst(DESCRIBE_URI_PATH_PARAM_TABLE);

		return processRestRequest(tableName, reqCtx, req, ENDPOINT_DESCRIBE_TABLE_V2, (nwCtx) -> {
			// Built up front only to carry a 400 for an unparsable body; it is a v2 table response
			// because getBaseResByType maps TABLE to that class.
			final DescribeApiResponse errorResponse = getBaseResByType(MetadataDescribeType.TABLE);
			final Document reqBodyDoc;

			// isNotEmpty is false for both null and "", so either takes the empty-document path,
			// while a whitespace-only body still goes to parseDocument.
			if (StringUtils.isNotEmpty(requestBody)) {
				try {
					reqBodyDoc = parseDocument(requestBody);
				} catch (NwException ex) {
					// A parse failure returns 400 with no error messages and never reaches the
					// describer.
					errorResponse.setResponseCode(Response.Status.BAD_REQUEST);
					return errorResponse.toResponse();
				}
			} else {
				reqBodyDoc = new Document();
			}

			return processDescribeRequest(MetadataDescribeType.TABLE, tableName, nwCtx, reqBodyDoc).toResponse();
		});
	}


	/**
	 * <p>
	 * This method is responsible for processing a Describe request, handling any exceptions we
	 * may encounter. This method will instantiate the appropriate describer class.
	 * </p>
	 * <p>
	 * Along with the type validation handled within the
	 * {@link net.sysaza.metadata.describe.MetadataDescriber} for all types of data handled,
	 * we also implement specific validations here that are only implemented for REST API calls.
	 * </p>
	 *
	 * @param type              {@link MetadataDescribeType} of desired describe request.
	 * @param metadataUniqueKey {@link String} name or ID of the table or cube to describe.
	 * @param nwCtx             {@link NwContext} for this describe request.
	 * @param requestBody       {@link Document} body for this describe request or null if there is none.
	 * @return {@link DescribeApiResponse}.
	 */
	private static DescribeApiResponse processDescribeRequest(//
			@NonNull final MetadataDescribeType type,//
			@NonNull final String metadataUniqueKey,//
			@NonNull final NwContext nwCtx,//
			@Nullable Document requestBody) {

		// The response class is fixed by type before any check, so every early return below still
		// serializes as the matching response type.
		final DescribeApiResponse res = getBaseResByType(type);

		// Null becomes an empty document, so the table-body validation and getDescriber never
		// receive null.
		if (requestBody == null) {
			requestBody = new Document();
		}

		// Only TABLE (the v2 form) bodies are validated; CUBE and TABLE_V1 go straight to the
		// describer.
		if (type == MetadataDescribeType.TABLE) {
			try {
				// Validation also writes Application into requestBody, and this same document is
				// what getDescriber receives below.
				validateTableDescribeReqBody(requestBody, nwCtx);
			} catch (NwMetadataRuntimeException ex) {
				// A body rejected by validation yields 400 with the message translated for the
				// context locale.
				res.setResponseCode(Response.Status.BAD_REQUEST);
				res.setErrorMessages(
						List.of(
								new NwError(
										ErrorType.ERROR,
										ex.getTranslatedMessage(nwCtx.getLocale())
								)
						)
				);
				return res;
			}
		}

		// Go ahead and instantiate our class
		final MetadataDescriber describer = MetadataDescriber.getDescriber(type, metadataUniqueKey, nwCtx, requestBody);

		try {
			describer.validate();
		} catch (NwMetadataRuntimeException ex) {
			// After validate fails, the describer's state is inspected to pick the status.
			// Authorization is checked before existence, so when both fail the caller gets 403,
			// with no error messages. A missing object gives 404, also without messages. Any other
			// validation failure gives 500 with the translated message.
			if (describer.isAuthorized() == false) {
				res.setResponseCode(Response.Status.FORBIDDEN);
				return res;
			}

			if (describer.objectExists() == false) {
				res.setResponseCode(Response.Status.NOT_FOUND);
				return res;
			}
			res.setResponseCode(Response.Status.INTERNAL_SERVER_ERROR);
			res.setErrorMessages(List.of(new NwError(ErrorType.ERROR, ex.getTranslatedMessage(nwCtx.getLocale()))));
			return res;
		}

		try {
			final MetadataDescription desc = describer.describe();

			// Status becomes OK only after describe returns normally, and this is the only place
			// describe data is set.
			res.setResponseCode(Response.Status.OK);
			res.setDescribeData(desc);
		} catch (NwRuntimeException e) {
			res.setResponseCode(Response.Status.INTERNAL_SERVER_ERROR);
			res.setErrorMessages(
					List.of(
							new NwError(
									ErrorType.ERROR,
									e.getTranslatedMessage(nwCtx.getLocale())
							)
					)
			);
		} catch (Exception ex) {
			res.setResponseCode(Response.Status.INTERNAL_SERVER_ERROR);
			res.setErrorMessages(List.of(new NwError(ErrorType.ERROR, ex.getMessage())));
		}

		return res;
	}


	/**
	 * <p>
	 * This method is responsible for performing any deep validations of the request body
	 * in the event that it exists. This method will throw a
	 * {@link NwMetadataRuntimeException} with the
	 * {@link NwMetadataRuntimeException.ErrorCode#TABLE_DESCRIBE_INVALID_REQUEST_BODY} for
	 * any and all invalid body inputs.
	 * </p>
	 *
	 * @param reqBody {@link Document} to validate.
	 * @param nwCtx   {@link NwContext} for this request.
	 * @throws NwMetadataRuntimeException if invalid describe request body was provided.
	 */
	private static void validateTableDescribeReqBody(
			@NonNull final Document reqBody,
			@NonNull final NwContext nwCtx
	) throws NwMetadataRuntimeException {
		try {
			// When the key is present, getList returns the list held in the document, so
			// upper-casing it in place changes what documentToObject reads below; for example
			// "basic" becomes "BASIC". When the key is absent, the empty default is not stored and
			// nothing changes.
			final List<String> categories = reqBody.getList("AttributeCategoriesToInclude", String.class, new LinkedList<>());
			categories.replaceAll(String::toUpperCase);

			// Application is taken from the context and replaces any value the caller sent, before
			// conversion; the options object and later the describer both see the context's
			// application.
			reqBody.put("Application", nwCtx.getApplication());
			TableDescribeOptions tableDescribeOptions = NwDataUtils.documentToObject(TableDescribeOptions.class, reqBody);

			if (tableDescribeOptions.validate(nwCtx) == false) {
				throw new NwMetadataRuntimeException(NwMetadataRuntimeException.ErrorCode.TABLE_DESCRIBE_INVALID_REQUEST_BODY);
			}
		} catch (NwSysDataUtilsException ex) {
			NwServerLogger.info(() -> "About to throw " + NwMetadataRuntimeException.ErrorCode.TABLE_DESCRIBE_INVALID_REQUEST_BODY.name(), ex);
			throw new NwMetadataRuntimeException(ex, NwMetadataRuntimeException.ErrorCode.TABLE_DESCRIBE_INVALID_REQUEST_BODY);
		}
	}


	/**
	 * <p>
	 * Depending on the {@link MetadataDescribeType} provided, this will return an
	 * instance of the appropriate base response object. (This is purely a
	 * convenience method as these response classes can share serialization methods.)
	 * </p>
	 *
	 * @param type
	 *            {@link MetadataDescribeType}.
	 * @return {@link DescribeApiResponse} base object we will populate for our
	 *         response.
	 */
	private static DescribeApiResponse getBaseResByType(@NonNull final MetadataDescribeType type) {
		// Any type other than CUBE or TABLE_V1, including TABLE, falls through to the v2 table
		// response.
		if (type == MetadataDescribeType.CUBE) {
			return new CubeDescribeResponse();
		} else if (type == MetadataDescribeType.TABLE_V1) {
			return new TableDescribeV1Response();
		} else {
			return new TableDescribeResponse();
		}
	}
}
