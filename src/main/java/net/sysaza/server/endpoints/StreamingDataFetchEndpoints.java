/*
 * Each of the three handlers turns the table path segment plus query parameters, or a JSON body,
 * into a FetchSpecification and passes it to streamDataFetch. streamDataFetch wraps the
 * specification in a FetchStreamingHandler, which the base class's processStreamingRestRequest
 * drives to write the JSON body piece by piece. The handlers run inside processRestRequest's
 * callback, which supplies the NwContext, and any NwException raised while building the
 * specification is returned through ProcessUtilities.genericExcept with status 404. Aggregate
 * failures are collected in the context's error document, which the streaming handler writes near
 * the end of the body, after the data and aggregates.
 */
package net.sysaza.server.endpoints;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.nate.AggregateResultSet;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.server.ProcessUtilities;
import net.sysaza.server.models.requests.DataFetchRequestBody;
import net.sysaza.server.request.Request;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The v2 record fetch endpoints, streaming their response: GET {@value #DATA_FETCH_PATH} (query parameters
 * nwFilter, nwSort, nwFields, nwDistinct, nwPaging, nwChildren, nwIncludeDeleted, nwSparse, nwExpand, isTemplate),
 * POST {@value #DATA_FETCH_POST_PATH} (the same keys in a {@link DataFetchRequestBody}, plus nwAggregate) and GET
 * {@value #DATA_FETCH_ID_PATH} (one record). The response is
 * {@code {"Data":{"nwTable","records":[{"appData","version","nateDisposition"[,"children":[..]]}],"pageData"},
 * ["AggregateData":[..],]"ErrorMessages":[..]}}.
 */
@Path("")
public class StreamingDataFetchEndpoints extends DataFetchEndpointsBase {

    /**
     * The template, not the expanded URI, is passed as the left element of the paths pair that
     * reaches processStreamingRestRequest.
     */
    public static final String DATA_FETCH_PATH = "/v2/data/{table}";
    public static final String DATA_FETCH_ID_PATH = "/v2/data/{table}/{id}";
    /**
     * The ":fetch" suffix sits in the same segment as {table}, so the POST path has one segment
     * after /v2/data while DATA_FETCH_ID_PATH has two.
     */
    public static final String DATA_FETCH_POST_PATH = "/v2/data/{table}:fetch";

    /**
     * Fetches the records the query parameters select.
     */
    @GET
    @Path(DATA_FETCH_PATH)
    @Produces("application/json")
    @Operation(tags = {"Data Fetch Endpoints"}, summary = "Fetch records",
            description = "Fetch the records of a table selected by nwFilter, sorted by nwSort, paged by nwPaging, "
                    + "with the detail records the nwChildren selectors name")
    public Response getFetchDataFromTable(@DefaultValue("") @PathParam("table") String table,
                                          @Context ContainerRequestContext reqCtx, @Context Request req) {
        // The lambda's Response is what processRestRequest returns, whether it comes from
        // streaming or from the catch below.
        return processRestRequest(table, reqCtx, req, DATA_FETCH_PATH, nwCtx -> {
            try {
                // Decoded multi-valued query parameters; every nwChildren value is handed to
                // extractChildSelectors as a list.
                MultivaluedMap<String, String> params = reqCtx.getUriInfo().getQueryParameters();
                FetchSpecification spec = tableSpec(nwCtx, table, params).build();
                // GET passes an empty aggregate list, so FetchStreamingHandler skips the aggregate
                // section entirely.
                return streamDataFetch(nwCtx, spec,
                        EndpointUtils.extractChildSelectors(params.get(EndpointConstants.NW_CHILDREN_QUERY_KEY)),
                        List.of(), Pair.of(DATA_FETCH_PATH, reqCtx.getUriInfo().getRequestUri().getPath()),
                        EndpointUtils.extractIncludeDeleted(params), 200);
            } catch (NwException ex) {
                // Any NwException, including an empty table name from tableSpec, is answered with
                // 404 as the status passed to genericExcept.
                NwServerLogger.trace(() -> "GET - error 404", ex);
                return ProcessUtilities.genericExcept(nwCtx.getLocale(), ex, 404);
            }
        });
    }

    /**
     * Fetches one record by its nwId.
     */
    @GET
    @Path(DATA_FETCH_ID_PATH)
    @Produces("application/json")
    @Operation(tags = {"Data Fetch Endpoints"}, summary = "Fetch a record",
            description = "Fetch the record of a table with the given nwId, with the detail records the nwChildren "
                    + "selectors name")
    public Response getFetchDataFromTableWithId(@DefaultValue("") @PathParam("table") String table,
                                                @DefaultValue("") @PathParam("id") String nwId,
                                                @Context ContainerRequestContext reqCtx, @Context Request req) {
        return processRestRequest(table, reqCtx, req, DATA_FETCH_ID_PATH, nwCtx -> {
            try {
                MultivaluedMap<String, String> params = reqCtx.getUriInfo().getQueryParameters();
                // A non-null filter means nwFilter was supplied; it is rejected because the id
                // below replaces the filter of this request.
                if (EndpointUtils.buildFilterCriteria(params) != null) {
                    throw new NwEndpointException(
                            NwEndpointException.ErrorCode.ATTEMPTED_FILTER_ON_SINGLE_RECORD_REQUEST,
                            EndpointConstants.NW_FILTER_QUERY_KEY);
                }
                if (StringUtils.isEmpty(nwId)) {
                    throw new NwEndpointException(NwEndpointException.ErrorCode.EMPTY_SUPPLIED_TO_DATA_REQUEST, "nwId");
                }
                // The filter becomes {NW_ID_KEY: nwId} and paging is cleared with null so paging
                // parameters cannot page the one record out; fields, sort and children from the
                // query still apply. Example: GET /v2/data/Customer/abc gives the filter on
                // NW_ID_KEY with the value "abc".
                FetchSpecification spec = tableSpec(nwCtx, table, params)
                        .setFilterCriteria(new Document(EndpointConstants.NW_ID_KEY, nwId)).setPaging(null).build();
                // Read once so the existence check and the stream use the same setting; a deleted
                // record found with includeDeleted is also streamed.
                boolean includeDeleted = EndpointUtils.extractIncludeDeleted(params);
                // Runs the query once before streaming because the stream is started with status
                // 200; a missing id must throw here to become a 404 error response instead of a
                // 200 with no records. The result set is closed before streaming begins.
                try (ResultSet found = NateService.getService().createFetchOperation(nwCtx, spec)
                        .execute(includeDeleted)) {
                    if (!found.hasNext()) {
                        throw new NwEndpointException(NwEndpointException.ErrorCode.ID_NOT_FOUND, table);
                    }
                }
                return streamDataFetch(nwCtx, spec,
                        EndpointUtils.extractChildSelectors(params.get(EndpointConstants.NW_CHILDREN_QUERY_KEY)),
                        List.of(), Pair.of(DATA_FETCH_ID_PATH, reqCtx.getUriInfo().getRequestUri().getPath()),
                        includeDeleted, 200);
            } catch (NwException ex) {
                NwServerLogger.trace(() -> "GET - error 404", ex);
                return ProcessUtilities.genericExcept(nwCtx.getLocale(), ex, 404);
            }
        });
    }

    /**
     * Fetches the records the body selects, with the aggregates it asks for.
     */
    @POST
    @Path(DATA_FETCH_POST_PATH)
    @Consumes("application/json")
    @Produces("application/json")
    @Operation(tags = {"Data Fetch Endpoints"}, summary = "Fetch records",
            description = "Fetch the records of a table selected by the body's nwFilter, sorted by nwSort, paged by "
                    + "nwPaging, with the detail records the nwChildren selectors name and the nwAggregate values",
            requestBody = @RequestBody(content = @Content(
                    schema = @Schema(implementation = DataFetchRequestBody.class))))
    public Response postFetchDataFromTable(@DefaultValue("") @PathParam("table") String table, String requestBody,
                                           @Context ContainerRequestContext reqCtx, @Context Request req) {
        return processRestRequest(table, reqCtx, req, DATA_FETCH_POST_PATH, nwCtx -> {
            try {
                // POST does not go through tableSpec, so the empty-table check is repeated here.
                if (StringUtils.isEmpty(table)) {
                    throw new NwEndpointException(NwEndpointException.ErrorCode.EMPTY_TABLE_SUPPLIED_TO_DATA_REQUEST);
                }
                // A blank body gives an empty selector, meaning no filter, paging or children.
                Document selector = StringUtils.isBlank(requestBody) ? new Document() : parseDocument(requestBody);
                // The table from the path overwrites any table key the body carries.
                selector.put(EndpointConstants.TABLE_KEY, table);
                EndpointUtils.RestRequestFetchSpecs specs =
                        EndpointUtils.buildFetchSpecListFromSelectorForFetch(nwCtx, selector, false);
                // The body's nwChildren is one document; it is turned back into JSON and wrapped
                // in a one-element list so the same parser used for GET query strings reads it,
                // and null is passed when the key is absent.
                Document children = selector.get(EndpointConstants.NW_CHILDREN_QUERY_KEY, Document.class);
                return streamDataFetch(nwCtx, specs.getMainFetchSpec(),
                        EndpointUtils.extractChildSelectors(children == null ? null : List.of(children.toJson())),
                        specs.getAggregateFetchSpec(),
                        Pair.of(DATA_FETCH_POST_PATH, reqCtx.getUriInfo().getRequestUri().getPath()),
                        selector.getBoolean(EndpointConstants.NW_INCLUDE_DELETED_QUERY_KEY, false), 200);
            } catch (NwException ex) {
                NwServerLogger.trace(() -> "POST - error 404", ex);
                return ProcessUtilities.genericExcept(nwCtx.getLocale(), ex, 404);
            }
        });
    }

    /**
     * Streams the records {@code fetchSpec} selects (each with the children the selectors name, by table) and the
     * aggregates of {@code aggregateSpecs}.
     *
     * @param paths the template path and the request's URI path
     * @param status the HTTP status of the response
     */
    public static Response streamDataFetch(@NonNull NwContext ctx, @NonNull FetchSpecification fetchSpec,
                                           @Nullable Map<String, Document> childSelectors,
                                           @NonNull List<FetchSpecification> aggregateSpecs,
                                           @NonNull Pair<String, String> paths, boolean includeDeleted, int status) {
        // Left of the pair is the path template, right is the actual request path.
        return processStreamingRestRequest(ctx,
                new FetchStreamingHandler(fetchSpec, childSelectors, aggregateSpecs, includeDeleted),
                paths.getLeft(), paths.getRight(), status);
    }

    /** The specification of the table's records that the query parameters describe. */
    private static FetchSpecification.Builder tableSpec(NwContext nwCtx, String table,
                                                        MultivaluedMap<String, String> params) throws NwException {
        // The exception reaches the caller's catch and so yields a 404.
        if (StringUtils.isEmpty(table)) {
            throw new NwEndpointException(NwEndpointException.ErrorCode.EMPTY_TABLE_SUPPLIED_TO_DATA_REQUEST);
        }
        // setTable is applied after the query parameters are parsed, so the path's table wins; the
        // application comes from the caller's context.
        return NateUtilities.buildFetchSpecFromQueryParams(params).setTable(table)
                .setApplicationName(nwCtx.getApplication());
    }

    /**
     * Writes the response of a fetch: the data block, the aggregates, the NATE id, the UI hints and the errors.
     */
    static class FetchStreamingHandler extends StreamingRequestHandler {

        private final FetchSpecification fetchSpec;
        /**
         * Null when no nwChildren selectors were given.
         */
        private final Map<String, Document> childSelectors;
        /**
         * Empty rather than null when no aggregates are wanted; execute tests it with isEmpty.
         */
        private final List<FetchSpecification> aggregateSpecs;
        private final boolean includeDeleted;

        protected FetchStreamingHandler(@NonNull final FetchSpecification fetchSpec,
                                        @Nullable final Map<String, Document> childSelectors,
                                        @NonNull final List<FetchSpecification> aggregateSpecs,
                                        final boolean includeDeleted) {
            this.fetchSpec = fetchSpec;
            this.childSelectors = childSelectors;
            this.aggregateSpecs = aggregateSpecs;
            this.includeDeleted = includeDeleted;
        }

        @Override
        void execute(@NonNull final NwContext ctx, @NonNull final OutputStream outStream) {
            try {
                // The order here is the layout of the JSON body, and the errors element is written
                // last so errors added while streaming the data or aggregates are included.
                startResponse(outStream);
                streamDataElement(ctx, outStream, fetchSpec, childSelectors, includeDeleted);
                // Only the POST handler can supply aggregate specifications; both GET handlers
                // pass an empty list.
                if (!aggregateSpecs.isEmpty()) {
                    startAggregateResponse(outStream);
                    streamAggregates(ctx, outStream);
                    endAggregateResponse(outStream);
                }
                streamNateIdElement(ctx, outStream);
                streamUIHintsElement(ctx, outStream);
                streamErrorsElement(ctx, ctx.getErrorDoc(), outStream, true);
                endResponse(outStream);
            } catch (IOException ex) {
                NwServerLogger.warning(() -> "Streaming the fetch of " + fetchSpec.getTable() + " failed: "
                        + ex.getMessage());
            }
        }

        /** Writes one block {nwTable, records, pageData} per aggregate; a failed one adds its errors instead. */
        private void streamAggregates(final NwContext ctx, final OutputStream outStream) throws IOException {
            // The flag puts a comma before every block but the first one written; a loop index
            // would not work because failed aggregates are skipped. Example: specs A, B, C with A
            // failing writes B without a comma, then a comma and C.
            var first = true;
            for (FetchSpecification spec : aggregateSpecs) {
                final Document block;
                // Each aggregate's result set is closed before its block is written to the stream.
                try (AggregateResultSet groups = NateService.getService().createAggregateOperation(ctx, spec)
                        .execute()) {
                    // All groups of one aggregate are held in memory, since the whole block is
                    // serialized as one document.
                    List<Document> records = new ArrayList<>();
                    while (groups.hasNext()) {
                        records.add(groups.next());
                    }
                    // pageData starts at offset 0; putAll then copies the spec's paging entries,
                    // replacing that 0 if the paging document uses the same key, and total is
                    // appended last.
                    Document pageData = new Document(EndpointUtils.OFFSET, 0);
                    if (spec.getPaging() != null) {
                        pageData.putAll(spec.getPaging());
                    }
                    block = new Document(EndpointConstants.TABLE_KEY, spec.getTable())
                            .append(EndpointConstants.RECORDS_KEY, records)
                            .append(EndpointConstants.PAGE_DATA_KEY,
                                    pageData.append("total", groups.getTotalRecordCount()));
                } catch (NwException ex) {
                    // The errors of a failed aggregate go to the context's error document and
                    // appear in the errors element written after the aggregates; no block is
                    // written for it.
                    ctx.getErrorDoc().addAll(ex.getMessageList(ctx.getLocale()));
                    continue;
                }
                if (!first) {
                    outStream.write(comma);
                }
                first = false;
                outStream.write(block.toJson().getBytes());
            }
        }
    }
}
