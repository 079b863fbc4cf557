/*
 * Serves attachment requests under a zone path: PATCH changes an existing attachment's cross
 * reference, PUT uploads a new file, GET returns descriptors or streams a file's content, and
 * DELETE removes attachments. Each handler runs as a lambda inside processRestRequest, which
 * supplies the NwContext. The handler parses the request, calls securityCheck against the owning
 * schema with READ or MODIFY, then calls AttachmentService. The three writing handlers then commit
 * the context and return EMPTY_ENTITY_RESPONSE. Failures become responses through
 * ProcessUtilities.genericExcept, in most cases with NOT_FOUND status.
 */
package net.sysaza.server.endpoints;

import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Content;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.attachment.AttachmentCrossReference;
import net.sysaza.dataaccess.attachment.AttachmentService;
import net.sysaza.dataaccess.attachment.LegacyAttachmentDescriptor;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.server.ProcessUtilities;
import net.sysaza.server.models.MultiPartFormDataRequest;
import net.sysaza.server.request.Request;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.NwMimeTypeUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.glassfish.jersey.media.multipart.ContentDisposition;

@Path("")
public class AttachmentEndpoints extends NwRestEndpointBase implements NwApiRestEndpoint {
    /**
     * PATCH and PUT share this template; JAX-RS picks the handler by HTTP method, so changing one
     * constant alone splits the two routes.
     */
    public static final String UPDATE_ATTACHMENT = "/{zone}/API/Nextbot/Attachments";
    public static final String PUT_ATTACHMENT = "/{zone}/API/Nextbot/Attachments";
    /**
     * GET and DELETE share this template; {id} binds to the idparam argument of both, which
     * defaults to "" when absent.
     */
    public static final String GET_ATTACHMENT = "/{zone}/API/Nextbot/Attachments/{id}";
    public static final String DELETE_ATTACHMENT = "/{zone}/API/Nextbot/Attachments/{id}";
    /**
     * Key of the empty-valued JSON that successful writes return.
     */
    private static final String NW_LAST_MODIFIED_DATE_FIELD = "nwLastModifiedDate";
    private static final String VERSION_FIELD = "version";
    /**
     * Passed through securityCheck as its readModify argument; GET uses READ, and PATCH, PUT and
     * DELETE use MODIFY.
     */
    static final int READ = 3;
    static final int MODIFY = 4;
    /**
     * Bound to an authorizationHeader argument on every endpoint, though the handler bodies never
     * read that argument.
     */
    private static final String AUTHORIZATION_HEADER_PARAM = "Authorization";
    /**
     * First argument to processRestRequest for all four endpoints.
     */
    private static final String ATTACHMENTS_NWCTX_OBJ = "Attachments";
    /**
     * Name of the optional query parameter on GET and DELETE, and also the document key that PUT
     * fills with the uploaded file's name.
     */
    private static final String FILENAME_PARAM_NAME = "FileName";
    private static final String SCHEMA_PARAM_NAME = "Schema";
    private static final String ZONE_PARAM_NAME = "zone";
    private static final String ID_PARAM_NAME = "id";
    /**
     * Built once at class load as {"nwLastModifiedDate": "", "version": ""} and sent as the body
     * of each successful PATCH, PUT and DELETE.
     */
    static final String EMPTY_ENTITY_RESPONSE =  new Document().append(NW_LAST_MODIFIED_DATE_FIELD, "").append(VERSION_FIELD, "").toJson();

    /**
     * Determine permission to read or modify attachments of a schema
     * @param nwCtx Context of the current request
     * @param schema Name of the schema
     * @param readModify READ or MODIFY constant for security purposes
     * @return true if the action is authorized
     * @throws NwException If the schema cannot be processed
     */
    static boolean securityCheck(NwContext nwCtx, String schema, int readModify) throws NwException {
        // The processor built for the schema supplies the security group that the authorization
        // decision needs, so a schema it cannot process fails here before any role check.
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, schema);
        // The context's permission role makes the decision from the schema, its security group and
        // the requested action; false makes callers return notAuthorized.
        return nwCtx.getPermRole().authorizeAttachmentAction(nwCtx, schema, bdm.getSecurityGroup(), readModify);
    }

    @PATCH
    @Produces({MediaType.APPLICATION_JSON})	   //The type of content being sent out of the webservice.
    @Consumes(MediaType.MULTIPART_FORM_DATA)   //The type of content being received by the webservice.
    @Path(UPDATE_ATTACHMENT)
    @io.swagger.v3.oas.annotations.Operation(
            tags = "Attachments Endpoints",
            summary = "Updates an attachment",
            description = "Updates an existing attachment",
            servers = @io.swagger.v3.oas.annotations.servers.Server(
                    description = "API server",
                    url = "https://api-dev.example"
            ),
            security = @io.swagger.v3.oas.annotations.security.SecurityRequirement(name = "bearerAuth"),
            parameters = {
                    @io.swagger.v3.oas.annotations.Parameter(
                            in = ParameterIn.PATH,
                            name = "zone",
                            required = true,
                            description = "Zone for the attachment"
                    )
            },
            requestBody = @io.swagger.v3.oas.annotations.parameters.RequestBody(
                    required = true,
                    content = @io.swagger.v3.oas.annotations.media.Content(
                            mediaType = MediaType.APPLICATION_JSON,
                            schema = @io.swagger.v3.oas.annotations.media.Schema(
                                    implementation = MultiPartFormDataRequest.class
                            )
                    )
            )
    )
    public Response updateAttachment(@HeaderParam(AUTHORIZATION_HEADER_PARAM) String authorizationHeader,
                                           @Context ContainerRequestContext reqCtx,
                                           @Context Request req,
                                           @BeanParam MultiPartFormDataRequest request)
    {
        // The lambda's Response becomes the endpoint's response; nwCtx is the per-request context
        // that processRestRequest creates.
        return processRestRequest(ATTACHMENTS_NWCTX_OBJ, reqCtx, req, UPDATE_ATTACHMENT, (nwCtx) -> {

            NwServerLogger.trace(() -> "--- Attachments POST - Start");
            // Captured once so each error path localizes its message the same way.
            Locale ctxLocale = nwCtx.getLocale();

            // Read multi-part form data.
            AttachmentCrossReference attReq;
            // Any exception while converting the form data, not only NwException, is wrapped as
            // INVALID_DOC_PARSE, so a malformed body returns before any security check or service
            // call.
            try {
                // Transform the received data from the multi-part form data into a cross reference.
                attReq = request.getDataAsObject(AttachmentCrossReference.class);
            }
            catch (Exception ex) {
                // The wrapped exception keeps the original cause and returns NOT_FOUND.
                return ProcessUtilities.genericExcept(ctxLocale , new NwEndpointException(ex, true, NwEndpointException.ErrorCode.INVALID_DOC_PARSE), Response.Status.NOT_FOUND);
            }

            // Update the attachment
            try {

                // Authorization uses the owning table named inside the submitted cross reference,
                // not any path or query value.
                if (!securityCheck(nwCtx, attReq.getOwningTable(), MODIFY)) {
                    return notAuthorized(ctxLocale);
                }
                // If the update throws, control goes to the catch below and commit is skipped.
                AttachmentService.getService().updateAttachment(nwCtx, attReq);
                // Commit runs only after the service call succeeds, so nothing is committed for a
                // request that was refused or that failed.
                nwCtx.commit();
                return Response.status(Response.Status.OK).entity(EMPTY_ENTITY_RESPONSE).build();

            } catch (NwException ex) {
                // Only NwException is caught here; other runtime exceptions leave the lambda and
                // reach processRestRequest.
                return ProcessUtilities.genericExcept(ctxLocale, ex, Response.Status.NOT_FOUND);
            }
        });
    }

    /**
     * Upload endpoint; the multipart body carries both the metadata fields and the file stream.
     */
    @PUT
    @Produces({MediaType.APPLICATION_JSON})	   //The type of content being sent out of the webservice.
    @Consumes(MediaType.MULTIPART_FORM_DATA)   //The type of content being received by the webservice.
    @Path(PUT_ATTACHMENT)
    @io.swagger.v3.oas.annotations.Operation(
            tags = "Attachments Endpoints",
            summary = "Uploads an attachment",
            description = "Uploads a new attachment",
            servers = @io.swagger.v3.oas.annotations.servers.Server(
                    description = "API server",
                    url = "https://api-dev.example"
            ),
            security = @io.swagger.v3.oas.annotations.security.SecurityRequirement(name = "bearerAuth"),
            parameters = {
                    @io.swagger.v3.oas.annotations.Parameter(
                            in = ParameterIn.PATH,
                            name = ZONE_PARAM_NAME,
                            required = true,
                            description = "Zone for the attachment"
                    )
            },
            requestBody = @io.swagger.v3.oas.annotations.parameters.RequestBody(
                    required = true,
                    content = @io.swagger.v3.oas.annotations.media.Content(
                            mediaType = MediaType.APPLICATION_JSON,
                            schema = @io.swagger.v3.oas.annotations.media.Schema(
                                    implementation = MultiPartFormDataRequest.class
                            )
                    )
            )
    )
    public Response nextbotUpload(@HeaderParam(AUTHORIZATION_HEADER_PARAM) String authorizationHeader,
                                  @Context UriInfo uriInfo,
                                  @Context ContainerRequestContext reqCtx,
                                  @Context Request req,
                                  @BeanParam MultiPartFormDataRequest request)
    {
        // Same flow as PATCH, except that the cross reference is built from a document and the
        // file stream goes to the service.
        return processRestRequest(ATTACHMENTS_NWCTX_OBJ, reqCtx, req, PUT_ATTACHMENT, (nwCtx) -> {

            NwServerLogger.trace(() -> "--- Attachments PUT - Start");
            Locale ctxLocale = nwCtx.getLocale();

            // Read multi-part form data.
            AttachmentCrossReference attReq;
            // The document is filled from the form fields, then given the file name, before the
            // cross reference is built from it.
            try {
                // Transform the received data from the multi-part form data into a document.
                Document doc = request.getDataAsDoc();

                // Add the name of the uploaded file to the document
                Optional.ofNullable(request.getFile()).map(ContentDisposition::getFileName).ifPresent(fileName ->
                        doc.put(FILENAME_PARAM_NAME, fileName));

                // Return an error if the file name is missing
                if (!doc.containsKey(FILENAME_PARAM_NAME)) {
                    // A file name counts if it came from the file part's content disposition or
                    // was already among the form fields; only when both are absent does this
                    // FILE_NOT_UPLOADED response return.
                    return ProcessUtilities.genericExcept(ctxLocale , new NwEndpointException(NwEndpointException.ErrorCode.FILE_NOT_UPLOADED), Response.Status.NOT_FOUND);
                }

                // Build the cross reference from the document
                attReq = AttachmentCrossReference.fromDoc(doc);
            }
            catch (Exception ex) {
                // Covers failures from getDataAsDoc and from AttachmentCrossReference.fromDoc
                // alike.
                return ProcessUtilities.genericExcept(ctxLocale , new NwEndpointException(ex, true, NwEndpointException.ErrorCode.INVALID_DOC_PARSE), Response.Status.NOT_FOUND);
            }

            // Upload the attachment
            try {
                // Checked after parsing because the owning table is known only from the parsed
                // document.
                if (!securityCheck(nwCtx, attReq.getOwningTable(), MODIFY)) {
                    return notAuthorized(ctxLocale);
                }
                // Creates new attachment
                AttachmentService.getService().uploadAttachment(nwCtx, attReq, request.getInputStream());
                // Commit follows a successful upload of the request's input stream.
                nwCtx.commit();
                return Response.status(Response.Status.OK).entity(EMPTY_ENTITY_RESPONSE).build();

            } catch (NwException ex) {
                // Service failures, including a refused upload, map to NOT_FOUND.
                return ProcessUtilities.genericExcept(ctxLocale, ex, Response.Status.NOT_FOUND);
            }
        });
    }

    /**
     * One route with three outcomes: a cross-reference record, a descriptor listing, or raw file
     * bytes, which is why both JSON and octet-stream are declared.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_OCTET_STREAM})	   //The type of content being sent out of the webservice.
    @Path(GET_ATTACHMENT)
    @io.swagger.v3.oas.annotations.Operation(
            tags = "Attachments Endpoints",
            summary = "Gets attachment(s)",
            description = "Gets a list of attachment, or downloads an attachment by name",
            servers = @io.swagger.v3.oas.annotations.servers.Server(
                    description = "API server",
                    url = "https://api-dev.example"
            ),
            security = @io.swagger.v3.oas.annotations.security.SecurityRequirement(name = "bearerAuth"),
            parameters = {
                    @io.swagger.v3.oas.annotations.Parameter(
                            in = ParameterIn.PATH,
                            name = ZONE_PARAM_NAME,
                            required = true,
                            description = "Zone for the attachment"
                    ),
                    @io.swagger.v3.oas.annotations.Parameter(
                            in = ParameterIn.PATH,
                            name = ID_PARAM_NAME,
                            required = true,
                            description = "Id of the owning record"
                    ),
                    @io.swagger.v3.oas.annotations.Parameter(
                            in = ParameterIn.QUERY,
                            name = SCHEMA_PARAM_NAME,
                            required = true,
                            description = "Name of the owning schema"
                    ),
                    @io.swagger.v3.oas.annotations.Parameter(
                            in = ParameterIn.QUERY,
                            name = FILENAME_PARAM_NAME,
                            description = "Name of the attachment file.  If supplied, will download the given attachment"
                    )
            },
            responses = {
                    @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "List of attachments", content=@Content(schema=@io.swagger.v3.oas.annotations.media.Schema(implementation = LegacyAttachmentDescriptor.class))),
                    @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "Attachment content", content=@io.swagger.v3.oas.annotations.media.Content(mediaType = MediaType.APPLICATION_OCTET_STREAM))
            }
    )
    public Response nextbotDownload(@DefaultValue("") @PathParam(ID_PARAM_NAME) String idparam,
                                    @HeaderParam(AUTHORIZATION_HEADER_PARAM) String authorizationHeader,
                                    @Context ContainerRequestContext reqCtx,
                                    @Context Request req,
                                    @Context UriInfo uriInfo)
    {
        // The query parameters come from uriInfo, while the record id comes from the path.
        return processRestRequest(ATTACHMENTS_NWCTX_OBJ, reqCtx, req, GET_ATTACHMENT, (nwCtx) -> {

            NwServerLogger.trace(() -> "--- Attachments GET - Start");

            // parse and prepare data
            MultivaluedMap<String, String> map = uriInfo.getQueryParameters();
            // getFirst yields the first value or null when the parameter is absent; null then
            // counts as empty in the check below.
            String requestSchema = map.getFirst(SCHEMA_PARAM_NAME);
            // Optional; whether it is empty decides between a listing and a download in the
            // non-cross-reference case.
            String requestFileName = map.getFirst(FILENAME_PARAM_NAME);
            final Locale ctxLocale = nwCtx.getLocale();

            // Validation errors thrown inside this block are NwException subtypes and end in the
            // NOT_FOUND catch.
            try {
                // If "Schema" or "id" is empty, then throw an error (these are both required fields).
                if (StringUtils.isAnyEmpty(requestSchema)){
                    // The error names the Schema parameter so the caller knows which value was
                    // missing.
                    throw new NwEndpointException(NwEndpointException.ErrorCode.EMPTY_SUPPLIED_TO_DATA_REQUEST, SCHEMA_PARAM_NAME);
                }
                // A missing id arrives as "" through @DefaultValue, which this check treats as
                // empty.
                if (StringUtils.isAnyEmpty(idparam)) {
                    // The error names the id parameter.
                    throw new NwEndpointException(NwEndpointException.ErrorCode.EMPTY_SUPPLIED_TO_DATA_REQUEST, ID_PARAM_NAME);
                }

                // setup service
                AttachmentService service = AttachmentService.getService();

                // Instantiate basics for attachment descriptor
                String owningSchema, attachmentName, owningId;
                // Stays null except in the cross-reference branch; a non-null value later selects
                // the descriptor response over a listing or a download.
                AttachmentCrossReference attachment = null; // Attachment slot for use with simple download
                // Example: Schema=AttachmentsCrossReference with id=X treats X as a key of the
                // cross-reference table, so the owning table, id and name are read from that
                // record instead of from the request.
                if (StringUtils.equalsAny(requestSchema, "AttachmentsCrossReference", "AttachmentsCrossReferenceCore")) {

                    // If the "requestSchema" value is the AttachmentsCrossReference table, then that means that the request has the primary key of the cross-reference table
                    // Get attachment descriptor to resolve owning table, id, and name
                    attachment = service.getDescriptor(nwCtx, requestSchema, idparam, null);

                    // if attachment is null, then the cross reference could not be found
                    if (attachment == null) {
                        // An unknown cross-reference key answers NO_CONTENT with
                        // FILE_NOT_RETRIEVABLE rather than NOT_FOUND.
                        return ProcessUtilities.genericExcept(nwCtx.getLocale(), new NwEndpointException(NwEndpointException.ErrorCode.FILE_NOT_RETRIEVABLE) , Response.Status.NO_CONTENT);
                    }

                    // Set intermediary values for download
                    owningSchema = attachment.getOwningTable();
                    // The name comes from the stored record, so the FileName query parameter is
                    // ignored in this branch.
                    attachmentName = attachment.getAttachmentName();
                    // The record's owning id replaces the path id for the security check.
                    owningId = attachment.getOwningId();
                }
                else {

                    // properties already exist; just assign them directly
                    owningSchema = requestSchema;
                    // In this branch the path id is the owning record's id itself.
                    owningId = idparam;
                    // May be null or empty, which leads to the listing branch below.
                    attachmentName = requestFileName;
                }

                // Perform security check on the owning table.
                if (!securityCheck(nwCtx, owningSchema, READ)) {
                    // The READ check always runs against the resolved owning schema; in the
                    // cross-reference branch that is the record's owning table, not the Schema
                    // parameter.
                    return notAuthorized(ctxLocale);
                }

                // If the record returned from the AttachmentsCrossReference table above is not empty, then this request, instead of returning a physical document,
                // should return the information about that document.
                if (attachment != null) {
                    // Reached only through the cross-reference branch; the response describes the
                    // attachment and carries no file bytes.
                    NwServerLogger.trace(() -> "--- Attachments GET From Attachment Cross Ref - getting file ---");
                    // The single record is wrapped in a one-element list so the response is a JSON
                    // array like the listing's.
                    return Response.status(Response.Status.OK).entity(DataUtils.listToJSON(List.of(attachment.toDoc()))).build();
                }
                // If the requested filename contains nothing, then send up a list.
                else if (StringUtils.isEmpty(attachmentName)) {
                    // With no file name, every attachment of the owning record is listed.
                    NwServerLogger.trace(() -> "--- Attachments GET No FileName - getting list ---");
                    // Each cross reference is converted to the legacy descriptor shape before
                    // serialization, so the listing uses the LegacyAttachmentDescriptor fields.
                    List<Document> docList = service.getDescriptorListing(nwCtx, owningSchema, owningId).stream().
                            map(LegacyAttachmentDescriptor::fromCrossReference).
                            map(LegacyAttachmentDescriptor::toDoc).
                            collect(Collectors.toList());
                    // An owning record with no attachments yields an empty JSON list.
                    return Response.status(Response.Status.OK).entity(DataUtils.listToJSON(docList)).build();
                }
                // If we got here, there is a filename; send up the document that represents that file.
                else {
                    // The stream becomes the response entity, and JAX-RS writes it out after the
                    // handler returns.
                    InputStream input = service.downloadAttachment(nwCtx, owningSchema, owningId, attachmentName);
                    NwServerLogger.trace(() -> "--- Returning input stream ---");
                    // The content type is derived from the file name's extension, and the
                    // Content-Disposition header asks the client to show the file inline under
                    // that name.
                    return Response.status(Response.Status.OK).entity(input).type(NwMimeTypeUtils.getMimeTypeFromFileName(attachmentName))
                            .header(HttpHeaders.CONTENT_DISPOSITION, "inline; filename=" + attachmentName + ";").build();
                }

            }
            catch (NwException ex) {
                // Validation errors and service failures here both map to NOT_FOUND.
                return ProcessUtilities.genericExcept(ctxLocale, ex, Response.Status.NOT_FOUND);
            }
        });
    }


    /**
     * Removes one named attachment or the attachments of a record, depending on what the service
     * does with a null file name.
     */
    @DELETE
    @Produces({MediaType.APPLICATION_JSON})
    @Path(DELETE_ATTACHMENT)
    @io.swagger.v3.oas.annotations.Operation(
            tags = "Attachments Endpoints",
            summary = "Delete attachment",
            description = "Deletes attachment(s)",
            servers = @io.swagger.v3.oas.annotations.servers.Server(
                    description = "API server",
                    url = "https://api-dev.example"
            ),
            security = @io.swagger.v3.oas.annotations.security.SecurityRequirement(name = "bearerAuth"),
            parameters = {
                    @io.swagger.v3.oas.annotations.Parameter(
                            in = ParameterIn.PATH,
                            name = ZONE_PARAM_NAME,
                            required = true,
                            description = "Zone for the attachment"
                    ),
                    @io.swagger.v3.oas.annotations.Parameter(
                            in = ParameterIn.PATH,
                            name = ID_PARAM_NAME,
                            required = true,
                            description = "Id of the owning record"
                    ),
                    @io.swagger.v3.oas.annotations.Parameter(
                            in = ParameterIn.QUERY,
                            name = SCHEMA_PARAM_NAME,
                            required = true,
                            description = "Name of the owning schema"
                    ),
                    @io.swagger.v3.oas.annotations.Parameter(
                            in = ParameterIn.QUERY,
                            name = FILENAME_PARAM_NAME,
                            description = "Name of the attachment to delete"
                    )
            }
    )
    public Response nextbotDelete(@DefaultValue("") @PathParam(ID_PARAM_NAME) String idparam,
                                  @HeaderParam(AUTHORIZATION_HEADER_PARAM) String authorizationHeader,
                                  @Context ContainerRequestContext reqCtx,
                                  @Context Request req,
                                  @Context UriInfo uriInfo)
    {
        // Unlike GET, no cross-reference lookup happens; the Schema parameter is used directly as
        // the owning schema.
        return processRestRequest(ATTACHMENTS_NWCTX_OBJ, reqCtx, req, DELETE_ATTACHMENT, (nwCtx) -> {

            NwServerLogger.trace(() -> "--- Attachments DELETE - Start");
            MultivaluedMap<String, String> map = uriInfo.getQueryParameters();
            // Required; its absence throws below.
            String schema = map.getFirst(SCHEMA_PARAM_NAME);
            // May be null when the parameter is absent; it is passed to the service unchanged.
            String requestFileName = map.getFirst(FILENAME_PARAM_NAME);
            final Locale ctxLocale = nwCtx.getLocale();

            try {
                // Only the schema is validated; an absent id reaches the service as "" because of
                // @DefaultValue.
                if (StringUtils.isEmpty(schema)) {
                    throw new NwEndpointException(NwEndpointException.ErrorCode.EMPTY_SUPPLIED_TO_DATA_REQUEST, SCHEMA_PARAM_NAME);
                }

                // MODIFY permission on the named schema is required before anything is deleted.
                if (!securityCheck(nwCtx, schema, MODIFY)) {
                    return notAuthorized(ctxLocale);
                }

                // Delete the attachment
                AttachmentService.getService().deleteAttachment(nwCtx, schema, idparam, requestFileName, false);
                // Commit follows a successful delete; a thrown NwException skips it.
                nwCtx.commit();
                // The same empty-valued body that PATCH and PUT return.
                return Response.status(Response.Status.OK).entity(EMPTY_ENTITY_RESPONSE).build();
            }
            catch (NwException ex) {
                // Missing schema and service errors both answer NOT_FOUND.
                return ProcessUtilities.genericExcept(ctxLocale, ex, Response.Status.NOT_FOUND);
            }
        });
    }
}
