/*
 * Serves four hidden Studio REST operations. Three GET operations list or describe metadata types
 * and report pending work, and one POST searches the metadata index. Each hands processRestRequest
 * a table name, the request contexts, its path and a lambda that receives the NwContext. The
 * lambda builds a JSON body and returns it through ProcessUtilities.returnData. Failures become
 * HTTP 500 responses, using nwCtx.buildReturnData for NwException and genericExcept for anything
 * else.
 */
package net.sysaza.server.endpoints;

import io.swagger.v3.oas.annotations.Hidden;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.sysaza.index.api.Declaration;
import net.sysaza.index.api.MetadataIndexService;
import net.sysaza.index.api.access.IndexFetchSpec;
import net.sysaza.metadata.catalog.MetadataTypeCatalog;
import net.sysaza.metadata.catalog.MetadataTypeInfo;
import net.sysaza.metadata.studio.PendingMetadataHandler;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.server.ProcessUtilities;
import net.sysaza.server.models.requests.IndexRequestBody;
import net.sysaza.server.request.Request;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Defines the NextBot Studio REST endpoint(s)
 *
 */
@Path("")
public class NextbotStudioEndpoints extends NwRestEndpointBase implements NwApiRestEndpoint {
    
    /**
     * The table name passed to processRestRequest for the two catalog operations. The pending-work
     * and index-search operations pass "NateContainers" instead.
     */
    private static final String METADATA_TYPE_CATALOG_TABLE = "MetadataTypeCatalog";

    public static final String DISCOVER_TYPES_PATH = "/v1/studio/discoverTypes";
    public static final String DESCRIBE_TYPE_PATH = "/v1/studio/describeType";
    public static final String PENDING_WORK_PATH = "/v1/studio/pending";
    public static final String INDEX_SEARCH = "/v1/studio/indexSearch";
    /**
     * The index search response is shaped as {"Data":{"records":[...],"pageData":{...}}}.
     */
    public static final String DATA = "Data";
    public static final String RECORDS = "records";

    /** Studio API */
    @Hidden
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path(DISCOVER_TYPES_PATH)
    public Response discoverMetadataTypes(@Context final ContainerRequestContext reqCtx, @Context final Request req) {
        // Every catalog type is converted and returned under "metadataTypes".
        return processRestRequest(METADATA_TYPE_CATALOG_TABLE, reqCtx, req, DISCOVER_TYPES_PATH, (nwCtx) ->  {
            try {
                final MetadataTypeCatalog catalog = MetadataTypeCatalog.getCatalog();
                final List<Document> docTypes = catalog.getAllMetadataTypes(nwCtx).stream()
                    .map(NextbotStudioEndpoints::metadataTypeInfoToDocument)
                    .collect(Collectors.toList());
                final Document result = new Document("metadataTypes", docTypes);
                return ProcessUtilities.returnData(Response.Status.OK.getStatusCode(), result.toJson(), null, null);

            } catch (NwException ex) {
                // The NwException catch must stay before the general Exception catch, or Java
                // rejects it as unreachable.
                NwServerLogger.trace(() -> "GET - error 500", ex);
                return ProcessUtilities.returnData(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), nwCtx.buildReturnData(null, ex).toJson(), null, null);
            } catch (Exception ex) {
                NwServerLogger.trace(() -> "GET - error 500", ex);
                return ProcessUtilities.genericExcept(nwCtx.getLocale(), ex, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
            }

        });
    }

    /** Studio API */
    @Hidden
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path(DESCRIBE_TYPE_PATH)
    public Response describeMetadataTypes(@Context final ContainerRequestContext reqCtx, @Context final Request req) {
        return processRestRequest(METADATA_TYPE_CATALOG_TABLE, reqCtx, req, DESCRIBE_TYPE_PATH, (nwCtx) ->  {
            try {
                // A request without "typeName" passes null to the catalog lookup.
                final String typeName = reqCtx.getUriInfo().getQueryParameters().getFirst("typeName");
                final MetadataTypeCatalog catalog = MetadataTypeCatalog.getCatalog();
                final MetadataTypeInfo type = catalog.getMetadataType(nwCtx, typeName);
                if (type != null) {
                    return ProcessUtilities.returnData(Response.Status.OK.getStatusCode(), metadataTypeInfoToDocument(type).toJson(), null, null);
                } else {
                    // A type that is not found yields 404, with a plain formatted message as the
                    // body rather than a JSON document.
                    return ProcessUtilities.returnData(Response.Status.NOT_FOUND.getStatusCode(),  String.format("Metadata type %s not found", typeName), null, null);
                }
            } catch (NwException ex) {
                NwServerLogger.trace(() -> "GET - error 500", ex);
                return ProcessUtilities.returnData(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), nwCtx.buildReturnData(null, ex).toJson(), null, null);
            } catch (Exception ex) {
                NwServerLogger.trace(() -> "GET - error 500", ex);
                return ProcessUtilities.genericExcept(nwCtx.getLocale(), ex, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
            }

        });
    }

    /** Studio API */
    @Hidden
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path(PENDING_WORK_PATH)
    public Response pendingMetadataWork(@Context final ContainerRequestContext reqCtx, @Context final Request req) {
        return processRestRequest("NateContainers", reqCtx, req, PENDING_WORK_PATH, (nwCtx) ->  {
            try {
                final MultivaluedMap<String,String> queryParams = reqCtx.getUriInfo().getQueryParameters();
                // "SaveType" may repeat. For example, ?SaveType=a&SaveType=b gives {a,b}, and an
                // absent parameter falls back to {"saveforlater","autosave"}.
                final Set<String> saveTypes = queryParams.get("SaveType") == null ? 
                    Set.of("saveforlater", "autosave") : 
                    new HashSet<>(queryParams.get("SaveType"));

                final Document pendingMetadata = PendingMetadataHandler.getPendingRecords(nwCtx, saveTypes);
                final Document result = new Document("pendingMetadata", pendingMetadata);
                return ProcessUtilities.returnData(Response.Status.OK.getStatusCode(), result.toJson(), null, null);

            } catch (NwException ex) {
                NwServerLogger.trace(() -> "GET - error 500", ex);
                return ProcessUtilities.returnData(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), nwCtx.buildReturnData(null, ex).toJson(), null, null);
            } catch (Exception ex) {
                NwServerLogger.trace(() -> "GET - error 500", ex);
                return ProcessUtilities.genericExcept(nwCtx.getLocale(), ex, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
            }

        });
    }

    /**
     * Parses the body into an IndexRequestBody, copies its filter, sort, paging, fields and
     * group-by into an IndexFetchSpec, and collects matches through a callback. Every error,
     * including a malformed body, goes to the single generic 500 branch.
     */
    @Hidden
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path(INDEX_SEARCH)
    public Response indexSearch(final String requestBody, @Context final ContainerRequestContext reqCtx, @Context final Request req) {
        return processRestRequest("NateContainers", reqCtx, req, INDEX_SEARCH, (nwCtx) ->  {
            try {
                final IndexRequestBody body = NwDataUtils.documentToObjectUnchecked(IndexRequestBody.class, Document.parse(requestBody));
                final IndexFetchSpec fetchSpec = new IndexFetchSpec.Builder()
                        .setArtifactFilterCriteria(body.getNwFilter())
                        .setArtifactSortOrder(body.getSortOrder())
                        .setArtifactPagingData(body.getNwPaging())
                        .setArtifactFields(body.getFields())
                        .setArtifactGroupBy(body.getGroupBy())
                        .build();
                final List<Declaration> foundArtifacts = new ArrayList<>();
                // Matches are pushed into the list one at a time through the consumer. The list
                // size later serves as the page limit.
                MetadataIndexService.getService().queryArtifacts(nwCtx, fetchSpec, foundArtifacts::add);
                // Each declaration is converted to a document and wrapped as {"appData": ...}.
                final Document data = new Document(RECORDS, foundArtifacts.stream().map(doc -> new Document("appData", NwDataUtils.objectToDocumentUnchecked(doc))).collect(Collectors.toList()));
                data.put("pageData", indexReturnPageData(body.getNwPaging(), foundArtifacts.size()));
                return ProcessUtilities.returnData(Response.Status.OK.getStatusCode(), new Document(DATA, data).toJson(), null, null);

            } catch (Exception ex) {
                NwServerLogger.trace(() -> "POST - error 500", ex);
                return ProcessUtilities.genericExcept(nwCtx.getLocale(), ex, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
            }

        });
    }

    /**
     * Echoes the requested offset, which is 0 when paging or its offset is absent, and reports the
     * number of results returned as the limit. Example: paging {"offset":20,"limit":50} with 7
     * results gives {"offset":20,"limit":7}.
     */
    private static Document indexReturnPageData(final Document originalPageDoc, final int resultSize) {
        final int offset = originalPageDoc == null ? 0 : originalPageDoc.getInteger("offset", 0);
        final Document pageDoc = new Document("offset", offset);
        pageDoc.put("limit", resultSize);
        return pageDoc;
    }

    /**
     * Copies fixed fields into a flat document in a fixed key order. The create and edit forms are
     * exposed as "createFormType" and "editFormType".
     */
    private static Document metadataTypeInfoToDocument(final MetadataTypeInfo info) {
        final Document result = new Document();
        result.put("typeName", info.getTypeName());
        result.put("singularName", info.getSingularName());
        result.put("pluralName", info.getPluralName());
        result.put("icon", info.getIcon());
        result.put("createApp", info.getCreateApp());
        result.put("createFormType", info.getCreateForm());
        result.put("editApp", info.getEditApp());
        result.put("editFormType", info.getEditForm());
        result.put("tableName", info.getTableName());
        result.put("uniqueKey", info.getUniqueKey());
        result.put("studioSupported", info.isStudioSupported());
        return result;
    }
}
