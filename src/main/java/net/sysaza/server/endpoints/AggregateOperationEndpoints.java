package net.sysaza.server.endpoints;

import io.swagger.v3.oas.annotations.Hidden;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sysaza.dataaccess.nate.AggregateOperation;
import net.sysaza.dataaccess.nate.AggregateResultSet;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.server.ProcessUtilities;
import net.sysaza.server.request.Request;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * The class path is empty, so each method carries its full route.
 */
@Path("")
public class AggregateOperationEndpoints extends NwRestEndpointBase implements NwApiRestEndpoint {
    public static final String AGGREGATE_BASE_PATH = "/v2/aggregate";
    /**
     * Resolves to "/v2/aggregate/{table}": GET takes the table from the path, while POST uses the
     * bare base path and reads the table from the body.
     */
    public static final String AGGREGATE_WITH_TABLE_PATH = AGGREGATE_BASE_PATH + "/{table}";

    //Receive GET request.
    @Hidden                    //This line hides this endpoint from the external .json
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path(AGGREGATE_WITH_TABLE_PATH)
    @io.swagger.v3.oas.annotations.Operation(tags = "Aggregation Endpoints")
    public Response getFetchDataFromTable(@DefaultValue("") @PathParam("table") String table,
                                          @Context ContainerRequestContext reqCtx,
                                          @Context Request req) {
        // Every failure inside this lambda, including the validation errors thrown below, is
        // caught at the end and answered with 404.
        return processRestRequest(table, reqCtx, req, AGGREGATE_WITH_TABLE_PATH, (nwCtx) -> {

            try {
                // If the table value was not supplied, then this request is in error (no table == no data).
                if (StringUtils.isEmpty(table)) {
                    // Thrown rather than returned, so it reaches the catch below and is reported
                    // as a 404.
                    throw new NwEndpointException(NwEndpointException.ErrorCode.EMPTY_TABLE_SUPPLIED_TO_DATA_REQUEST);
                }

                // This section breaks out the parts of the query sent as parameters with the GET call.
                MultivaluedMap<String, String> queryParams = reqCtx.getUriInfo().getQueryParameters();

                // We got a GET call that has the key "nwAggregate" embedded in it, which makes no sense by design.
                if (queryParams.containsKey("nwAggregate")) {
                    // GET describes one table through query parameters, so the multi-part
                    // "nwAggregate" form is rejected here and only accepted on POST.
                    throw new NwEndpointException(NwEndpointException.ErrorCode.AGGREGATE_KEY_IN_GET_REQUEST);
                }

                // This builds a representative "FetchSpecification"
                FetchSpecification.Builder specBuilder = NateUtilities.buildFetchSpecFromQueryParams(queryParams);
                // Set after the spec is built from the query parameters, so the table the spec
                // carries is the path segment.
                specBuilder.setTable(table);
                FetchSpecification fetchSpec = specBuilder.build();

                // This builds a representative "AggregateOperation"
                AggregateOperation aggOp = NateService.getService().createAggregateOperation(nwCtx, fetchSpec);

                // This pulls data from the database using the AggregateOperation
                List<Document> resultList = new ArrayList<>();
                // Try-with-resources closes the result set even when reading a row throws.
                try (AggregateResultSet resultSet = aggOp.execute()) {
                    while (resultSet.hasNext()) {
                        resultList.add(resultSet.next());
                    }
                }

                // This builds & formats the final document to be returned.
                Document dataBlock = new Document("nwTable", table);
                dataBlock.put("records", resultList);
                // Unlike POST, the GET reply carries no "pageData" block.
                return ProcessUtilities.returnData(200, nwCtx.buildReturnData(dataBlock, null).toJson(), null, null);
            } catch (Exception ex) {
                NwServerLogger.trace(() -> "GET - error 404");
                return ProcessUtilities.genericExcept(nwCtx.getLocale(), ex, 404);
            }
        });
    }

    /**
     * Body is a JSON selector naming "nwTable"; adding "nwAggregate" turns it into a multi-table
     * request.
     */
    @Hidden                    //This line hides this endpoint from the external .json
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path(AGGREGATE_BASE_PATH)
    @io.swagger.v3.oas.annotations.Operation(tags = "Aggregation Endpoints")
    public Response postFetchDataFromTable(String requestBody,
                                           @Context ContainerRequestContext reqCtx,
                                           @Context Request req) {
        return processRestRequest(null, reqCtx, req, AGGREGATE_BASE_PATH, (nwCtx) -> {

            // Captured before the try so the catch can still build a localized error.
            final Locale ctxLocale = nwCtx.getLocale();
            try {
                // This takes the document provided as the body of the request & parses it into a Document object.
                Document requestDoc = parseDocument(requestBody);

                // This attempts to extract the table name from the request body.
                String table = requestDoc.getString("nwTable");

                // If the table value was not supplied, then this request is in error (no table == no data).
                if (StringUtils.isEmpty(table)) {
                    // Returned directly rather than thrown, with the same 404 status the catch
                    // would give.
                    return ProcessUtilities.genericExcept(ctxLocale , new NwEndpointException(NwEndpointException.ErrorCode.EMPTY_TABLE_SUPPLIED_TO_DATA_REQUEST), 404);
                }

                // Must stay mutable because the non-aggregate branch adds to it.
                List<FetchSpecification> fetchSpecList = new ArrayList<>();

                // If the received Document has the marker field for an aggregate fetch, then the fetch specification will contain multiple FetchSpecification items.
                if (requestDoc.containsKey("nwAggregate")){
                    // This fetches a fetch specification for each part of the aggregate.
                    fetchSpecList = EndpointUtils.buildFetchSpecListFromSelector(nwCtx, requestDoc, false);
                } else {
                    // assume that this is not an aggregate request, so just build one FetchSpecification
                    fetchSpecList.add(EndpointUtils.buildFetchSpecFromSelector(nwCtx, requestDoc, false));
                }

                // for each of the fetch specifications, run a query based on the definition in the fetch specification.
                List<Document> dataBlockList = runQueryAndCreateDataBlockList(nwCtx, fetchSpecList);

                // unless the nwAggregate field was included as part of the query, then just return the first entry as a single object.
                if (requestDoc.containsKey("nwAggregate")){
                    // Aggregate requests get every block, wrapped as {"AggregateData": [...]}, in
                    // the same order as the fetch specs.
                    return ProcessUtilities.returnData(200, new Document("AggregateData", dataBlockList).toJson(), null, null);
                } else {
                    // Only the first block is sent here. If the list is empty, get(0) throws and
                    // the catch turns that into a 404.
                    return ProcessUtilities.returnData(200, dataBlockList.get(0).toJson(), null, null);
                }

            } catch (Exception ex) {
                NwServerLogger.trace(() -> "GET - error 404");
                return ProcessUtilities.genericExcept(ctxLocale, ex, 404);
            }
        });
    }

    /**
     * For each of the given FetchSpecification, create an AggregateOperation object, then run the query described by that object, then create a BSON document containing
     * the results of the query.
     * @param nwCtx The context object for the current request
     * @param fetchSpecList the list of fetch specifications that describe the queries to run.
     * @return a list of BSON documents, one for each fetch specification run.
     */
    private static List<Document>  runQueryAndCreateDataBlockList(NwContext nwCtx, List<FetchSpecification> fetchSpecList) throws NwException {
        // Assigned inside the try on every pass, so each block gets the page data of its own
        // query.
        PageResponse pageResponse;
        List<Document> result = new ArrayList<>();
        for (FetchSpecification fetchSpec : fetchSpecList) {
            AggregateOperation aggOp = NateService.getService().createAggregateOperation(nwCtx, fetchSpec);
            // Collect the results of the aggregate operation
            List<Document> resultList = new ArrayList<>();
            try (AggregateResultSet resultSet = aggOp.execute()){
                while (resultSet.hasNext()){
                    resultList.add(resultSet.next());
                }
                // Built before the try closes the result set, because the total record count is
                // read from the open set.
                pageResponse = buildPageDataForAggregateEndpoint(fetchSpec, resultSet);
            }
            Document dataBlock = new Document("nwTable", fetchSpec.getTable());
            dataBlock.put("records", resultList);
            // An empty document when the spec lacks an integer limit or offset.
            dataBlock.put("pageData", pageResponse.pageResponseDoc);
            // Each block is wrapped by the context before being collected.
            result.add(nwCtx.buildReturnData(dataBlock, null));
        }
        return result;
    }

    /**
     * This is a static nested class, used to help move some data between the building of the "pageData" field & adding that data to the return value
     */
    private static class PageResponse {
        /**
         * Header and value stay null when no paging was requested. Only the document is read by
         * the caller.
         */
        Document pageResponseDoc;
        String header;
        String headerValue;

        public PageResponse(Document pd, String h, String v){
            pageResponseDoc = pd;
            header = h;
            headerValue = v;
        }
    }

    /**
     * This builds the "pageData" data block to be added to the return value.
     * @param fetchSpec The "FetchSpecification" that defines the part of the aggregate
     * @param resultSet The "AggregateResultSet" with the query results & the code for pulling the record count
     * @return a "PageResponse" with info to be added to the "pageData" field of the return value.
     */
    private static PageResponse buildPageDataForAggregateEndpoint(FetchSpecification fetchSpec, AggregateResultSet resultSet) throws NwException {
        Document pageResponse = new Document();

        Integer limit = null;
        // Paging counts only when the value is stored as an Integer. A Long or string "limit" is
        // treated as absent.
        if (fetchSpec.getPaging() != null && fetchSpec.getPaging().get("limit") != null && fetchSpec.getPaging().get("limit") instanceof Integer) {
            limit = fetchSpec.getPaging().getInteger("limit");
        }
        Integer offset = null;
        if (fetchSpec.getPaging() != null && fetchSpec.getPaging().get("offset") != null && fetchSpec.getPaging().get("offset") instanceof Integer) {
            offset = fetchSpec.getPaging().getInteger("offset");
        }

        String header = null;
        String headerValue = null;
        // The total count is queried only when both limit and offset are present. Otherwise
        // pageData stays empty.
        if (limit != null && offset != null) {
            long recordCount = resultSet.getTotalRecordCount();

            pageResponse.put("limit", limit);
            pageResponse.put("offset", offset);
            pageResponse.put("total", recordCount);

            header = "Content-Range";
            // Inclusive range: offset 20, limit 10, total 95 gives "20-29/95".
            headerValue = String.format("%d-%d/%d", offset, offset + limit - 1, recordCount);
        }

        return new PageResponse(pageResponse, header, headerValue);

    }
}
