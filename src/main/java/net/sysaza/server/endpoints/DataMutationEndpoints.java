/*
 * Exposes REST endpoints that delete, insert, update and copy records of a named table, each
 * wrapping its work in a lambda that receives an NwContext from the inherited
 * processMutationRequest or processRestRequest helper. Batch deletes, inserts and multi-record
 * updates go through processDataRequest, which parses the body, applies the optional NATE
 * container settings, runs each record through processIndividualRecord and processRecord, may
 * commit the container, commits the context and re-fetches the results. The single-record delete
 * and update and the copy endpoint have their own flows but share deleteRecord, fetchOne and the
 * listener-based re-fetch. Deprecated /v2 paths delegate to the current methods and add a
 * deprecation header that names the replacement path. Errors caught in these handlers are answered
 * with status 404.
 */
package net.sysaza.server.endpoints;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.servers.Server;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.context.NwRestRequest;
import net.sysaza.dataaccess.copyservice.CopyService;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateDisposition;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.debugging.CopyDebugTargetHandler;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.server.ProcessUtilities;
import net.sysaza.server.models.requests.CopyEndpointRequestBody;
import net.sysaza.server.models.requests.MutationEndpointRequestBody;
import net.sysaza.server.models.responses.NwApiResponse;
import net.sysaza.server.models.responses.business_data.BusinessDataApiResponse;
import net.sysaza.server.request.Request;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.NwUtilities;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.bson.Document;

@Path("")
public class DataMutationEndpoints extends MutationEndpointBase implements NwApiRestEndpoint {
    /**
     * Pairs the record to report after a container commit with the debug results that commit
     * produced, because commitContainerWithListener must return both. processDataRequest puts the
     * record back into its list and merges the debug document into the response.
     */
    private static class RecordAndDebug {
        NateRecord record;
        Document debugResults;
    }

    public static final String DATA_MUT_BASE_PATH   = "/v2/data/{table}";
    public static final String DATA_MUT_ID_PATH     = "/v2/data/{table}/{id}";
    public static final String DATA_MUT_DELETE_PATH = "/v2/data/{table}:delete";

    /**
     * deleteDataFromTableDeprecated - deletes a record via the deprecated /v2 path; see DATA_MUT_ID_PATH.
     *
     * @param table  - name of table
     * @param nwId   - id of record to delete
     * @param reqCtx - Container request context
     * @param req    - NW request
     * @return Response - ok if deleted
     */
    @Hidden
    @DELETE
    @Path("/v2/{table}/{id}")
    @Operation(tags = "Data Mutation Endpoints", deprecated = true)
    @Deprecated(forRemoval = true)
    public Response deleteDataFromTableDeprecated(@DefaultValue("") @PathParam("table") String table,
                                                  @DefaultValue("") @PathParam("id") String nwId,
                                                  @Context ContainerRequestContext reqCtx,
                                                  @Context Request req) {
        // Delegates to deleteDataFromTable, which reads table and id from the request's path
        // parameters itself, then adds a deprecation header pointing to DATA_MUT_ID_PATH.
        return EndpointUtils.addDeprecationHeader(deleteDataFromTable(reqCtx, req), DATA_MUT_ID_PATH, null);
    }

    /**
     * Deletes one record named by the path. It validates table and id, loads the existing record
     * so the delete carries its current data, and deletes it (as a template when isTemplate=true).
     * It then commits the context and answers 200 with a data block of zero or one record. An
     * NwException yields 404 with the error in the return data; any other exception goes through
     * genericExcept, also with 404.
     */
    @DELETE
    @Path(DATA_MUT_ID_PATH)
    @Operation(tags = {"Data Mutation Endpoints"},
            servers = { @Server(
                    description = "API server",
                    url = "https://api-dev.example") },
            security = @SecurityRequirement(name = "bearerAuth"),
            summary = "Delete single record",
            description = "Delete a single record by nwId",
            parameters = {
                    @Parameter(in = ParameterIn.PATH, name = "table",
                            description = "The name of the table from where to delete record"),
                    @Parameter(in = ParameterIn.PATH, name = "id",
                            description = "String. NwId of record to delete."),
                    @Parameter(in = ParameterIn.QUERY,
                            name = "nwNateId",
                            description = "String. Identifies a the Nate container to be used. If not " +
                                    "specified 'live' data might be updated, depending on other parameters " +
                                    "in the request body dealing with NATE."),
                    @Parameter(in = ParameterIn.QUERY,
                            name = "isTemplate",
                            description = "Boolean. If true, the record to be deleted is a template record. False otherwise.")
            },
            responses = {
                    @ApiResponse(responseCode = "200", description = "OK",
                            content = @Content(mediaType = "application/json",
                                    schema = @Schema(implementation = BusinessDataApiResponse.class))
                    ),
                    @ApiResponse(responseCode = "401", description = "Authentication Error",
                            content = @Content(mediaType = "application/json",
                                    schema = @Schema(implementation = NwApiResponse.class))
                    ),
                    @ApiResponse(responseCode = "404", description = "Error",
                            content = @Content(
                                    mediaType = "application/json",
                                    schema = @Schema(implementation= NwApiResponse.class)
                            )
                    )
            })
    public Response deleteDataFromTable(@Context ContainerRequestContext reqCtx, @Context Request req) {
        // Both values are read from the URI path parameters, so the deprecated alias, whose path
        // uses the same placeholder names, reaches the same values.
        String table = reqCtx.getUriInfo().getPathParameters().getFirst("table");
        String nwId = reqCtx.getUriInfo().getPathParameters().getFirst("id");

        return processMutationRequest(table, reqCtx, req, DATA_MUT_ID_PATH, nwCtx -> {
            try {
                // Validation runs inside the lambda, so an empty value becomes a 404 response
                // through the NwException catch rather than escaping the endpoint.
                if (StringUtils.isEmpty(table))
                    throw new NwEndpointException(NwEndpointException.ErrorCode.EMPTY_SUPPLIED_TO_DATA_REQUEST, "nwTable");

                if (StringUtils.isEmpty(nwId))
                    throw new NwEndpointException(NwEndpointException.ErrorCode.EMPTY_SUPPLIED_TO_DATA_REQUEST, "nwId");

                // When the record exists, its data document is reused so the delete operation sees
                // the stored fields. When fetchOne returns null, an empty document holding only
                // nwId is used and the delete still goes ahead.
                NateRecord existingNate = fetchOne(nwCtx, table, nwId);
                Document requestDoc = existingNate != null ? existingNate.getDataDocument() : new Document();
                // nwId is set explicitly because deleteRecord rejects an appData without one; the
                // path value overrides whatever the stored document holds.
                requestDoc.put("nwId", nwId);

                // The data is wrapped under appData because deleteRecord reads the record's fields
                // from that key, the same shape that batch request entries use.
                Document recordDoc = new Document("appData", requestDoc);
                // Boolean.parseBoolean returns false for a missing parameter (null) and for
                // anything other than a case-insensitive "true", so ?isTemplate=yes deletes a
                // non-template record.
                boolean isTemplate = Boolean.parseBoolean(reqCtx.getUriInfo().getQueryParameters().getFirst("isTemplate"));
                NateRecord nateRecord = deleteRecord(nwCtx, table, recordDoc, isTemplate);
                // The commit runs before the response is built, so an NwException from the commit
                // lands in the 404 branch instead of a success response.
                nwCtx.commit();

                // build the response
                List<NateRecord> processedRecords = new ArrayList<>(1);
                // This check allows deleteRecord to return null; the response then carries an
                // empty data block.
                if (nateRecord != null)
                    processedRecords.add(nateRecord);

                Document responseDataDoc = ResponseUtilities.buildDataBlock(nwCtx, table, processedRecords);
                return ProcessUtilities.returnData(200, nwCtx.buildReturnData(responseDataDoc, null).toJson(), null, null);

            } catch (NwException ex) {
                NwServerLogger.trace(() -> "DELETE - error 404");
                return ProcessUtilities.returnData(404, nwCtx.buildReturnData(null, ex).toJson(), null, null);
            } catch (Exception ex) {
                NwServerLogger.trace(() -> "DELETE - error 404");
                return ProcessUtilities.genericExcept(nwCtx.getLocale(), ex, 404);
            }
        });
    }

    /**
     * postDeleteDataFromTable deletes list of documents.
     *
     * @param requestBody - request document as a string, with a "records" list of the records to delete
     * @param reqCtx      - Container request context
     * @param req         - NW request
     * @return Response - ok if deleted
     */
    @POST
    @Path(DATA_MUT_DELETE_PATH)
    @Consumes("application/json")
    @Produces("application/json")
    @Operation(tags = {"Data Mutation Endpoints"},
            servers = { @Server(
                    description = "API server",
                    url = "https://api-dev.example") },
            security = @SecurityRequirement(name = "bearerAuth"),
            summary = "Delete multiple records",
            description = "Delete one or more records by specifying them in request body",
            parameters = {
                    @Parameter(in = ParameterIn.PATH, name = "table",
                            description = "The name of the table from where to delete records",
                            examples = @ExampleObject(
                                    summary = "Logic Block Scan Tool",
                                    name = "Logic Block Scan Tool",
                                    value = "LbScanDefinition"
                            )
                    ),
                    @Parameter(in = ParameterIn.QUERY,
                            name = "nwNateId",
                            description = "String. Identifies a the Nate container to be used. If not "
                                    + "specified \'live\' data might be updated, depending on other parameters "
                                    + "in the request body dealing with NATE.")
            },
            requestBody = @RequestBody(
                    content = @Content(
                            schema = @Schema(
                                    implementation = MutationEndpointRequestBody.class
                            )
                    )
            ),
            responses = {
                    @ApiResponse(responseCode = "200", description = "OK",
                            content = @Content(mediaType = "application/json",
                                    schema = @Schema(implementation = BusinessDataApiResponse.class))
                    ),
                    @ApiResponse(responseCode = "401", description = "Authentication Error",
                            content = @Content(mediaType = "application/json",
                                    schema = @Schema(implementation = NwApiResponse.class))
                    ),
                    @ApiResponse(responseCode = "404", description = "Error",
                            content = @Content(
                                    mediaType = "application/json",
                                    schema = @Schema(implementation= NwApiResponse.class)
                            )
                    )
            })
    public Response postDeleteDataFromTable(String requestBody, @Context ContainerRequestContext reqCtx, @Context Request req) {
        String table = reqCtx.getUriInfo().getPathParameters().getFirst("table");

        return processMutationRequest(table, reqCtx, req, DATA_MUT_DELETE_PATH, nwCtx -> {
            // sanity checks on the NATE parameters of the request
            try {
                // The body is parsed here only for these early checks and is parsed again by
                // processDataRequest. A parse or NATE check failure raised as NwException returns
                // 404 before any record is touched.
                Document requestDoc = parseDocument(requestBody);
                performNateChecks(nwCtx, requestDoc);
            } catch (NwException ex) {
                return ProcessUtilities.genericExcept(nwCtx.getLocale(), ex, 404);
            }

            // Both flags are true only for batch delete. Deletes alone keep reporting errors per
            // record and withhold the batch container commit when any record or the context has
            // errors.
            return processDataRequest(nwCtx, NateDisposition.DELETED, table, requestBody, true, true);
        });
    }

    /**
     * postDataToTableDeprecated inserts a list of documents via the deprecated /v2 path.
     *
     * @param table - collection to insert into.
     * @param requestBody - array of documents to enter as a string
     * @param reqCtx      - Container request context
     * @param req         - NW request
     * @return Response - ok if created or an error
     */
    @Hidden
    @POST
    @Path("/v2/{table}")
    @Operation(tags = "Data Mutation Endpoints", deprecated = true)
    @Deprecated(forRemoval = true)
    @Consumes("application/json")
    @Produces("application/json")
    public Response postDataToTableDeprecated(@DefaultValue("") @PathParam("table") String table,
                                    String requestBody,
                                    @Context ContainerRequestContext reqCtx,
                                    @Context Request req) {
        // Delegates to postDataToTable and marks the response with a deprecation header naming
        // DATA_MUT_BASE_PATH.
        return EndpointUtils.addDeprecationHeader(postDataToTable(requestBody, reqCtx, req), DATA_MUT_BASE_PATH, null);
    }

    /**
     * postDataToTable inserts a list of documents to the specified collection.
     *
     * @param requestBody - array of documents to enter as a string
     * @param reqCtx      - Container request context
     * @param req         - NW request
     * @return Response - ok if created or an error
     */
    @POST
    @Path(DATA_MUT_BASE_PATH)
    @Consumes("application/json")
    @Produces("application/json")
    @Operation(tags = {"Data Mutation Endpoints"},
            security = @SecurityRequirement(name = "bearerAuth"),
            servers = { @io.swagger.v3.oas.annotations.servers.Server(
                    description = "API server",
                    url = "https://api-dev.example") },
            summary = "Insert records",
            description = "Insert one or more records by specifying them in request body",
            parameters = {
                    @Parameter(in = ParameterIn.PATH, name = "table",
                            description = "The name of the table to insert into"),
                    @Parameter(in = ParameterIn.QUERY,
                            name = "nwNateId",
                            description = "String. Identifies a the Nate container to be used. If not "
                                    + "specified \'live\' data might be updated, depending on other parameters "
                                    + "in the request body dealing with NATE.")
            },
            requestBody = @RequestBody(
                    content = @Content(
                            schema = @Schema(
                                    implementation = MutationEndpointRequestBody.class
                            )
                    )
            ),
            responses = {
                    @ApiResponse(responseCode = "201",
                            description = "OK",
                            content = @Content(mediaType = "application/json",
                                    schema = @Schema(implementation = BusinessDataApiResponse.class))
                    ),
                    @ApiResponse(responseCode = "401",
                            description = "Authentication Error",
                            content = @Content(mediaType = "application/json",
                                    schema = @Schema(implementation = NwApiResponse.class))
                    ),
                    @ApiResponse(responseCode = "404", description = "Error",
                            content = @Content(
                                    mediaType = "application/json",
                                    schema = @Schema(implementation= NwApiResponse.class)
                            )
                    )
            })
    public Response postDataToTable(String requestBody,
                                    @Context ContainerRequestContext reqCtx,
                                    @Context Request req) {
        String table = reqCtx.getUriInfo().getPathParameters().getFirst("table");
        // The four-argument overload passes false for both flags, so an insert body with
        // containerPerRecord=true fails with CONTAINER_PER_RECORD_NOT_SUPPORTED. A successful
        // insert of at least one record answers 201.
        return processMutationRequest(table, reqCtx, req, DATA_MUT_BASE_PATH, nwCtx -> processDataRequest(nwCtx, NateDisposition.INSERTED, table, requestBody));
    }

    /**
     * copyDataToTableDeprecated copies the supplied $nwId record in the specified table/database collection to a new record, returned in response.
     *
     * @param requestBody - if performing an asynchronous operation, configuration options in document
     * @param reqCtx      - Container request context
     * @param req         - NW request
     * @return Response containing the new copied record, along with any details if copied synchronously
     */
    @Hidden
    @POST
    @Path("/v2/{table}/{id}")
    @Operation(tags = "Data Mutation Endpoints", deprecated = true)
    @Deprecated(forRemoval = true)
    @Consumes("application/json")
    @Produces("application/json")
    public Response copyDataToTableDeprecated(String requestBody, @Context ContainerRequestContext reqCtx, @Context Request req) {

        // Delegates to copyDataToTable, which takes table and id from the request's path
        // parameters, and adds the deprecation header.
        return EndpointUtils.addDeprecationHeader(copyDataToTable(requestBody, reqCtx, req), DATA_MUT_ID_PATH, null);
    }

    /**
     * copyDataToTable copies the supplied $nwId record in the specified table/database collection to a new record, returned in response.
     *
     * @param requestBody - if performing an asynchronous operation, configuration options in document
     * @param reqCtx      - Container request context
     * @param req         - NW request
     * @return Response containing the new copied record, along with any details if copied synchronously
     */
    @POST
    @Path(DATA_MUT_ID_PATH)
    @Consumes("application/json")
    @Produces("application/json")
    @Operation(tags = {"Data Mutation Endpoints"},
            security = @SecurityRequirement(name = "bearerAuth"),
            servers = { @io.swagger.v3.oas.annotations.servers.Server(
                    description = "API server",
                    url = "https://api-dev.example") },
            summary = "Copy record within table",
            description = "Copy a given record by id to recreate app data in new record in table. There is a default " +
                    "limit of 1000 detail records that can be copied at once.",
            parameters = {
                    @Parameter(in = ParameterIn.PATH, name = "table",
                            description = "The name of the table from which to copy/paste record."),
                    @Parameter(in = ParameterIn.PATH, name = "id",
                            description = "String. NwId of record whose app data is wished to be copied."),
                    @Parameter(in = ParameterIn.HEADER, name = "Application", required = true,
                            description = "String. Name of application this record is associated with for copy.")
            },
            requestBody = @RequestBody(
                    content = @Content(
                            schema = @Schema(
                                    implementation = CopyEndpointRequestBody.class
                            )
                    )
            ),
            responses = {
                    @ApiResponse(responseCode = "200",
                            description = "OK",
                            content = @Content(mediaType = "application/json",
                                    schema = @Schema(implementation = BusinessDataApiResponse.class))
                    ),
                    @ApiResponse(responseCode = "401",
                            description = "Authentication Error",
                    content = @Content(mediaType = "application/json",
                            schema = @Schema(implementation = NwApiResponse.class))
                    ),
                    @ApiResponse(responseCode = "404", description = "Error",
                            content = @Content(
                                    mediaType = "application/json",
                                    schema = @Schema(implementation= NwApiResponse.class)
                            )
                    )
            })
    public Response copyDataToTable(String requestBody, @Context ContainerRequestContext reqCtx, @Context Request req) {
        String table = reqCtx.getUriInfo().getPathParameters().getFirst("table");
        String nwId = reqCtx.getUriInfo().getPathParameters().getFirst("id");
        String path = DATA_MUT_ID_PATH;

        return processRestRequest(table, reqCtx, req, DATA_MUT_ID_PATH, (nwCtx) -> {
            try {
                // Checks run in the order id, Application header, table, so a request missing
                // several of them reports only the first.
                if (StringUtils.isEmpty(nwId))
                    throw new NwEndpointException(NwEndpointException.ErrorCode.EMPTY_SUPPLIED_TO_COPY_REQUEST, "nwId");

                // The application name comes from the Application request header. It is passed to
                // validation, to the debug request and to the copy itself.
                String application = reqCtx.getHeaderString("Application");
                if (StringUtils.isEmpty(application))
                    throw new NwEndpointException(NwEndpointException.ErrorCode.EMPTY_SUPPLIED_TO_COPY_REQUEST, "nwApplication");

                if (StringUtils.isEmpty(table))
                    throw new NwEndpointException(NwEndpointException.ErrorCode.EMPTY_SUPPLIED_TO_COPY_REQUEST, "nwTable");

                boolean performAsyncCopy = false;
                boolean debugCopy = false;
                boolean isCopyFromTemplate = false;
                Document requestDoc = new Document();

                // With an empty body every flag stays false and requestDoc stays empty, which
                // leaves buildCopyResponse without child selectors. Missing keys in a non-empty
                // body also default to false.
                if (!StringUtils.isEmpty(requestBody)) {
                    requestDoc = parseDocument(requestBody);
                    performAsyncCopy = requestDoc.getBoolean("performAsyncCopy", false);
                    debugCopy = requestDoc.getBoolean("nwDebugMode", false);
                    isCopyFromTemplate = requestDoc.getBoolean("isTemplate", false);
                }

                /*
                If debug is enabled, a debug copy request is submitted and its debug session id is returned in the response.
                 */
                if (debugCopy) {
                    // Debug mode takes precedence over performAsyncCopy and returns only the debug
                    // session id, without running the copy in this method.
                    String debugSessionId = CopyDebugTargetHandler.submitDebugBatchRequest(nwCtx, table, nwId, application);
                    return ProcessUtilities.returnData(200, nwCtx.buildReturnData(new Document("DebugSession", debugSessionId), null).toJson(), null, null);
                }

                if (performAsyncCopy) {
                    // This is a place marker for an async copy
                    return ProcessUtilities.returnData(200, new Document("Data", "This is in place of async job submission").toJson(), null, null);
                }

                CopyService copy = CopyService.getService();
                // validateCopyRequest yields the set of detail-table entries, which both
                // isLiveCopy and executeCopy receive, so the size check and the copy cover the
                // same tables.
                Set<String> detailTableInfo = copy.validateCopyRequest(nwCtx, table, application, null);
                // The limit comes from the MaxDetailRecsForCopy property and defaults to 1000 when
                // unset. With that default, a record that isLiveCopy rejects for 1000 fails with
                // TOO_MANY_DETAILS carrying "1000".
                int maxDetailCount = ConfigProperties.getProperty(Integer.class, "MaxDetailRecsForCopy", 1000);
                boolean isLive = copy.isLiveCopy(nwCtx, nwId, detailTableInfo, maxDetailCount);

                // Reject the copy if it has too many details to run live.
                if (!isLive)
                    throw new NwEndpointException(NwEndpointException.ErrorCode.TOO_MANY_DETAILS, Integer.toString(maxDetailCount) );

                // do the copy
                String newNwId = copy.executeCopy(nwCtx, table, application, nwId, detailTableInfo, isCopyFromTemplate, null);
                // The commit runs before the response fetch, so the new record is written before
                // buildCopyResponse streams it back. An NwException from the commit becomes a 404.
                nwCtx.commit();
                String uriPath = reqCtx.getUriInfo().getRequestUri().getPath();
                // path is the route template and uriPath is the actual request path; both go to
                // the streaming fetch as a pair.
                return buildCopyResponse(nwCtx, requestDoc, newNwId, table, path, uriPath);
            } catch (NwException ex) {
                NwServerLogger.trace(() -> "POST - error 404");
                return ProcessUtilities.genericExcept(nwCtx.getLocale(), ex, 404);
            }
        });
    }

    /**
     * Deprecated alias for the single-record PUT. It delegates to putDataToTableSingle and adds a
     * deprecation header naming DATA_MUT_ID_PATH.
     */
    @Hidden
    @PUT
    @Path("/v2/{table}/{id}")
    @Operation(tags = "Data Mutation Endpoints", deprecated = true)
    @Deprecated(forRemoval = true)
    @Consumes("application/json")
    @Produces("application/json")
    public Response putDataToTableSingleDeprecated(@DefaultValue("") @PathParam("table") String table,
                                         @DefaultValue("") @PathParam("id") String nwId,
                                         String requestBody, @Context ContainerRequestContext reqCtx, @Context Request req) {
        return EndpointUtils.addDeprecationHeader(putDataToTableSingle(requestBody, reqCtx, req),DATA_MUT_ID_PATH, null);
    }

    /**
     * putDataToTableSingle updates the record with the path's nwId in the specified table with the document in requestBody.
     *
     * @param requestBody - document to enter as a string.
     * @param reqCtx      - Container request context
     * @param req         - NW request
     * @return Response - ok if successfully replaced
     */
    @Hidden
    @PUT
    @Path(DATA_MUT_ID_PATH)
    @Consumes("application/json")
    @Produces("application/json")
    @Deprecated(forRemoval = true)
    public Response putDataToTableSingle(String requestBody, @Context ContainerRequestContext reqCtx, @Context Request req) {
        String table = reqCtx.getUriInfo().getPathParameters().getFirst("table");
        String nwId = reqCtx.getUriInfo().getPathParameters().getFirst("id");

        return processMutationRequest(table, reqCtx, req, DATA_MUT_ID_PATH, nwCtx -> {
            try {
                if (StringUtils.isEmpty(table))
                    throw new NwEndpointException(NwEndpointException.ErrorCode.EMPTY_SUPPLIED_TO_DATA_REQUEST, "nwTable");

                if (StringUtils.isEmpty(nwId))
                    throw new NwEndpointException(NwEndpointException.ErrorCode.EMPTY_SUPPLIED_TO_DATA_REQUEST, "nwId");

                // Unlike the batch flow, the body here is the record's app data itself, not a
                // records list, and it may also carry the NATE keys read below.
                Document requestDoc = parseDocument(requestBody);
                // Container creation and the optional early context commit run before the
                // nwLastModifiedDate check, so a request that lacks the date has already passed
                // through both when it is rejected.
                NateUtilities.optionalCreateNateContainer(nwCtx, requestDoc);
                optionalCommitContext(nwCtx, requestDoc);

                // nwLastModifiedDate is required. Document.getString casts the value, so a
                // non-string date throws ClassCastException, which the generic catch below answers
                // with 404.
                String lastModified = requestDoc.getString("nwLastModifiedDate");
                if (StringUtils.isEmpty(lastModified))
                    throw new NwEndpointException(NwEndpointException.ErrorCode.EMPTY_SUPPLIED_TO_DATA_REQUEST, "nwLastModifiedDate");

                Document recordDoc = new Document("appData", requestDoc);
                // The encoded last-modified value is stored under version, beside appData, in the
                // document handed to updateRecord.
                recordDoc.put("version", NwUtilities.encodeVersion(lastModified));

                // isTemplate is read from the body here, whereas the single delete reads it from a
                // query parameter.
                NateRecord nateRec = updateRecord(nwCtx, table, recordDoc, requestDoc.getBoolean("isTemplate", false));
                // replacing the nateRec (in changed case) so returned record gets re-fetched
                InsertActionListener insertListener = new InsertActionListener(nwCtx, nateRec.getTable(), nateRec.getNwId());
                // The listener is registered only around the container commit, so it observes only
                // the changes that commit makes.
                NateService.getService().addDataChangeListener(nwCtx, insertListener);
                Document debugResults;
                try {
                    debugResults = NateUtilities.optionalCommitNateContainer(nwCtx, requestDoc);
                } finally {
                    // The listener is removed in finally, so a failing commit does not leave it
                    // attached to the context.
                    NateService.getService().removeDataChangeListener(nwCtx, insertListener);
                }

                // When the listener was notified, the response reports the record fetched by the
                // id held in its newNwId instead of the one updateRecord returned.
                if (insertListener.wasNotified)
                    nateRec = fetchOne(nwCtx, nateRec.getTable(), insertListener.newNwId);

                // The context is committed after the container commit and the re-fetch, and before
                // the response is built.
                nwCtx.commit();

                // build the response
                List<NateRecord> processedElements = new ArrayList<>(1);
                if (nateRec != null)
                    processedElements.add(nateRec);

                Document responseDataDoc = ResponseUtilities.buildDataBlock(nwCtx, table, processedElements);
                // Debug results from the container commit become top-level keys of the data block
                // and replace any keys with the same name.
                responseDataDoc.putAll(debugResults);
                return ProcessUtilities.returnData(200, nwCtx.buildReturnData(responseDataDoc, null).toJson(), null, null);

            } catch (NwException ex) {
                NwServerLogger.trace(() -> "PUT - error 404");

                return ProcessUtilities.returnData(404, nwCtx.buildReturnData(null, ex).toJson(), null, null);
            } catch (Exception ex) {
                NwServerLogger.trace(() -> "PUT - error 404");
                return ProcessUtilities.genericExcept(nwCtx.getLocale(), ex, 404);
            }
        });
    }

    /**
     * putDataToTableManyDeprecated replaces a list of documents in the specified collection
     *
     * @param table - collection in which to update the records.
     * @param requestBody - array of documents to enter as a string
     * @return Response - ok if replaced.
     */
    @Hidden
    @PUT
    @Path("/v2/{table}")
    @Operation(tags = "Data Mutation Endpoints", deprecated = true)
    @Deprecated(forRemoval = true)
    @Consumes("application/json")
    @Produces("application/json")
    public Response putDataToTableManyDeprecated(@DefaultValue("") @PathParam("table") String table,
                                                 String requestBody, @Context ContainerRequestContext reqCtx, @Context Request req) {
        // Delegates to putDataToTableMany and marks the response with a deprecation header naming
        // DATA_MUT_BASE_PATH.
        return EndpointUtils.addDeprecationHeader(putDataToTableMany(requestBody, reqCtx, req), DATA_MUT_BASE_PATH, null);
    }

    /**
     * putDataToTableMany replaces a list of documents in the specified collection
     *
     * @param requestBody - array of documents to enter as a string
     * @return Response - ok if replaced.
     */
    @PUT
    @Path(DATA_MUT_BASE_PATH)
    @Consumes("application/json")
    @Produces("application/json")
    @Operation(tags = {"Data Mutation Endpoints"},
            security = @SecurityRequirement(name = "bearerAuth"),
            servers = { @io.swagger.v3.oas.annotations.servers.Server(
                    description = "API server",
                    url = "https://api-dev.example") },
            summary = "Update multiple records",
            description = "Update multiple or single records",
            parameters = {
                    @Parameter(in = ParameterIn.PATH, name = "table",
                            description = "The name of the table being updated."),
                    @Parameter(in = ParameterIn.QUERY,
                            name = "nwNateId",
                            description = "Identifies the NATE container to be used, if any.")
            },
            requestBody = @RequestBody(
                    content = @Content(
                            schema = @Schema(
                                    implementation = MutationEndpointRequestBody.class
                            )
                    )
            ),
            responses = {
                    @ApiResponse(responseCode = "200",
                            description = "OK",
                            content = @Content(mediaType = "application/json",
                                    schema = @Schema(implementation = BusinessDataApiResponse.class))
                    ),
                    @ApiResponse(responseCode = "401",
                            description = "Authentication Error",
                            content = @Content(mediaType = "application/json",
                                    schema = @Schema(implementation = NwApiResponse.class))
                    ),
                    @ApiResponse(responseCode = "404", description = "Error",
                            content = @Content(
                                    mediaType = "application/json",
                                    schema = @Schema(implementation= NwApiResponse.class)
                            )
                    )
            })
    public Response putDataToTableMany(String requestBody, @Context ContainerRequestContext reqCtx, @Context Request req) {
        String table = reqCtx.getUriInfo().getPathParameters().getFirst("table");
        // Updates accept containerPerRecord but pass false for per-record errors.
        // processDataRequest therefore turns per-record errors on for an update only when
        // containerPerRecord is set.
        return processMutationRequest(table, reqCtx, req, DATA_MUT_BASE_PATH, nwCtx -> processDataRequest(nwCtx, NateDisposition.UPDATED, table, requestBody, false, true));
    }

    /**
     * Shorthand that turns off both per-record error reporting and container-per-record support;
     * only the insert endpoint uses it.
     */
    private static Response processDataRequest(NwContext nwCtx, NateDisposition operation, String table, String requestBody) {
        return processDataRequest(nwCtx, operation, table, requestBody, false, false);
    }

    /**
     * Shared batch flow. It validates the table, parses the body and applies the optional NATE
     * steps in a fixed order: create container, store client state, set container type, then the
     * optional early context commit. It processes each entry of records, commits the batch
     * container unless per-record containers were used, commits the context and re-fetches every
     * processed record. The two flags say whether failing records may be reported per record and
     * whether containerPerRecord is accepted.
     */
    private static Response processDataRequest(NwContext nwCtx, NateDisposition operation, String table, String requestBody, boolean perRecordErrorsSupported, boolean containerPerRecordSupported) {
        try {
            if (StringUtils.isEmpty(table))
                throw new NwEndpointException(NwEndpointException.ErrorCode.EMPTY_SUPPLIED_TO_DATA_REQUEST, "nwTable");

            Document requestDoc = parseDocument(requestBody);  // convert the document to object
            NateUtilities.optionalCreateNateContainer(nwCtx, requestDoc);
            NateUtilities.optionalStoreClientState(nwCtx, requestDoc);
            NateUtilities.optionalSetContainerType(nwCtx, requestDoc);
            optionalCommitContext(nwCtx, requestDoc);

            // records must be present as a list. An empty list is accepted and yields an empty
            // data block with status 200, even for inserts.
            List<Document> records = requestDoc.getList("records", Document.class);
            if (records == null)
                throw new NwEndpointException(NwEndpointException.ErrorCode.EMPTY_SUPPLIED_TO_DATA_REQUEST, "records");

            // containerPerRecord switches on the per-record path: a container step before each
            // record, then a commit, or a rollback with container deletion, after it. The flag is
            // refused when the caller does not support it.
            boolean containerPerRecord = requestDoc.getBoolean("containerPerRecord", false);
            if (containerPerRecord && !containerPerRecordSupported)
                throw new NwEndpointException(NwEndpointException.ErrorCode.CONTAINER_PER_RECORD_NOT_SUPPORTED);
            performContainerPerRecordNateChecks(nwCtx, requestDoc);

            // Per-record errors are on for every delete, for an update only with
            // containerPerRecord, and never for insert, because insert cannot set
            // containerPerRecord.
            boolean perRecordErrors = perRecordErrorsSupported || containerPerRecord;

            List<NateRecord> processedRecords = new ArrayList<>(records.size());
            // Records are processed in request order, each appending at most one NateRecord.
            // processedRecords can therefore be shorter than records when entries are null or
            // produce no record.
            for (Document record: records)
                processIndividualRecord(nwCtx, record, requestDoc, operation, table, containerPerRecord, perRecordErrors, processedRecords);

            Document debugResults = new Document();
            // Single-record batches also follow this code path, not just multiple-record batches.
            if (NateUtilities.isCommitRequested(requestDoc)) {
                // With containerPerRecord, each record's container was already committed or
                // discarded in processIndividualRecord, so no batch commit runs here.
                if (!containerPerRecord) {
                    // Exactly one processed record goes through commitContainerWithListener, so a
                    // record replaced during the commit is reported under the listener's id. With
                    // zero or several records the container is committed directly, except in a
                    // delete batch where any context or record error skips it; for example, three
                    // deletes with one failing leave the container uncommitted.
                    if (processedRecords.size() == 1) {
                        RecordAndDebug recordAndDebug = commitContainerWithListener(nwCtx, requestDoc, processedRecords.get(0));
                        processedRecords.set(0, recordAndDebug.record);
                        debugResults = recordAndDebug.debugResults;
                    } else if (!perRecordErrorsSupported || (!contextHasErrors(nwCtx) && !recordsHaveErrors(processedRecords))) {
                        // Don't commit if there are errors, if perRecordErrors is set, as there may be records
                        // that are supposed to be committed
                        debugResults = NateUtilities.optionalCommitNateContainer(nwCtx, requestDoc);
                    }
                }
            }

            // The context is committed whether or not the container commit above ran.
            nwCtx.commit();

            // Re-fetch the inserted, updated or deleted record.
            List<NateRecord> results = new ArrayList<>(processedRecords.size());
            // Each record goes through refetchRecord, so the response shows the stored state after
            // both commits.
            for (NateRecord record: processedRecords) {
                NwServerLogger.trace(() -> String.format("Re-fetching final record %s from table %s", record.getNwId(), record.getTable()));
                results.add(refetchRecord(nwCtx, record));
            }

            Document responseDataDoc = ResponseUtilities.buildDataBlock(nwCtx, table, results);
            responseDataDoc.putAll(debugResults);
            // Status 201 is returned only for an insert that produced at least one record. For
            // example, an insert whose records are all null yields an empty processedRecords list
            // and status 200.
            int status = (operation == NateDisposition.INSERTED && !processedRecords.isEmpty()) ? 201 : 200;
            return ProcessUtilities.returnData(status, nwCtx.buildReturnData(responseDataDoc, null).toJson(), null, null);
        } catch (NwException ex) {
            // An NwException puts its messages into the return data with 404. Any other exception
            // is logged at error level and goes through genericExcept, also with 404.
            NwServerLogger.trace(() -> operation.toString() + " - error 404");
            return ProcessUtilities.returnData(404, nwCtx.buildReturnData(null, ex).toJson(), null, null);
        } catch (Exception ex) {
            NwServerLogger.error(operation.toString() + " - error 404");
            return ProcessUtilities.genericExcept(nwCtx.getLocale(), ex, 404);
        }
    }

    /**
     * Handles one entry of the records list. A null entry is logged and skipped; otherwise the
     * method prepares the optional per-record container, sets a save point, applies the operation,
     * optionally commits that record's container and the context, and appends the result after
     * per-record error handling. Commit failures are folded into the context's errors, while an
     * NwException from the operation itself propagates and ends the whole batch.
     */
    private static void processIndividualRecord(NwContext nwCtx, Document record, Document requestDoc, NateDisposition operation, String table, boolean containerPerRecord, boolean perRecordErrors, List<NateRecord> processedRecords) throws NwException {
        if (record == null) {
            NwServerLogger.warning(() -> "Null record found in DataMutationEndpoints, one or more records in the request doc was null:" + requestDoc.getList("records", Document.class));
        } else {
            NateUtilities.optionalCreateNateContainerPerRecord(nwCtx, requestDoc);
            // The save point marks where this record's changes begin, so handlePerRecordErrors can
            // roll back just this record in per-record mode.
            nwCtx.setSavePoint(StringUtils.EMPTY);
            // isTemplate is a single flag for the whole batch, read from the request document
            // rather than from each record.
            NateRecord nateRec = processRecord(nwCtx, operation, table, record, requestDoc.getBoolean("isTemplate", false));
            nateRec = optionalCommitContainerPerRecord(nwCtx, requestDoc, nateRec, containerPerRecord);

            // The context is committed per record only in per-record mode, and only when neither
            // the context nor this record shows errors.
            if (containerPerRecord && !contextHasErrors(nwCtx) && !recordsHaveErrors(Collections.singletonList(nateRec))) {
                try {
                    nwCtx.commit();
                } catch (NwException ex) {
                    // A failed per-record commit is recorded in the context's error document, so
                    // the remaining records are still processed.
                    nwCtx.getErrorDoc().addAll(ex.getMessageList(nwCtx.getLocale()));
                }
            }

            // A null result is not added, so it receives no error handling and has no entry in the
            // response.
            if (nateRec != null) {
                handlePerRecordErrors(nwCtx, nateRec, perRecordErrors, containerPerRecord);
                processedRecords.add(nateRec);
            }
        }
    }

    /**
     * Maps the disposition to its operation; any other NateDisposition value raises
     * UNKNOWN_OPERATION.
     */
    private static NateRecord processRecord(NwContext nwCtx, NateDisposition operation, String table, Document record, boolean isTemplate) throws NwException {
        NateRecord result;
        switch (operation) {
            case INSERTED :
                result = insertRecord(nwCtx, table, record, isTemplate);
                break;
            case UPDATED :
                result = updateRecord(nwCtx, table, record, isTemplate);
                break;
            case DELETED :
                result = deleteRecord(nwCtx, table, record, isTemplate);
                break;
            default :
                throw new NwEndpointException(NwEndpointException.ErrorCode.UNKNOWN_OPERATION, "data", operation.toString());
        }
        return result;
    }

    /**
     * Builds a delete operation for the record's appData, executes it and returns the operation's
     * result. appData and its nwId are required. An nwId of another type makes getString throw
     * ClassCastException, which the callers' generic catch answers with 404.
     */
    private static NateRecord deleteRecord(NwContext nwCtx, String table, Document record, boolean isTemplate) throws NwException {
        Document dataDoc = record.get("appData", Document.class);
        if (dataDoc == null)
            throw new NwEndpointException(NwEndpointException.ErrorCode.EMPTY_SUPPLIED_TO_DATA_REQUEST, "appData");

        String nwId = dataDoc.getString("nwId");

        if (nwId == null)
            throw new NwEndpointException(NwEndpointException.ErrorCode.NESTED_EMPTY_SUPPLIED_TO_DATA_REQUEST, "appData", "nwId");

        NateRecord nateRec = new NateRecord.Builder().table(table).nwId(nwId).dataDocument(dataDoc).build();
        NateService service = NateService.getService();

        // The template delete applies only when the context has no NATE container and isTemplate
        // is true. With a container present, the normal delete operation is used even for
        // templates.
        return (!nwCtx.hasNateContainer() && isTemplate ?
                service.createDeleteOperationTemplate(nwCtx, nateRec) :
                service.createDeleteOperation(nwCtx, nateRec)).execute();
    }

    /**
     * Streams back the newly copied record with status 201 by filtering the table on the new nwId
     * within the context's application. Detail records are included only through
     * nwChildren.nwSelectors entries.
     */
    private static Response buildCopyResponse(NwContext nwCtx, Document requestDoc, String newNwId, String table, String path, String uriPath) {
        // child selectors in the request decide which detail records are returned with the copy
        Document nwChildren = requestDoc.get("nwChildren", Document.class);

        // childSelectors stays null when nwChildren or its selector list is absent or empty, and
        // that null is passed on to the streaming fetch.
        Map<String, Document> childSelectors = null;
        if (nwChildren != null) {
            List<Document> selectors = nwChildren.getList("nwSelectors", Document.class);
            if (selectors != null && !selectors.isEmpty()) {
                // query to retrieve new copy's relevant details in detail records
                childSelectors = new HashMap<>();
                // Selectors are keyed by their nwTable. Two selectors for the same table leave
                // only the later one, and a selector without nwTable is stored under a null key.
                for (Document selectorDoc : selectors) {
                    String detailTableName = selectorDoc.getString("nwTable");
                    childSelectors.put(detailTableName, selectorDoc);

                }
            }
        }

        FetchSpecification.Builder specBuilder = new FetchSpecification.Builder();
        specBuilder.setTable(table);
        specBuilder.setApplicationName(nwCtx.getApplication());
        Document filterDoc = new Document("nwId", newNwId);
        specBuilder.setFilterCriteria(filterDoc);

        Pair<String, String> pathParams = Pair.of(path, uriPath);
        return StreamingDataFetchEndpoints.streamDataFetch(nwCtx, specBuilder.build(), childSelectors, Collections.emptyList(), pathParams, false, 201);
    }

    /**
     * Commits the request's container while an InsertActionListener watches for a record change.
     * It returns the record to report together with the commit's debug results, and the listener
     * is removed in finally on every path.
     */
    private static RecordAndDebug commitContainerWithListener(NwContext nwCtx, Document requestDoc, NateRecord record) throws NwException {
        // replacing the nateRec (in changed case) so returned record gets re-fetched
        InsertActionListener insertListener = new InsertActionListener(nwCtx, record.getTable(), record.getNwId());

        NateService.getService().addDataChangeListener(nwCtx, insertListener);
        try {
            NwRestRequest nwRequest = NwRestRequest.getRequest(nwCtx);
            String url = nwRequest.getRequestUri();

            // Errors gate the commit only when the request URL is the batch delete route. For
            // example, a request to /v2/data/Orders:delete whose single record has errors skips
            // the container commit, while a single-record insert or update commits regardless.
            boolean checkForErrors = url.contains("/v2/data/") && url.contains(":delete");
            Document debugResults = new Document();
            if (!checkForErrors || (!contextHasErrors(nwCtx) && !recordsHaveErrors(Collections.singletonList(record))))
                debugResults = NateUtilities.optionalCommitNateContainer(nwCtx, requestDoc);

            RecordAndDebug recordAndDebug = new RecordAndDebug();
            recordAndDebug.record = record;
            recordAndDebug.debugResults = debugResults;
            // The re-fetch happens inside the try, before the listener is removed, using the id
            // that the listener recorded.
            if (insertListener.wasNotified)
                recordAndDebug.record = fetchOne(nwCtx, record.getTable(), insertListener.newNwId);
            return recordAndDebug;
        } finally {
            NateService.getService().removeDataChangeListener(nwCtx, insertListener);
        }
    }

    /**
     * In per-record mode, commits this record's own container when neither the context nor the
     * record has errors. Otherwise, and always when containerPerRecord is false, it returns the
     * record as given. An NwException from the commit is added to the context's error document and
     * the original record is returned.
     */
    private static NateRecord optionalCommitContainerPerRecord(NwContext nwCtx, Document requestDoc, NateRecord nateRec, boolean containerPerRecord) {
        try {
            if (containerPerRecord && (contextHasErrors(nwCtx) || recordsHaveErrors(Collections.singletonList(nateRec)))) {
                return nateRec;
            } else if (containerPerRecord) {
                return commitContainerWithListener(nwCtx, requestDoc, nateRec).record;
            }
            return nateRec;
        } catch (NwException ex) {
            nwCtx.getErrorDoc().addAll(ex.getMessageList(nwCtx.getLocale()));
            return nateRec;
        }
    }

    /**
     * When per-record errors are on and the context's deduplicated error document is not empty,
     * addAndClearErrorMessages is called with this record. In per-record mode, a record still
     * carrying errors is rolled back to the save point set in processIndividualRecord. Its NATE
     * container, if the context has one, is then deleted by the context's current NATE id.
     */
    private static void handlePerRecordErrors(NwContext nwCtx, NateRecord nateRec, boolean perRecordErrors, boolean containerPerRecord) throws NwException {
        if (perRecordErrors && !nwCtx.getDedupErrorDoc().isEmpty())
            addAndClearErrorMessages(nwCtx, nateRec);
        if (recordsHaveErrors(Collections.singletonList(nateRec)) && containerPerRecord) {
            // Roll back the failed record and discard its container, if there is one.
            nwCtx.rollbackSavePoint();
            if (nwCtx.hasNateContainer())
                NateService.getService().deleteContainer(nwCtx, nwCtx.getNateId());
        }
    }

    /**
     * Commits the context right after container creation when the body sets createContainer but
     * not commitContainer. Both keys default to false, so the commit happens only for
     * createContainer=true without commitContainer=true.
     */
    private static void optionalCommitContext(NwContext nwCtx, Document requestDoc) throws NwException {
        if (requestDoc.getBoolean("createContainer", false)
                && !requestDoc.getBoolean("commitContainer", false)) {
            nwCtx.commit();
        }
    }

}
