/*
 * Exposes the Nate container REST API: creating containers (root, template or nested), listing a
 * user's containers with state, client-state and paging filters, validating, reading, committing,
 * storing client state, queuing deletion and listing a root's nested containers. Every handler
 * except validation runs through processContainerRequest. That wrapper points the context at a
 * path nateId, optionally locks the container, runs the handler lambda and unlocks in a finally
 * block. Handlers that change data call nwCtx.commit() before building the reply with
 * nwCtx.buildReturnData and ProcessUtilities.returnData. NwException failures become 404 replies
 * carrying the error, and other exceptions go through ProcessUtilities.genericExcept with status
 * 404.
 */
package net.sysaza.server.endpoints;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.servers.Server;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.nate.NateContainer;
import net.sysaza.dataaccess.nate.NateContainerState;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.debugging.NateCommitDebugTargetHandler;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.server.ProcessUtilities;
import net.sysaza.server.models.EmptyJsonBody;
import net.sysaza.server.models.responses.nate.NateContainerDescriptorBody;
import net.sysaza.server.models.responses.nate.NateContainerDescriptorBodySansId;
import net.sysaza.server.models.responses.nate.NateDataContainerList;
import net.sysaza.server.models.responses.nate.NateIdEmptyData;
import net.sysaza.server.models.responses.nate.NateIdError;
import net.sysaza.server.request.Request;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.collections.ParamsHelper;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * The Nate container endpoint definition set:
 * <p>
 * Create Nate container {@link NateContainerEndpoints#postNateContainerCreate(String,
 * ContainerRequestContext, Request)}
 * <p>
 * Get Containers for user {@link NateContainerEndpoints#getNateContainerList(ContainerRequestContext, Request)}
 * <p>
 * Validate Nate container {@link NateContainerEndpoints#postNateContainerValidate(String,
 * ContainerRequestContext, Request)}
 * <p>
 * Get Nate container {@link NateContainerEndpoints#getNateContainerById(ContainerRequestContext, Request)}
 * <p>
 * Commit Nate container {@link NateContainerEndpoints#postNateContainerCommit(String, ContainerRequestContext, Request)}
 * <p>
 * Change Nate container client state {@link NateContainerEndpoints#putNateContainerClientState(String,
 * ContainerRequestContext, Request)}
 * <p>
 * Delete Nate container {@link NateContainerEndpoints#deleteNateContainer(ContainerRequestContext, Request)}
 * <p>
 */
@Path("")
@SuppressWarnings("unused")
public class NateContainerEndpoints extends NwRestEndpointBase implements NwApiRestEndpoint {

    /**
     * Fetch Containers endpoint path.
     */
    public static final String NATE_ENDPOINT_BASE_PATH = "/v2/NateContainer";

    /**
     * Create Containers endpoint path.
     */
    public static final String CREATE_CONTAINER_PATH = "/v2/NateContainer/create";

    /**
     * Validate Containers endpoint path.
     */
    public static final String VALIDATE_CONTAINER_PATH = "/v2/NateContainer/validateContainer";

    /**
     * Nate container client state endpoint path.
     */
    public static final String CONTAINER_CLIENT_STATE_PATH = "/v2/NateContainer/clientState";

    /**
     * Get Nate container by Nate container ID endpoint path.
     */
    public static final String CONTAINER_BY_ID_PATH = "/v2/NateContainer/{nateId}";

    /**
     * Commit Nate container endpoint path.
     */
    public static final String CONTAINER_COMMIT_PATH = "/v2/NateContainer/commit";

    /**
     * Delete Nate container endpoint path.
     */
    public static final String DELETE_CONTAINER_PATH = "/v2/NateContainer/delete";

    /**
     * Find nested Nate containers by root Nate container ID endpoint path.
     */
    public static final String NESTED_CONTAINER_BY_ID_PATH = "/v2/NateContainer/fullNestedList/{nwId}";
    /**
     * Page size used by the list endpoint when no nwPaging document is sent or the document has no
     * limit key. It is passed to the service even for unpaged requests, so a plain list call still
     * asks for offset 0 and limit 15.
     */
    private static final int DEFAULT_CONTAINER_FETCH_LIMIT = 15;

    /**
     * <i>Post Nate Container Create</i>
     * <p>
     * Creates a Nate container to use for Nate requests.
     * <p>
     * Endpoint:
     *
     * <pre>
     * {root}/v2/NateContainer/create
     * &#064;Consumes(MediaType.APPLICATION_JSON)
     * &#064;Produces(MediaType.APPLICATION_JSON)
     * </pre>
     * <p>
     * Request Body
     * <pre>
     * {
     * }
     * </pre>
     *
     * @param requestBody Content String
     * @param reqCtx      Container body context
     * @param req         Request parameters object
     * @return POST request response.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path (CREATE_CONTAINER_PATH)
    @Operation(tags = {
            "Nate Container Endpoints"},
               security = @SecurityRequirement(name = "bearerAuth"),
               servers = @Server(description = "API server",
                                 url = "https://api-dev.example"),
               summary = "Create Nate container",
               description = "Create a Nate container to use for Nate requests",
               requestBody = @RequestBody(
                       content = {
                                  @Content(mediaType = MediaType.APPLICATION_JSON,
                                           schema = @Schema(implementation = EmptyJsonBody.class))}),
               responses = {
                            @ApiResponse(responseCode = "201",
                                         description = "OK",
                                         content = @Content(mediaType = MediaType.APPLICATION_JSON,
                                                            schema = @Schema(implementation = NateContainerDescriptorBody.class))),
                            @ApiResponse(responseCode = "404", description = "Error",
                                         content = @Content(mediaType = MediaType.APPLICATION_JSON,
                                                            schema = @Schema(implementation = NateIdError.class)))})
    public Response postNateContainerCreate(String requestBody,
        @Context ContainerRequestContext reqCtx, @Context Request req) {

        // Locking is requested, so when the caller supplies a non-live nwNateId, that existing
        // container stays locked for the whole handler and is unlocked afterwards by
        // processContainerRequest. In that case it is the container the new nested one is created
        // under.
        return processContainerRequest(reqCtx, req, true, CREATE_CONTAINER_PATH,
                                       nwCtx -> {
                                           // The catch blocks below cover Exception, so failures
                                           // raised in this lambda are turned into replies here
                                           // and never reach the wrapper's own catch blocks.
                                           try {
                                               // These defaults hold for an empty body: a plain
                                               // root or nested container is created and none of
                                               // the optional settings below are applied.
                                               boolean isTemplateMode = false;
                                               Document requestDoc = null;
                                               // StringUtils.isEmpty treats both null and "" as
                                               // empty, so a POST with no body still creates a
                                               // container instead of failing in parseDocument.
                                               if (!StringUtils.isEmpty(requestBody)) {
                                                   requestDoc = parseDocument(requestBody);
                                                   // A missing isTemplate key reads as false. A
                                                   // non-boolean value makes getBoolean throw a
                                                   // ClassCastException, which is answered through the
                                                   // generic 404 branch.
                                                   isTemplateMode = requestDoc.getBoolean("isTemplate", false);
                                               }
                                               NateContainer container;
                                               // A context that already names a container makes the
                                               // new container a nested one under it. isTemplate is
                                               // then ignored, because only the root branch below
                                               // consults it.
                                               if (nwCtx.hasNateContainer()) {
                                                   container = NateUtilities.createNestedNateContainer(nwCtx);
                                               } else {
                                                   // Root case: {"isTemplate": true} selects
                                                   // template-mode creation, and any other body or an
                                                   // empty one selects the ordinary creation.
                                                   container = isTemplateMode
                                                       ? NateUtilities.createNateContainerTemplateMode(nwCtx)
                                                       : NateUtilities.createNateContainer(nwCtx);
                                               }
                                               // The optional settings are read from the same
                                               // parsed body and applied through the context only
                                               // after creation has run. With no body, none of
                                               // these three calls is made.
                                               if (!Objects.isNull(requestDoc)) {
                                                   NateUtilities.optionalStoreClientState(nwCtx, requestDoc);
                                                   NateUtilities.optionalSetContainerType(nwCtx, requestDoc);
                                                   // The flag is inverted before it is passed on:
                                                   // {"ignoreActionBlocksOnCommit": true} passes false
                                                   // to optionalSetRunActionBlocks, while an absent key
                                                   // or false passes true.
                                                   NateUtilities.optionalSetRunActionBlocks(nwCtx,
                                                                              !requestDoc.getBoolean(
                                                                                  "ignoreActionBlocksOnCommit",
                                                                                  false));
                                               }

                                               // Commit the context.
                                               nwCtx.commit();

                                               // Generate return context data and create response.
                                               return ProcessUtilities.returnData(201, nwCtx.buildReturnData(
                                                                                      container.getJsonDescription(),
                                                                                      null).toJson(), null, null);
                                           } catch (NwException ex) {
                                               // Every NwException is traced with the same text,
                                               // whatever its cause, matching the 404 status
                                               // returned just below.
                                               NwServerLogger.trace(() -> "POST - error 404", ex);
                                               // NwException replies use the same return envelope
                                               // as success data, with the exception passed in as
                                               // the error part. Clients therefore read error
                                               // details from the same JSON shape.
                                               return ProcessUtilities.returnData(404, nwCtx.buildReturnData(null,
                                                                                                             ex).toJson(),
                                                                                  null, null);
                                           } catch (Exception ex) {
                                               // Any other exception type, such as a parse or cast
                                               // failure, lands here rather than in the NwException
                                               // branch.
                                               NwServerLogger.trace(() -> "POST - error 404", ex);
                                               // The generic reply is built with the context's
                                               // locale and also uses status 404.
                                               return ProcessUtilities.genericExcept(nwCtx.getLocale(), ex, 404);
                                           }
                                       });
    }

    /**
     * <i>Get List of Nate Containers tied to current user</i>
     * <p>
     * Returns a JSON document containing a list of nate containers for the current user.
     * <p>
     * Endpoint:
     *
     * <pre>
     * {root}/v2/NateContainer?nwContainerStates=COMMITTED,DELETED,PENDING
     * &#064;Produces(MediaType.APPLICATION_JSON)
     * </pre>
     * <p>
     * Returns Json Structure (pageData object only exists if paging values are supplied)
     * <pre>
     * {
     *   "containers": [
     *      &lbrace;container 1 get by id request return&rbrace;,
     *      &lbrace;container 2 get by id request return&rbrace;,
     *      etc
     *      ],
     *  "pageData": {
     *      "offset": 5,
     *      "limit": 3,
     *      "total": 222
     *      }
     * }
     * </pre>
     * <p>
     *
     * @param reqCtx Container body context
     * @param req    Request parameters object
     * @return GET request response.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path (NATE_ENDPOINT_BASE_PATH)
    @Operation(tags = {
            "Nate Container Endpoints"},
               security = @SecurityRequirement(name = "bearerAuth"),
               servers = @Server(description = "API server",
                                 url = "https://api-dev.example"),
               summary = "Get Nate container list",
               description = "Get a list of Nate containers belonging to current user.",
               parameters = {
                             @Parameter(in = ParameterIn.QUERY,
                                        name = "nwContainerStates",
                                        example = "PENDING,DELETED,COMMITTED,ASYNC_COMMIT_ERRORS,CANCELED",
                                        description = "comma delineated list of container states that should "
                                                      + "be returned"),
                             @Parameter(hidden = true, in = ParameterIn.QUERY,
                                        name = "nwClientStateFilter"),
                             @Parameter(hidden = true, in = ParameterIn.QUERY,
                                        name = "nwClientStateKeys")},
               responses = {
                            @ApiResponse(responseCode = "200",
                                         description = "OK",
                                         content = @Content(mediaType = MediaType.APPLICATION_JSON,
                                                            schema = @Schema(implementation = NateDataContainerList.class))),
                            @ApiResponse(responseCode = "404",
                                         description = "Error",
                                         content = @Content(mediaType = MediaType.APPLICATION_JSON,
                                                            schema = @Schema(implementation = NateIdError.class)))})
    public Response getNateContainerList(@Context ContainerRequestContext reqCtx,
        @Context Request req) {

        // Listing also asks for a lock, which only applies when the request names a non-live
        // container. The fetch itself is driven by the context's user id, not by that container.
        return processContainerRequest(reqCtx, req, true, NATE_ENDPOINT_BASE_PATH,
            nwCtx -> {
            try {
                // Get state parameter.
                MultivaluedMap<String, String> queryParams = reqCtx.getUriInfo().getQueryParameters();
                // ParamsHelper is satisfied by the query map's get method, so every lookup below
                // reads the raw multi-valued query parameters by name.
                ParamsHelper helper = queryParams::get;
                // The documented form is a comma separated list, for example
                // nwContainerStates=committed,pending gives {COMMITTED, PENDING}. Names are
                // upper-cased before valueOf, and an unknown name throws IllegalArgumentException,
                // which is answered through the generic 404 branch.
                Set<NateContainerState> states = helper.splitAll("nwContainerStates")
                                                       .map(stateString -> NateContainerState.valueOf(
                                                           stateString.toUpperCase()))
                                                       .collect(Collectors.toSet());
                // An absent or empty parameter becomes null rather than an empty set, so the
                // service receives null when the caller asked for no particular states.
                states = states.isEmpty() ? null : states;

                // Holds the key/value pairs of client state to match. It stays empty when
                // nwClientStateFilter is absent or is an empty string.
                Map<String, String> csFilter = new HashMap<>();
                // The filter is a JSON document, for example {"stage":"draft"} yields stage=draft
                // in csFilter. getString casts each value, so a number or nested object throws
                // ClassCastException, and invalid JSON throws during parse; both reach the generic
                // branch.
                helper.getFirst("nwClientStateFilter").filter(StringUtils::isNotEmpty).map(Document::parse)
                      .ifPresent(
                          csFilterDoc -> csFilterDoc.forEach((k, v) -> csFilter.put(k, csFilterDoc.getString(k))));

                // Collect client state keys for the return process that follows.
                List<String> requestedKeys = helper.splitAll("nwClientStateKeys").map(String::trim)
                                                   .toList();

                // Determine request paging limits.
                int offset = 0;
                // Offset 0 and the default limit stay in force unless a paging document overrides
                // them.
                int limit = DEFAULT_CONTAINER_FETCH_LIMIT;
                // Controls only whether pageData and the Content-Range header are added to the
                // reply, not whether the fetch is limited.
                boolean pagingRequested = false;
                // nwPaging is a JSON document such as {"offset":5,"limit":3}. An empty {} is
                // dropped by the isNotEmpty filter, so it behaves exactly like sending no paging
                // request.
                Optional<Document> pagingDoc = helper.getFirst("nwPaging").map(Document::parse)
                                                     .filter(MapUtils::isNotEmpty);
                // Only a non-empty paging document enters this block; otherwise the defaults set
                // above are used unchanged.
                if (pagingDoc.isPresent()) {
                    Document doc = pagingDoc.get();
                    // Each key falls back to its current value when missing, so {"limit":3} gives
                    // offset 0 and limit 3. A non-integer value makes getInteger throw
                    // ClassCastException.
                    offset = doc.getInteger("offset", offset);
                    limit = doc.getInteger("limit", limit);
                    // Set for any non-empty paging document, even one with neither offset nor
                    // limit; {"x":1} still produces pageData with offset 0 and limit 15.
                    pagingRequested = true;
                }

                // Get live containers for the user based on supplied parameters.
                NateService service = NateService.getService();
                // The user id is taken from the context rather than from any query parameter.
                // states may be null and csFilter empty, as prepared above.
                NateService.NateContainerFetchResult fetchResult = service.fetchContainers(nwCtx,
                    nwCtx.getUserId(), states, csFilter, limit, offset);

                // The fetch result carries both the page of containers and the offset, limit and
                // total used to build the paging data below.
                Collection<NateContainer> containers = fetchResult.getContainers();
                // Sized to the fetched collection and filled in that collection's iteration order.
                List<Document> containerList = new ArrayList<>(containers.size());
                // Each description is built with requestedKeys, which is an empty list when
                // nwClientStateKeys is absent; what an empty list selects is decided by
                // getJsonDescription.
                containers.forEach(container -> containerList.add(container.getJsonDescription(requestedKeys)));

                // Create return object.
                Document result = new Document("containers", containerList);

                // The header name and value are handed to returnData together and stay null unless
                // paging was requested.
                String header = null;
                String headerValue = null;
                if(pagingRequested) {
                    // pageData takes offset, limit and total from the fetch result, not from the
                    // values parsed from the request.
                    Document pageResponse = new Document();
                    pageResponse.put("offset", fetchResult.getOffset());
                    pageResponse.put("limit", fetchResult.getLimit());
                    pageResponse.put("total", fetchResult.getTotalContainers());
                    result.put("pageData", pageResponse);

                    // The range header is set alongside pageData, so both appear or neither does.
                    header = "Content-Range";
                    // The range end is offset + limit - 1, for example offset 5, limit 3 and total
                    // 222 give "5-7/222". The end is computed from the limit, not from how many
                    // containers were returned.
                    headerValue = String.format("%d-%d/%d",
                                                fetchResult.getOffset(),
                                                (fetchResult.getOffset() + fetchResult.getLimit() - 1),
                                                fetchResult.getTotalContainers());
                }

                // Return.
                return ProcessUtilities.returnData(200, nwCtx.buildReturnData(result, null).toJson(),
                                                   header,
                                                   headerValue
                );
            } catch (NwException ex) {
                // The NwException's text is placed in the trace message, and the exception itself
                // is passed as well.
                NwServerLogger.trace(() -> "GET - error 404. NwException caught. Message: " + ex.toString(), ex);
                // The error reply uses the standard envelope with the exception as its error part.
                return ProcessUtilities.returnData(404, nwCtx.buildReturnData(null, ex).toJson(), null, null);
            } catch (Exception ex) {
                // Unlike the NwException branch, this logs at error level and passes only the
                // message text, not the exception object.
                NwServerLogger.error("GET - error 404. Unknown exception. Message: " + ex.toString());
                // The reply is localized with the context's locale and carries status 404.
                return ProcessUtilities.genericExcept(nwCtx.getLocale(), ex, 404);
            }
        });
    }

    /**
     * <i>Post Nate Validate Container</i>
     * <p>
     * Checks whether a given Nate container is still valid.
     * <p>
     * Endpoint:
     *
     * <pre>
     * {root}/v2/NateContainer/validateContainer?nwNateId=000000
     * &#064;Produces(MediaType.APPLICATION_JSON)
     * </pre>
     * <p>
     * Request Body
     * <pre>
     * {
     * }
     * </pre>
     *
     * @param requestBody request body
     * @param reqCtx      Container properties context
     * @param req         Request parameters object
     * @return POST request response.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path (VALIDATE_CONTAINER_PATH)
    @Operation(tags = {
            "Nate Container Endpoints"},
               security = @SecurityRequirement(name = "bearerAuth"),
               servers = @Server(description = "API server",
                                 url = "https://api-dev.example"),
               summary = "Validate Nate container",
               description = "Check if a given Nate container is still valid",
               parameters = @Parameter(in = ParameterIn.QUERY,
                                       name = "nwNateId",
                                       example = "f7fb227c-a4fa-11ea-85f2-02cd6ed9bd56",
                                       description = "Nate ID to validate"),
               requestBody = @RequestBody(
                       content = {
                                  @Content(mediaType = MediaType.APPLICATION_JSON,
                                           schema = @Schema(implementation = EmptyJsonBody.class))}),
               responses = {
                            @ApiResponse(responseCode = "200",
                                         description = "OK",
                                         content = @Content(mediaType = MediaType.APPLICATION_JSON,
                                                            schema = @Schema(implementation = NateIdEmptyData.class))),
                            @ApiResponse(responseCode = "404",
                                         description = "Error",
                                         content = @Content(mediaType = MediaType.APPLICATION_JSON,
                                                            schema = @Schema(implementation = NateIdError.class)))})
    public Response postNateContainerValidate(String requestBody,
        @Context ContainerRequestContext reqCtx, @Context Request req) {

        // Validation calls processRestRequest directly instead of processContainerRequest. No
        // container is locked and no path nateId is copied, so getContainer resolves the container
        // from the context as processRestRequest prepared it.
        return processRestRequest("NateContainers", reqCtx, req, VALIDATE_CONTAINER_PATH,
                                  nwCtx -> {
                                      // Only NwException is caught here; any other exception
                                      // leaves the lambda and is handled by processRestRequest.
                                      try {
                                          // A container in any state other than DELETED counts as
                                          // valid; PENDING or COMMITTED both get a 200 with an
                                          // empty data document.
                                          if (NateService.getService().getContainer(nwCtx).getState()
                                              == NateContainerState.DELETED) {
                                              // Throwing instead of returning sends the deleted
                                              // case through the same 404 error reply as lookup
                                              // failures.
                                              throw new NwSysNateContainerEndpointException(
                                                  NwSysNateContainerEndpointException.ErrorCode.NATE_CONTAINER_DELETED);
                                          }

                                          // Generate return context data and create response.
                                          return ProcessUtilities.returnData(200, nwCtx.buildReturnData(
                                                                                 new Document(), null).toJson(), null,
                                                                             null);
                                      } catch (NwException ex) {
                                          // The same trace text is used for every NwException on
                                          // this endpoint.
                                          NwServerLogger.trace(() -> "POST - error 404", ex);
                                          // The 404 reply carries the exception in the standard
                                          // return envelope.
                                          return ProcessUtilities.returnData(404, nwCtx.buildReturnData(null,
                                                                                                        ex).toJson(),
                                                                             null, null);
                                      }
                                  });
    }

    /**
     * <i>Get Nate Container Client State</i>
     * <p>
     * Get a Nate container's client state using the supplied Nate Id.
     * <p>
     * Endpoint:
     *
     * <pre>
     * {root}/v2/NateContainer/clientState?nwNateId=000000
     * &#064;Produces(MediaType.APPLICATION_JSON)
     * </pre>
     *
     * @param reqCtx Container properties context
     * @param req    Request parameters object
     * @return GET request response.
     */
    @Hidden
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path (CONTAINER_CLIENT_STATE_PATH)
    @Operation(tags = {
            "Nate Container Endpoints"})
    public Response getNateContainerClientState(@Context ContainerRequestContext reqCtx, @Context Request req) {

        // This GET is hidden from the generated OpenAPI document but is still routed. It locks the
        // named container while its client state is read.
        return processContainerRequest(reqCtx, req, true, CONTAINER_CLIENT_STATE_PATH,
                                       nwCtx -> {
                                           try {
                                               // Checked first, so a request without nwNateId fails
                                               // with a 404 that names the missing parameter
                                               // instead of a lookup error.
                                               if (!nwCtx.hasNateContainer()) {
                                                   throw new NwSysNateContainerEndpointException(
                                                       NwSysNateContainerEndpointException.ErrorCode.NATE_ID_SUPPLIED_FETCHING_CLIENT,
                                                       "nwNateId");
                                               }

                                               // The container is loaded through the context, which
                                               // holds the id from the request.
                                               NateContainer container = NateService.getService().getContainer(nwCtx);

                                               NateContainerState containerState = container.getState();
                                               // Deleted containers are reported as an error rather
                                               // than described, in the same way as
                                               // validateContainer.
                                               if (containerState == NateContainerState.DELETED) {
                                                   throw new NwSysNateContainerEndpointException(
                                                       NwSysNateContainerEndpointException.ErrorCode.NATE_CONTAINER_DELETED);
                                               }

                                               // The query map is read here because
                                               // nwClientStateKeys is this handler's only input
                                               // besides the Nate id.
                                               MultivaluedMap<String, String> queryParams = reqCtx.getUriInfo()
                                                                                                  .getQueryParameters();
                                               // The helper reads raw values by name from the query
                                               // map, as in the list handler.
                                               ParamsHelper helper = queryParams::get;

                                               // Collect client state keys for the return process that follows.
                                               List<String> requestedKeys = helper
                                                   .splitAll("nwClientStateKeys").map(String::trim)
                                                   .toList();

                                               // Each key from splitAll is trimmed before use, so
                                               // surrounding spaces in the parameter do not change
                                               // which client-state keys are included in the
                                               // description.
                                               Document response = container.getJsonDescription(requestedKeys);

                                               // No nwCtx.commit() call is made on this path, since
                                               // it only reads the container.
                                               return ProcessUtilities.returnData(200, nwCtx.buildReturnData(
                                                                                      response, null).toJson(),
                                                                                  null, null
                                               );
                                           } catch (NwException ex) {
                                               // Same trace text for every NwException on this
                                               // endpoint.
                                               NwServerLogger.trace(() -> "GET - error 404", ex);
                                               return ProcessUtilities.returnData(404, nwCtx.buildReturnData(null,
                                                                                                             ex).toJson(),
                                                                                  null, null);
                                           } catch (Exception ex) {
                                               // Non-NwException failures, such as a bad container
                                               // state read, are answered by the generic branch.
                                               NwServerLogger.trace(() -> "GET - error 404", ex);
                                               // The reply is localized with the context's locale
                                               // and uses status 404.
                                               return ProcessUtilities.genericExcept(nwCtx.getLocale(), ex, 404);
                                           }
                                       });
    }

    /**
     * <i>Get Nate Container by Id</i>
     * <p>
     * Get a Nate container using the Nate Id.
     * <p>
     * Endpoint:
     *
     * <pre>
     * {root}/v2/NateContainer/{nateId}
     * &#064;Produces(MediaType.APPLICATION_JSON)
     * </pre>
     * <p>
     * Returns Json Structure
     * <pre>
     * {
     * }
     * </pre>
     *
     * @param reqCtx Container body context
     * @param req    Request parameters object
     * @return GET request response.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path (CONTAINER_BY_ID_PATH)
    @Operation(tags = {
            "Nate Container Endpoints"},
               security = @SecurityRequirement(name = "bearerAuth"),
               servers = @Server(description = "API server",
                                 url = "https://api-dev.example"),
               summary = "Get Nate container by Id",
               description = "Get a Nate container using the Nate Id.",
               parameters = @Parameter(in = ParameterIn.PATH,
                                       name = "nateId",
                                       example = "f7fb227c-a4fa-11ea-85f2-02cd6ed9bd56",
                                       description = "The desired ID of the Nate container"),
               responses = {
                            @ApiResponse(responseCode = "200",
                                         description = "OK",
                                         content = @Content(mediaType = MediaType.APPLICATION_JSON,
                                                            schema = @Schema(implementation = NateContainerDescriptorBody.class))),
                            @ApiResponse(responseCode = "404",
                                         description = "Error",
                                         content = @Content(mediaType = MediaType.APPLICATION_JSON,
                                                            schema = @Schema(implementation = NateIdError.class)))})
    public Response getNateContainerById(@Context ContainerRequestContext reqCtx, @Context Request req) {
            // Before this lambda runs, processContainerRequest copies the {nateId} path segment
            // into the context and locks that container. That copy is how getContainer knows which
            // container to load.
            return processContainerRequest(reqCtx, req, true, CONTAINER_BY_ID_PATH,
                                           nwCtx -> {
                                               // Both catch blocks below turn failures into
                                               // replies, so exceptions from the lookup never reach
                                               // the wrapper's catch blocks.
                                               try {
                                                   // Fetch container.
                                                   NateContainer container
                                                       = NateService.getService().getContainer(nwCtx);

                                                   // A null result gets a bare 404 with no body, unlike
                                                   // the error branches below, which send the return
                                                   // envelope.
                                                   if(container != null) {
                                                       // Get container description.
                                                       Document response = container.getJsonDescription();

                                                       // Respond back to client.
                                                       return ProcessUtilities.returnData(200, nwCtx.buildReturnData(
                                                                                              response, null).toJson(),
                                                                                          null, null);
                                                   }  else {
                                                       // All three remaining arguments are null, so no
                                                       // data, header name or header value is supplied.
                                                       return ProcessUtilities.returnData(404, null, null, null);
                                                   }
                                               } catch (NwException ex) {
                                                   // Same trace text for every NwException on this
                                                   // endpoint.
                                                   NwServerLogger.trace(() -> "GET - error 404", ex);
                                                   // The error reply carries the exception in the
                                                   // standard envelope.
                                                   return ProcessUtilities.returnData(404, nwCtx.buildReturnData(null,
                                                                                                                 ex).toJson(),
                                                                                      null, null);
                                               } catch (Exception ex) {
                                                   // Any other exception is traced the same way before
                                                   // the generic reply.
                                                   NwServerLogger.trace(() -> "GET - error 404", ex);
                                                   // The generic reply is localized and uses status
                                                   // 404.
                                                   return ProcessUtilities.genericExcept(nwCtx.getLocale(), ex, 404);
                                               }
                                           });
    }

    /**
     * <i>Post Nate Commit Container</i>
     * <p>
     * Commit pending documents to live in the database for a certain Nate Id.
     * <p>
     * Endpoint:
     *
     * <pre>
     * {root}/v2/NateContainer/commit
     * &#064;Consumes(MediaType.APPLICATION_JSON)
     * &#064;Produces(MediaType.APPLICATION_JSON)
     * </pre>
     * <p>
     * Returns Json
     * <pre>
     * {
     * }
     * </pre>
     *
     * @param requestBody Content String
     * @param reqCtx      Container body context
     * @param req         Request parameters object
     * @return POST request response.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path (CONTAINER_COMMIT_PATH)
    @Operation(tags = {
            "Nate Container Endpoints"},
               security = @SecurityRequirement(name = "bearerAuth"),
               servers = @Server(description = "API server",
                                 url = "https://api-dev.example"),
               summary = "Commit Nate container",
               description = "Commit pending documents to live in the database for a certain Nate Id",
               parameters = @Parameter(in = ParameterIn.QUERY,
                                       name = "nwNateId",
                                       example = "f7fb227c-a4fa-11ea-85f2-02cd6ed9bd56",
                                       description = "Nate ID to commit"),
               requestBody = @RequestBody(
                       content = {
                                  @Content(schema = @Schema(implementation = EmptyJsonBody.class))}),
               responses = {
                            @ApiResponse(responseCode = "200",
                                         description = "OK",
                                         content = @Content(mediaType = MediaType.APPLICATION_JSON,
                                                            schema = @Schema(implementation = NateContainerDescriptorBodySansId.class))),
                            @ApiResponse(responseCode = "404",
                                         description = "Error",
                                         content = @Content(mediaType = MediaType.APPLICATION_JSON,
                                                            schema = @Schema(implementation = NateIdError.class)))})
    public Response postNateContainerCommit(String requestBody,
        @Context ContainerRequestContext reqCtx, @Context Request req) {

        // Commit locks the container named by nwNateId for the whole operation, including the
        // debug submission path.
        return processContainerRequest(reqCtx, req, true, CONTAINER_COMMIT_PATH,
                                       nwCtx -> {
                                           try {
                                               // Checked before the body is read, so a commit
                                               // without nwNateId fails with a 404 naming that
                                               // parameter.
                                               if (!nwCtx.hasNateContainer()) {
                                                   throw new NwSysNateContainerEndpointException(
                                                       NwSysNateContainerEndpointException.ErrorCode.NATE_ID_NOT_SUPPLIED_COMMITTING_CONTAINER,
                                                       "nwNateId");
                                               }

                                               // Check if this is a debugger request
                                               boolean debugMode = Boolean.FALSE;
                                               // An empty body leaves debugMode false and also
                                               // makes attemptAsync false below, giving a normal
                                               // commit without an async attempt.
                                               if (!StringUtils.isEmpty(requestBody)) {
                                                   Document requestDoc = parseDocument(requestBody);
                                                   // {"nwDebugMode": true} selects the debug path. A
                                                   // missing key or false keeps the normal commit, and
                                                   // a non-boolean value throws ClassCastException.
                                                   debugMode = requestDoc.getBoolean("nwDebugMode",
                                                                                     Boolean.FALSE);
                                               }

                                               // Filled by one of the two branches below and
                                               // returned in the reply's data part.
                                               Document result;
                                               // The debug branch hands the context to the debug
                                               // handler and replies with its session id only. This
                                               // branch does not fetch or commit the container.
                                               if (debugMode) {
                                                   // This is a debug save
                                                   String debugSession =
                                                       NateCommitDebugTargetHandler.submitDebugBatchRequest(nwCtx);

                                                   // The reply data is just {"DebugSession": id}.
                                                   result = new Document("DebugSession", debugSession);
                                               } else {
                                                   // Fetch the container.
                                                   NateContainer container = NateService.getService().getContainer(
                                                       nwCtx);

                                                   // The body is parsed a second time for the async
                                                   // decision. With an empty body async is never
                                                   // attempted; otherwise isCommitAsync decides from
                                                   // the parsed document.
                                                   boolean attemptAsync = !StringUtils.isEmpty(requestBody)
                                                                          && NateUtilities.isCommitAsync(
                                                           parseDocument(requestBody));
                                                   // Commit the container.
                                                   boolean asyncAttempted = NateUtilities.commitNateContainer(nwCtx,
                                                                                                              attemptAsync);

                                                   // Create return data.
                                                   result = container.getJsonDescription();
                                                   // The flag comes from commitNateContainer's return
                                                   // value, not from the request, so asyncSave appears
                                                   // only when that call reports an async attempt.
                                                   if (asyncAttempted) {
                                                       result.put("asyncSave", true);
                                                   }
                                                   // For a nested container, nwNateId in the reply is
                                                   // set to the parent's id, which points the client
                                                   // back at the parent after the child is committed.
                                                   if (container.isNestedContainer()) {
                                                       result.put("nwNateId",
                                                                  container.getNestedContainerParentId());
                                                   }
                                               }
                                               // Generate return context data and create response.
                                               nwCtx.commit();
                                               // nwCtx.commit() has run for both the debug and the
                                               // normal branch before this reply is built.
                                               return ProcessUtilities.returnData(200, nwCtx.buildReturnData(result,
                                                                                                             null)
                                                                                            .toJson(), null, null);
                                           } catch (NwException ex) {
                                               // The trace includes the NwException's text as well
                                               // as the exception object.
                                               NwServerLogger.trace(
                                                   () -> "POST - error 404. NwException caught. Message: "
                                                         + ex.toString(),
                                                   ex);
                                               // The error reply carries the exception in the
                                               // standard envelope.
                                               return ProcessUtilities.returnData(404, nwCtx.buildReturnData(null,
                                                                                                             ex).toJson(),
                                                                                  null, null);
                                           } catch (Exception ex) {
                                               // Unknown exceptions are logged at error level with
                                               // the throwable attached.
                                               NwServerLogger.error(() -> "POST - error 404. Unknown exception. "
                                                                          + "Message: " + ex.toString(), ex);
                                               // The generic reply is localized with the context's
                                               // locale and uses status 404.
                                               return ProcessUtilities.genericExcept(nwCtx.getLocale(), ex, 404);
                                           }
                                       });
    }

    /**
     * <i>Put Nate Container Client State</i>
     * <p>
     * Stores client state for a Nate container.
     * <p>
     * Endpoint:
     *
     * <pre>
     * {root}/v2/NateContainer/clientState?nwNateId=000000
     * &#064;Consumes(MediaType.APPLICATION_JSON)
     * &#064;Produces(MediaType.APPLICATION_JSON)
     * </pre>
     * <p>
     * Request Body
     * <pre>
     * &lbrace;
     *  "clientState": &lbrace;
     *                   "key-a": ...,
     *                   "key-b": ...
     *                 &rbrace;
     * &rbrace;
     * </pre>
     * <p>
     *
     * @param requestBody Container state object
     * @param reqCtx      Container context
     * @param req         Request parameters object
     * @return PUT request response.
     */
    @Hidden
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path (CONTAINER_CLIENT_STATE_PATH)
    @Operation(tags = {
            "Nate Container Endpoints"})
    public Response putNateContainerClientState(String requestBody, @Context ContainerRequestContext reqCtx,
        @Context Request req) {

        // A container supplied by nwNateId is locked before the handler runs. A container created
        // by optionalCreateNateContainer inside the handler did not exist when locking ran, so
        // this wrapper does not lock it.
        return processContainerRequest(reqCtx, req, true, CONTAINER_CLIENT_STATE_PATH,
                                       nwCtx -> {
                                           try {
                                               // Parsed without an emptiness check, unlike create
                                               // and commit. A malformed body raises a parsing
                                               // exception that is not an NwException and is
                                               // answered by the generic branch.
                                               Document requestDoc = Document.parse(requestBody);
                                               // Runs before the container check below, so when
                                               // this call creates a container from the body, a
                                               // request without nwNateId can still succeed.
                                               NateUtilities.optionalCreateNateContainer(nwCtx, requestDoc);

                                               // The container check comes only after the optional
                                               // creation, so it sees any container that call set
                                               // up.
                                               if (!nwCtx.hasNateContainer()) {
                                                   throw new NwSysNateContainerEndpointException(
                                                       NwSysNateContainerEndpointException.ErrorCode.NATE_ID_NOT_SUPPLIED_STORING_CLIENT,
                                                       "nwNateId");
                                               }

                                               // Fetch container.
                                               NateContainer container
                                                   = NateService.getService().getContainer(nwCtx);

                                               // Check if the container state supports sub doc updates.
                                               NateContainerState containerState = container.getState();
                                               // Client state can only be stored on containers that
                                               // are neither COMMITTED nor DELETED. The error
                                               // carries the state name, for example "COMMITTED".
                                               if (containerState == NateContainerState.COMMITTED
                                                   || containerState == NateContainerState.DELETED) {
                                                   throw new NwSysNateContainerEndpointException(
                                                       NwSysNateContainerEndpointException.ErrorCode.CANNOT_SAVE_CLIENT_STATE,
                                                       containerState.toString());
                                               }

                                               // Store off any client state keys in a parallel storage
                                               Document clientStateDoc = requestDoc.get("clientState", Document.class);
                                               // The key must hold a JSON object. A missing key
                                               // gives this error, while a non-object value makes
                                               // get throw ClassCastException, which is answered by
                                               // the generic branch.
                                               if (clientStateDoc == null) {
                                                   throw new NwSysNateContainerEndpointException(
                                                       NwSysNateContainerEndpointException.ErrorCode.MISSING_CLIENT_STATE_KEY,
                                                       "clientState");
                                               }

                                               // Store off client state documents to be processed at commit time.
                                               NateUtilities.storeClientState(container, clientStateDoc);

                                               // Process context. Must occur since we may have updated client keys.
                                               nwCtx.commit();

                                               // Provide successful return.
                                               return ProcessUtilities.returnData(200, nwCtx.buildReturnData(null,
                                                                                                             null)
                                                                                            .toJson(), null, null);
                                           } catch (NwException ex) {
                                               // Same trace text for every NwException on this
                                               // endpoint.
                                               NwServerLogger.trace(() -> "PUT - error 404", ex);
                                               // The error reply carries the exception in the
                                               // standard envelope.
                                               return ProcessUtilities.returnData(404, nwCtx.buildReturnData(null,
                                                                                                             ex).toJson(),
                                                                                  null, null);
                                           } catch (Exception ex) {
                                               // Parse and cast failures from the steps above end
                                               // up here.
                                               NwServerLogger.trace(() -> "PUT - error 404", ex);
                                               // The generic reply is localized and uses status
                                               // 404.
                                               return ProcessUtilities.genericExcept(nwCtx.getLocale(), ex, 404);
                                           }
                                       });
    }

    /**
     * <i>Delete Container</i>
     * <p>
     * The delete container end point is to be called when the client has no intent on using the current container
     * anymore. This request is a queue request for the delete to be done NOT a delete to be done right away.
     * <p>
     * Endpoint:
     *
     * <pre>
     * {root}/v2/NateContainer/delete
     * &#064;Produces(MediaType.APPLICATION_JSON)
     * </pre>
     *
     * @param reqCtx Container properties context
     * @param req    Request parameters object
     * @return 204 response, or 200 carrying the parent Nate Id when the deleted container was nested.
     */
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path (DELETE_CONTAINER_PATH)
    @Operation(tags = {
            "Nate Container Endpoints"},
               security = @SecurityRequirement(name = "bearerAuth"),
               servers = @Server(description = "API server",
                                 url = "https://api-dev.example"),
               summary = "Delete Nate container",
               description = "Delete Nate Container from existence. It is not an actual delete but a queue request "
                             + "for the delete to be done",
               parameters = @Parameter(in = ParameterIn.QUERY,
                                       name = "nwNateId",
                                       example = "f7fb227c-a4fa-11ea-85f2-02cd6ed9bd56",
                                       description = "Nate ID to commit"),
               responses = {
                            @ApiResponse(responseCode = "204",
                                         description = "OK"),
                            @ApiResponse(responseCode = "200",
                                         description = "OK, nested container: Data holds the parent's nwNateId"),
                            @ApiResponse(responseCode = "404",
                                         description = "Error",
                                         content = @Content(mediaType = MediaType.APPLICATION_JSON,
                                                            schema = @Schema(implementation = NateIdError.class)))})
    public Response deleteNateContainer(@Context ContainerRequestContext reqCtx, @Context Request req) {

        // Deletion passes false, so the container is not locked before it is marked for deletion
        // and the wrapper performs no unlock afterwards.
        return processContainerRequest(reqCtx, req, false, DELETE_CONTAINER_PATH,
                                       nwCtx -> {
                                           try {
                                               // Confirm a Nate container was supplied.
                                               if (!nwCtx.hasNateContainer()) {
                                                   // Without a Nate id there is no container to delete,
                                                   // so this is reported as a 404 naming nwNateId.
                                                   throw new NwSysNateContainerEndpointException(
                                                       NwSysNateContainerEndpointException.ErrorCode.NATE_ID_NOT_SUPPLIED_STORING_CLIENT,
                                                       "nwNateId");
                                               }

                                               // The service performs the deletion marking; this
                                               // handler only orders the steps and builds the
                                               // reply.
                                               NateService service = NateService.getService();

                                               // Store off the container's Id for trace purposes.
                                               String nateId = nwCtx.getNateId();

                                               // Mark the container for deletion.
                                               String parentNateId = service.deleteContainer(nwCtx, nateId);

                                               // The context is committed after deleteContainer and
                                               // before the reply, the same order the other writing
                                               // handlers use.
                                               nwCtx.commit();

                                               // nateId was read into a local before the delete
                                               // call, and because it is effectively final the
                                               // logging lambda can use it.
                                               NwServerLogger.trace(() -> "DELETE: NATE container deleted, "
                                                                          + "nwNateId=" + nateId);

                                               // Per this method's documented responses,
                                               // deleteContainer returns the parent id for a nested
                                               // container. Null or empty gives a 204, otherwise
                                               // the reply is 200 with {"nwNateId": parent}.
                                               if (StringUtils.isEmpty(parentNateId)) {
                                                   // Cleanup context and respond with success.
                                                   return ProcessUtilities.returnData(204,
                                                                                      nwCtx.buildReturnData(null, null)
                                                                                           .toJson(), null, null);
                                               }
                                               // Returning the parent NateId so the client can continue on
                                               // with the container
                                               return ProcessUtilities.returnData(200,
                                                                                  nwCtx.buildReturnData(
                                                                                      new Document(
                                                                                          "nwNateId",
                                                                                          parentNateId), null)
                                                                                       .toJson(), null, null);
                                           } catch (NwException ex) {
                                               NwServerLogger.trace(() -> "DELETE - error 404", ex);
                                               return ProcessUtilities.returnData(404, nwCtx.buildReturnData(null,
                                                                                                             ex).toJson(),
                                                                                  null, null);
                                           } catch (Exception ex) {
                                               NwServerLogger.trace(() -> "DELETE - error 404", ex);
                                               return ProcessUtilities.genericExcept(nwCtx.getLocale(), ex, 404);
                                           }
                                       });
    }

    /**
     * <i>Get Nested Containers Hierarchy</i>
     * <p>
     * Get all nested containers for a given parent nwId assuming the parent nwId has their nwId mapped to an existing
     * container.
     * <p>
     * Endpoint:
     *
     * <pre>
     * {root}/v2/NateContainer/fullNestedList/{nwId}
     * &#064;Produces(MediaType.APPLICATION_JSON)
     * </pre>
     * <p>
     * Returns Json Structure when working
     * <pre>
     * {
     *   "containers": [
     *      &lbrace;"nwId": ..., "clientState": ...&rbrace;,
     *      &lbrace;"nwId": ..., "clientState": ...&rbrace;,
     *      etc
     *      ]
     * }
     * </pre>
     * <p>
     *
     * @param reqCtx Container body context
     * @param req    Request parameters object
     * @return GET request response.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path (NESTED_CONTAINER_BY_ID_PATH)
    @Operation(tags = {
            "Nate Container Endpoints"},
               security = @SecurityRequirement(name = "bearerAuth"),
               servers = @Server(description = "API server",
                                 url = "https://api-dev.example"),
               summary = "Get list of nested containers for the given Nate Id.",
               description = "Get a root NATE container's nested containers.",
               parameters = @Parameter(in = ParameterIn.PATH,
                                       name = "nwId",
                                       example = "f7fb227c-a4fa-11ea-85f2-02cd6ed9bd56",
                                       description = "The nwId of the container who's nested containers "
                                                     + "are being asked for"),
               responses = {
                            @ApiResponse(responseCode = "200",
                                         description = "OK",
                                         content = @Content(mediaType = MediaType.APPLICATION_JSON,
                                                            schema = @Schema(implementation = NateDataContainerList.class))),
                            @ApiResponse(responseCode = "404",
                                         description = "Error",
                                         content = @Content(mediaType = MediaType.APPLICATION_JSON,
                                                            schema = @Schema(implementation = NateIdError.class)))})
    public Response getNestedContainerHierarchy(@Context ContainerRequestContext reqCtx, @Context Request req) {
        // Get the nwId.
        String nwId = reqCtx.getUriInfo().getPathParameters().getFirst("nwId");

        // The path parameter is named nwId, not nateId, so processContainerRequest does not copy
        // it into the context. Locking is off, and the id goes straight to
        // getNestedContainerHierarchy.
        return processContainerRequest(reqCtx, req, false, NESTED_CONTAINER_BY_ID_PATH,
                                       nwCtx -> {
                                           // All failures inside are answered here, so the
                                           // wrapper's catch blocks only see errors from its own
                                           // steps.
                                           try {
                                               // Not a paginated call, return all containers that the given parent Id owns
                                               Map<String, Document> containers = NateUtilities.getNestedContainerHierarchy(
                                                   nwCtx,
                                                   nwId
                                               );

                                               // Filled with one small document per nested
                                               // container and returned under "containers".
                                               List<Document> nestedContainerList = new ArrayList<>();
                                               // Each map key becomes nwId, and the value's
                                               // NateContainerData subdocument supplies
                                               // clientState; the list order follows the returned
                                               // map's iteration order.
                                               for (Map.Entry<String, Document> container : containers.entrySet()) {
                                                   // For example, key c1 with NateContainerData
                                                   // {clientState: {x: 1}} yields {nwId: c1,
                                                   // clientState: {x: 1}}.
                                                   Document contDoc = new Document("nwId", container.getKey())
                                                       .append("clientState",
                                                               container.getValue().get("NateContainerData", Document.class)
                                                                        .get("clientState"));
                                                   // No paging is applied, so every entry of the map
                                                   // ends up in the reply.
                                                   nestedContainerList.add(contDoc);
                                               }

                                               // Create return object.
                                               return ProcessUtilities.returnData(200, nwCtx.buildReturnData(
                                                                                      new Document()
                                                                                          .append("containers",
                                                                                                  nestedContainerList),
                                                                                      null).toJson(), null, null);
                                           } catch (NwException ex) {
                                               // The NwException's text is included in the trace
                                               // message.
                                               NwServerLogger.trace(
                                                   () -> "GET - error 404. NwException caught. Message: " + ex, ex);
                                               // The error reply carries the exception in the
                                               // standard envelope.
                                               return ProcessUtilities.returnData(404, nwCtx.buildReturnData(null,
                                                                                                             ex).toJson(),
                                                                                  null, null);
                                           } catch (Exception ex) {
                                               // Other exceptions are logged at error level with
                                               // the message only.
                                               NwServerLogger
                                                   .error(() -> "GET - error 404. Unknown exception. Message: " + ex);
                                               // The generic reply is localized and uses status
                                               // 404.
                                               return ProcessUtilities.genericExcept(nwCtx.getLocale(), ex, 404);
                                           }
                                       });
    }

    /**
     * Runs the supplied body of code within a REST request, first locking the request's Nate container when asked
     * to and unlocking it afterwards.
     *
     * @param reqCtx         Request context.
     * @param req            Request parameters object
     * @param lockContainer  whether to lock the existing container
     * @param path           The endpoint path.
     * @param handlerBody      the body of code we want executed
     * @return The response for the work effort.
     */
    private Response processContainerRequest(ContainerRequestContext reqCtx, Request req,
                                             boolean lockContainer,
                                             String path,
                                             Function<NwContext, Response> handlerBody) {
        // All container endpoints share the resource name NateContainers passed to
        // processRestRequest, which supplies the NwContext that the steps below work on.
        return processRestRequest("NateContainers", reqCtx, req, path, nwCtx -> {
            // Stays null unless a lock is taken here, so the finally block unlocks only what this
            // method locked.
            NateContainer container = null;
            try {
                // Only routes that declare {nateId} have this parameter. When it is present, it
                // overrides any Nate id the context already holds.
                String pathNateId = reqCtx.getUriInfo().getPathParameters().getFirst("nateId");
                if (pathNateId != null) {
                    nwCtx.setNateId(pathNateId);
                }
                // The id is read back from the context, so it reflects either the path value just
                // set or what the context held before.
                String nateId = nwCtx.getNateId();
                // With an empty or missing id there is nothing to lock, and the handler runs with
                // container still null.
                if (!StringUtils.isEmpty(nateId)) {
                    // The live Nate id is never locked, and handlers that pass lockContainer false
                    // skip locking entirely.
                    if (!nateId.equals(NateRecordType.LIVE_NATE_ID) && lockContainer) {
                        // If locking throws, container stays null, the handler does not run and
                        // the outer catch returns a 404.
                        container = NateService.getService().getAndLockContainer(nwCtx);
                    }
                }
                // The inner try/finally ties unlocking to the handler call alone, whether the
                // handler returns or throws.
                try {
                    // The handler's Response is returned as-is unless the unlock below throws.
                    return handlerBody.apply(nwCtx);
                } finally {
                    // Code that has already released the lock can set CONTAINER_UNLOCKED_KEY to
                    // true in the context to skip this unlock. The property defaults to false.
                    if (container != null
                        && !nwCtx.getProperty(Boolean.class, EndpointConstants.CONTAINER_UNLOCKED_KEY, false)) {
                        // An exception from dbUnlock escapes the finally block and replaces the
                        // handler's reply with a 404 from the catch blocks below.
                        container.dbUnlock(nwCtx);
                    }
                }
            } catch (NwException ex) {
                // Reached mainly by locking or unlocking failures, since the endpoint lambdas
                // answer their own errors.
                NwServerLogger.trace(() -> "Error 404. NwException caught. Message: " + ex.toString(), ex);
                // The reply uses the same error envelope as the endpoint handlers.
                return ProcessUtilities.returnData(404, nwCtx.buildReturnData(null, ex).toJson(), null, null);
            } catch (Exception ex) {
                // Unknown exceptions are logged at error level with the throwable attached.
                NwServerLogger.error(() -> "Error 404. Unknown exception. Message: " + ex.toString(), ex);
                // The generic reply is localized with the context's locale and uses status 404.
                return ProcessUtilities.genericExcept(nwCtx.getLocale(), ex, 404);
            }
        });
    }

}
