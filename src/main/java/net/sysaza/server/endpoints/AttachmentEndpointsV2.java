/*
 * Serves the version-2 REST routes for attachments owned by records: a multipart upload (PUT), a
 * JSON metadata update (PATCH), delete, a listing and two download routes. Each handler runs as a
 * lambda that processRequest supplies with an NwContext. The handlers follow one order: reject
 * empty path parameters with a 400 that names them, build or resolve an AttachmentCrossReference,
 * check READ or MODIFY rights on the owning schema through AttachmentEndpoints.securityCheck, then
 * call the shared AttachmentService. The write routes commit the context before answering 200 with
 * an empty entity. Both download routes go through downloadAttachment, which streams the stored
 * bytes with a media type chosen from the file name, or answers 404.
 */
package net.sysaza.server.endpoints;

import io.swagger.v3.oas.annotations.Hidden;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.attachment.AttachmentCrossReference;
import net.sysaza.dataaccess.attachment.AttachmentService;
import net.sysaza.dataaccess.attachment.AttachmentType;
import net.sysaza.dataaccess.attachment.LegacyAttachmentDescriptor;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.server.ProcessUtilities;
import net.sysaza.server.models.MultiPartFormDataRequest;
import net.sysaza.server.request.Request;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The empty class-level path means every route is set by the full templates built below, each
 * starting with "/v2".
 */
@Path("")
@SuppressWarnings({"HardCodedStringLiteral"})
public class AttachmentEndpointsV2 extends NwRestEndpointBase implements NwApiRestEndpoint {

    // These names are used in three places: the route templates, the @PathParam bindings, and the
    // lookup in missingPathParameters. Renaming one here changes all three at once.
    public static final String SCHEMA_PARAM_NAME = "schema";
    public static final String ID_PARAM_NAME = "id";
    public static final String ATTACHMENT_NAME_PARAM_NAME = "attachmentName";

    // Resolves to "/v2/attachments/{schema}/{id}", which addresses all attachments of one owning
    // record.
    public static final String ATTACHMENTS_ENDPOINT = "/v2" + "/attachments/{" + SCHEMA_PARAM_NAME + "}/{" + ID_PARAM_NAME + "}";
    // Resolves to "/v2/attachments/{schema}/{id}/{attachmentName}", which addresses one named
    // attachment. PUT, PATCH and DELETE are bound to this template.
    public static final String ATTACHMENT_ENDPOINT = ATTACHMENTS_ENDPOINT + "/{" + ATTACHMENT_NAME_PARAM_NAME + "}";
    // Resolves to "/v2/attachment/download/{schema}/{id}/{attachmentName}". Note the singular
    // "attachment" segment, unlike the listing routes.
    public static final String DOWNLOAD_ATTACHMENT_BY_NAME = "/v2" + "/attachment" + "/download" + "/{" + SCHEMA_PARAM_NAME + "}/{" + ID_PARAM_NAME + "}/{" + ATTACHMENT_NAME_PARAM_NAME + "}";
    // The two-segment download route. It has no name segment, so the handler serves the first
    // attachment found for the record.
    private static final String DOWNLOAD_ARBITRARY_ATTACHMENT = "/v2" + "/attachment" + "/download" + "/{" + SCHEMA_PARAM_NAME + "}/{" + ID_PARAM_NAME + "}";

    // Context object name passed to processRequest by every handler in this class.
    private static final String ATTACHMENTS_CTX_OBJ = "Attachments";

    // Object form of the SVG type, returned by getMediaType. The string form below is needed
    // because @Produces and the OpenAPI annotations take constants.
    private static final MediaType SVG_MEDIA_TYPE = new MediaType("image", "svg+xml");
    private static final String SVG_CONTENT_TYPE = "image/svg+xml";
    // Obtained once when the endpoint instance is created and shared by all of its handlers.
    private final AttachmentService service = AttachmentService.getNateService();

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Path(ATTACHMENT_ENDPOINT)
    @io.swagger.v3.oas.annotations.Operation(
            tags = {"Attachments Endpoints"}, summary = "Uploads an attachment",
            description = "Uploads a new attachment",
            servers = {@io.swagger.v3.oas.annotations.servers.Server(description = "API server", url = "https://api-dev.example")},
            security = {@io.swagger.v3.oas.annotations.security.SecurityRequirement(name = "bearerAuth")},
            parameters = {
                    @io.swagger.v3.oas.annotations.Parameter(in = io.swagger.v3.oas.annotations.enums.ParameterIn.PATH, name = SCHEMA_PARAM_NAME, required = true, description = "Name of the owning schema"),
                    @io.swagger.v3.oas.annotations.Parameter(in = io.swagger.v3.oas.annotations.enums.ParameterIn.PATH, name = ID_PARAM_NAME, required = true, description = "Id of the owning record"),
                    @io.swagger.v3.oas.annotations.Parameter(in = io.swagger.v3.oas.annotations.enums.ParameterIn.PATH, name = ATTACHMENT_NAME_PARAM_NAME, required = true, description = "Name of the attachment")
            },
            requestBody = @io.swagger.v3.oas.annotations.parameters.RequestBody(required = true, content = @io.swagger.v3.oas.annotations.media.Content(mediaType = MediaType.APPLICATION_JSON, schema = @io.swagger.v3.oas.annotations.media.Schema(implementation = MultiPartFormDataRequest.class)))
    )
    public Response uploadAttachment(
            @PathParam(SCHEMA_PARAM_NAME) final String requestSchema,
            @PathParam(ID_PARAM_NAME) final String requestId,
            @PathParam(ATTACHMENT_NAME_PARAM_NAME) final String requestAttachmentName,
            @Context ContainerRequestContext reqCtx, @Context Request req,
            @BeanParam MultiPartFormDataRequest multiPartRequest) {
        // The whole handler body is the lambda. Each early return inside it yields the error
        // Response for that case.
        return processRequest(ATTACHMENTS_CTX_OBJ, reqCtx, req, ATTACHMENT_ENDPOINT, nwCtx -> {
            NwServerLogger.trace(() -> "--- Attachments V2 PUT - Start");
            Locale ctxLocale = nwCtx.getLocale();
            // isAnyEmpty is true when any of the three is null or "". In that case
            // missingPathParameters reports only the ones actually empty.
            if (StringUtils.isAnyEmpty(requestSchema, requestId, requestAttachmentName)) {
                return missingPathParameters(ctxLocale, reqCtx, SCHEMA_PARAM_NAME, ID_PARAM_NAME, ATTACHMENT_NAME_PARAM_NAME);
            }
            AttachmentCrossReference attReq;
            try {
                // Path values are put after the form data is parsed, so they replace any
                // same-named keys sent in the body. For example, a body OwningSchema of "A" under
                // path schema "B" ends up as "B".
                Document doc = multiPartRequest.getDataAsDoc();
                doc.put("OwningSchema", requestSchema);
                doc.put("OwningId", requestId);
                doc.put("AttachmentName", requestAttachmentName);
                attReq = AttachmentCrossReference.fromDoc(doc);
            } catch (Exception ex) {
                return ProcessUtilities.genericExcept(ctxLocale,
                        new NwEndpointException(ex, true, NwEndpointException.ErrorCode.INVALID_DOC_PARSE),
                        Response.Status.BAD_REQUEST);
            }
            // A stream is demanded only for FILE attachments. Other attachment types pass through
            // with a null stream.
            InputStream fileStream = multiPartRequest.getInputStream();
            if (attReq.getAttachmentType() == AttachmentType.FILE && fileStream == null) {
                NwEndpointException ex = new NwEndpointException(NwEndpointException.ErrorCode.FILE_NOT_UPLOADED);
                return ProcessUtilities.genericExcept(ctxLocale, ex, Response.Status.BAD_REQUEST);
            }

            // Rights are checked against the owning table of the parsed reference, and MODIFY is
            // required to write.
            if (!AttachmentEndpoints.securityCheck(nwCtx, attReq.getOwningTable(), AttachmentEndpoints.MODIFY)) {
                return notAuthorized(ctxLocale);
            }
            // commit runs only after the service call returns. If the upload throws, the context
            // is never committed.
            service.uploadAttachment(nwCtx, attReq, fileStream);
            nwCtx.commit();
            return Response.status(Response.Status.OK).entity(AttachmentEndpoints.EMPTY_ENTITY_RESPONSE).build();
        });
    }

    @PATCH
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @Path(ATTACHMENT_ENDPOINT)
    @io.swagger.v3.oas.annotations.Operation(
            tags = {"Attachments Endpoints"}, summary = "Updates an attachment",
            description = "Updates an existing attachment",
            servers = {@io.swagger.v3.oas.annotations.servers.Server(description = "API server", url = "https://api-dev.example")},
            security = {@io.swagger.v3.oas.annotations.security.SecurityRequirement(name = "bearerAuth")},
            parameters = {
                    @io.swagger.v3.oas.annotations.Parameter(in = io.swagger.v3.oas.annotations.enums.ParameterIn.PATH, name = SCHEMA_PARAM_NAME, required = true, description = "Name of the owning schema"),
                    @io.swagger.v3.oas.annotations.Parameter(in = io.swagger.v3.oas.annotations.enums.ParameterIn.PATH, name = ID_PARAM_NAME, required = true, description = "Id of the owning record"),
                    @io.swagger.v3.oas.annotations.Parameter(in = io.swagger.v3.oas.annotations.enums.ParameterIn.PATH, name = ATTACHMENT_NAME_PARAM_NAME, required = true, description = "Name of the attachment")
            },
            requestBody = @io.swagger.v3.oas.annotations.parameters.RequestBody(required = true, content = @io.swagger.v3.oas.annotations.media.Content(mediaType = MediaType.APPLICATION_JSON, schema = @io.swagger.v3.oas.annotations.media.Schema(implementation = MultiPartFormDataRequest.class)))
    )
    public Response updateAttachment(String requestBody,
            @PathParam(SCHEMA_PARAM_NAME) final String requestSchema,
            @PathParam(ID_PARAM_NAME) final String requestId,
            @PathParam(ATTACHMENT_NAME_PARAM_NAME) final String requestAttachmentName,
            @Context ContainerRequestContext reqCtx, @Context Request req) {
        return processRequest(ATTACHMENTS_CTX_OBJ, reqCtx, req, ATTACHMENT_ENDPOINT, nwCtx -> {
            NwServerLogger.trace(() -> "--- Attachments V2 PATCH - Start");
            Locale ctxLocale = nwCtx.getLocale();
            if (StringUtils.isAnyEmpty(requestSchema, requestId, requestAttachmentName)) {
                return missingPathParameters(ctxLocale, reqCtx, SCHEMA_PARAM_NAME, ID_PARAM_NAME, ATTACHMENT_NAME_PARAM_NAME);
            }
            AttachmentCrossReference attReq;
            try {
                // PATCH takes a raw JSON string instead of multipart form data. It is parsed into
                // a Document, and the path values then override body keys exactly as in the upload
                // handler.
                Document doc = parseDocument(requestBody);
                doc.put("OwningSchema", requestSchema);
                doc.put("OwningId", requestId);
                doc.put("AttachmentName", requestAttachmentName);
                attReq = AttachmentCrossReference.fromDoc(doc);
            } catch (Exception ex) {
                return ProcessUtilities.genericExcept(ctxLocale,
                        new NwEndpointException(ex, true, NwEndpointException.ErrorCode.INVALID_DOC_PARSE),
                        Response.Status.BAD_REQUEST);
            }
            if (!AttachmentEndpoints.securityCheck(nwCtx, attReq.getOwningTable(), AttachmentEndpoints.MODIFY)) {
                return notAuthorized(ctxLocale);
            }
            // No stream is passed here, so this route changes attachment metadata only, never the
            // stored bytes.
            service.updateAttachment(nwCtx, attReq);
            nwCtx.commit();
            return Response.status(Response.Status.OK).entity(AttachmentEndpoints.EMPTY_ENTITY_RESPONSE).build();
        });
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path(ATTACHMENT_ENDPOINT)
    @io.swagger.v3.oas.annotations.Operation(
            tags = {"Attachments Endpoints"}, summary = "Delete an attachment",
            description = "Deletes attachment(s)",
            servers = {@io.swagger.v3.oas.annotations.servers.Server(description = "API server", url = "https://api-dev.example")},
            security = {@io.swagger.v3.oas.annotations.security.SecurityRequirement(name = "bearerAuth")},
            parameters = {
                    @io.swagger.v3.oas.annotations.Parameter(in = io.swagger.v3.oas.annotations.enums.ParameterIn.PATH, name = SCHEMA_PARAM_NAME, required = true, description = "Name of the owning schema"),
                    @io.swagger.v3.oas.annotations.Parameter(in = io.swagger.v3.oas.annotations.enums.ParameterIn.PATH, name = ID_PARAM_NAME, required = true, description = "Id of the owning record"),
                    @io.swagger.v3.oas.annotations.Parameter(in = io.swagger.v3.oas.annotations.enums.ParameterIn.PATH, name = ATTACHMENT_NAME_PARAM_NAME, description = "Name of the attachment")
            }
    )
    @SuppressWarnings("unused")
    public Response deleteAttachment(
            @PathParam(SCHEMA_PARAM_NAME) final String requestSchema,
            @PathParam(ID_PARAM_NAME) final String requestId,
            @PathParam(ATTACHMENT_NAME_PARAM_NAME) final String requestAttachmentName,
            @Context ContainerRequestContext reqCtx, @Context Request req) {
        return processRequest(ATTACHMENTS_CTX_OBJ, reqCtx, req, ATTACHMENTS_ENDPOINT, nwCtx -> {
            NwServerLogger.trace(() -> "--- Attachments V2 DELETE - Start");
            Locale ctxLocale = nwCtx.getLocale();
            // Only the schema is required. The id and attachment name go to the service as
            // received, so they may be null or empty.
            if (StringUtils.isAnyEmpty(requestSchema)) {
                return missingPathParameters(ctxLocale, reqCtx, SCHEMA_PARAM_NAME);
            }
            // Unlike upload and PATCH, this check uses the raw path schema, because no
            // cross-reference is built on this route.
            if (!AttachmentEndpoints.securityCheck(nwCtx, requestSchema, AttachmentEndpoints.MODIFY)) {
                return notAuthorized(ctxLocale);
            }
            service.deleteAttachment(nwCtx, requestSchema, requestId, requestAttachmentName, false);
            nwCtx.commit();
            return Response.status(Response.Status.OK).entity(AttachmentEndpoints.EMPTY_ENTITY_RESPONSE).build();
        });
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path(ATTACHMENTS_ENDPOINT)
    @io.swagger.v3.oas.annotations.Operation(
            tags = {"Attachments Endpoints"}, summary = "List attachments",
            description = "Gets a list of attachment",
            servers = {@io.swagger.v3.oas.annotations.servers.Server(description = "API server", url = "https://api-dev.example")},
            security = {@io.swagger.v3.oas.annotations.security.SecurityRequirement(name = "bearerAuth")},
            parameters = {
                    @io.swagger.v3.oas.annotations.Parameter(in = io.swagger.v3.oas.annotations.enums.ParameterIn.PATH, name = SCHEMA_PARAM_NAME, required = true, description = "Name of the owning schema"),
                    @io.swagger.v3.oas.annotations.Parameter(in = io.swagger.v3.oas.annotations.enums.ParameterIn.PATH, name = ID_PARAM_NAME, required = true, description = "Id of the owning record"),
                    @io.swagger.v3.oas.annotations.Parameter(in = io.swagger.v3.oas.annotations.enums.ParameterIn.PATH, name = ATTACHMENT_NAME_PARAM_NAME, description = "Name of the attachment (optional)")
            },
            responses = {
                    @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "List of attachments",
                            content = @io.swagger.v3.oas.annotations.media.Content(schema = @io.swagger.v3.oas.annotations.media.Schema(implementation = LegacyAttachmentDescriptor.class)))
            }
    )

    public Response listAttachments(
            @PathParam(SCHEMA_PARAM_NAME) final String requestSchema,
            @PathParam(ID_PARAM_NAME) final String requestId,
            @PathParam(ATTACHMENT_NAME_PARAM_NAME) final String requestAttachmentName,
            @Context ContainerRequestContext reqCtx, @Context Request req) {
        return processRequest(ATTACHMENTS_CTX_OBJ, reqCtx, req, ATTACHMENTS_ENDPOINT, nwCtx -> {
            NwServerLogger.trace(() -> "--- Attachments V2 list - Start");
            Locale ctxLocale = nwCtx.getLocale();
            if (StringUtils.isAnyEmpty(requestSchema, requestId)) {
                return missingPathParameters(ctxLocale, reqCtx, SCHEMA_PARAM_NAME, ID_PARAM_NAME);
            }
            // attachment stays null unless the cross-reference branch resolves it. The branch
            // choice further down tests that null.
            AttachmentCrossReference attachment = null;
            String owningSchema, attachmentName, owningId;
            // a cross-reference record is resolved to the record that owns it
            if (StringUtils.equalsAny(requestSchema,
                    new CharSequence[]{
                            "AttachmentsCrossReference",
                            "AttachmentsCrossReferenceCore",
                    })) {
                // A cross-reference record is fetched by its own id with a null name. Its owning
                // table, id and name then replace the path values.
                attachment = service.getDescriptor(nwCtx, requestSchema, requestId, null);
                if (attachment == null) {
                    // An unknown cross-reference id ends the request through genericExcept with
                    // status 204 and FILE_NOT_RETRIEVABLE, not with 404.
                    return ProcessUtilities.genericExcept(nwCtx.getLocale(),
                            new NwEndpointException(NwEndpointException.ErrorCode.FILE_NOT_RETRIEVABLE),
                            Response.Status.NO_CONTENT);
                }
                owningSchema = attachment.getOwningTable();
                attachmentName = attachment.getAttachmentName();
                owningId = attachment.getOwningId();
            } else {
                owningSchema = requestSchema;
                owningId = requestId;
                attachmentName = requestAttachmentName;
            }
            // READ is checked on the resolved owning schema. So for a cross-reference request, the
            // rights tested are those of the owner, and this comes after the lookup at 243.
            if (!AttachmentEndpoints.securityCheck(nwCtx, owningSchema, AttachmentEndpoints.READ)) {
                return notAuthorized(ctxLocale);
            }
            List<AttachmentCrossReference> attachmentList;
            // Three cases. A resolved cross-reference gives exactly one item. A non-empty name
            // gives zero or one item, because a missing descriptor becomes an empty list.
            // Otherwise the service's full listing for the owner is returned.
            if (attachment != null) {
                attachmentList = List.of(attachment);
            } else if (StringUtils.isNotEmpty(attachmentName)) {
                attachment = service.getDescriptor(nwCtx, owningSchema, owningId, attachmentName);
                attachmentList = attachment != null ? List.of(attachment) : Collections.emptyList();
            } else {
                attachmentList = service.getDescriptorListing(nwCtx, owningSchema, owningId);
            }
            // Each cross-reference is converted to the legacy descriptor shape and then to a
            // Document, keeping the service's order. DataUtils.listToJSON then serialises the
            // list.
            List<Document> entity = attachmentList.stream().map(LegacyAttachmentDescriptor::fromCrossReference).map(LegacyAttachmentDescriptor::toDoc)
                    .collect(Collectors.toList());
            NwServerLogger.trace(() -> "--- returning list - End");
            return Response.status(Response.Status.OK).entity(DataUtils.listToJSON(entity)).build();
        });
    }

    @GET
    @Produces({MediaType.APPLICATION_OCTET_STREAM, SVG_CONTENT_TYPE})
    @Path(DOWNLOAD_ATTACHMENT_BY_NAME)
    @io.swagger.v3.oas.annotations.Operation(
            tags = {"Attachments Endpoints"}, summary = "Download attachment",
            description = "Downloads an attachment by name",
            servers = {@io.swagger.v3.oas.annotations.servers.Server(description = "API server", url = "https://api-dev.example")},
            security = {@io.swagger.v3.oas.annotations.security.SecurityRequirement(name = "bearerAuth")},
            parameters = {
                    @io.swagger.v3.oas.annotations.Parameter(in = io.swagger.v3.oas.annotations.enums.ParameterIn.PATH, name = SCHEMA_PARAM_NAME, required = true, description = "Name of the owning schema"),
                    @io.swagger.v3.oas.annotations.Parameter(in = io.swagger.v3.oas.annotations.enums.ParameterIn.PATH, name = ID_PARAM_NAME, required = true, description = "Id of the owning record"),
                    @io.swagger.v3.oas.annotations.Parameter(in = io.swagger.v3.oas.annotations.enums.ParameterIn.PATH, name = ATTACHMENT_NAME_PARAM_NAME, required = true, description = "Name of the attachment")
            },
            responses = {
                    @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "Attachment content",
                            content = @io.swagger.v3.oas.annotations.media.Content(mediaType = MediaType.APPLICATION_OCTET_STREAM)),
                    @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "Attachment content",
                            content = @io.swagger.v3.oas.annotations.media.Content(mediaType = SVG_CONTENT_TYPE))
            }
    )
    public Response downloadAttachmentByName(
            @PathParam(SCHEMA_PARAM_NAME) final String requestSchema,
            @PathParam(ID_PARAM_NAME) final String requestId,
            @PathParam(ATTACHMENT_NAME_PARAM_NAME) final String requestAttachmentName,
            @Context ContainerRequestContext reqCtx, @Context Request req) {
        return processRequest(ATTACHMENTS_CTX_OBJ, reqCtx, req, DOWNLOAD_ATTACHMENT_BY_NAME, nwCtx -> {
            NwServerLogger.trace(() -> "--- Attachments GET - Start");
            Locale ctxLocale = nwCtx.getLocale();
            if (StringUtils.isAnyEmpty(requestSchema, requestId, requestAttachmentName)) {
                return missingPathParameters(ctxLocale, reqCtx, SCHEMA_PARAM_NAME, ID_PARAM_NAME, ATTACHMENT_NAME_PARAM_NAME);
            }
            // Rights are checked before the lookup. An unknown name gives a null descriptor, which
            // downloadAttachment turns into 404.
            if (!AttachmentEndpoints.securityCheck(nwCtx, requestSchema, AttachmentEndpoints.READ)) {
                return notAuthorized(ctxLocale);
            }
            AttachmentCrossReference attachment = service.getDescriptor(nwCtx, requestSchema, requestId, requestAttachmentName);
            return downloadAttachment(nwCtx, attachment);
        });
    }

    // @Hidden keeps this route out of the generated OpenAPI description, although it is still
    // served.
    @SuppressWarnings("NonStrictComparisonCanBeEquality")
    @Hidden
    @GET
    @Produces({MediaType.APPLICATION_OCTET_STREAM, SVG_CONTENT_TYPE})
    @Path(DOWNLOAD_ARBITRARY_ATTACHMENT)
    public Response downloadFirstAttachment(
            @PathParam(SCHEMA_PARAM_NAME) final String requestSchema,
            @PathParam(ID_PARAM_NAME) final String requestId,
            @Context ContainerRequestContext reqCtx, @Context Request req) {
        // Uses the two-segment template, so there is no name to match. The first descriptor in the
        // service's listing order is streamed instead.
        return processRequest(ATTACHMENTS_CTX_OBJ, reqCtx, req, DOWNLOAD_ARBITRARY_ATTACHMENT, nwCtx -> {
            NwServerLogger.trace(() -> "--- Attachments GET - Start");
            Locale ctxLocale = nwCtx.getLocale();
            if (StringUtils.isAnyEmpty(requestSchema, requestId)) {
                return missingPathParameters(ctxLocale, reqCtx, SCHEMA_PARAM_NAME, ID_PARAM_NAME);
            }
            if (!AttachmentEndpoints.securityCheck(nwCtx, requestSchema, AttachmentEndpoints.READ)) {
                return notAuthorized(ctxLocale);
            }
            // takes the first of the record's attachments, if any
            AttachmentCrossReference attachment = service.getDescriptorListing(nwCtx, requestSchema, requestId).stream().findFirst().orElse(null);
            // An owner with no attachments gives null here and so a 404.
            return downloadAttachment(nwCtx, attachment);
        });
    }

    // Opens the stored content and wraps it in a StreamingOutput, so the bytes are copied only
    // when the container writes the response body, not inside this method. A null descriptor skips
    // the service and answers 404 with no body.
    private @NonNull
    Response downloadAttachment(@NonNull NwContext nwCtx, @Nullable final AttachmentCrossReference attachment) {
        if (attachment != null) {
            // The stream is opened here, before the response is built. It is closed only inside
            // the streaming lambda below.
            final InputStream input = service.downloadAttachment(nwCtx, attachment);
            final StreamingOutput streamingOutput = output -> {
                try {
                    // copyLarge returns the count as a long, so attachments over 2 GB are logged
                    // correctly.
                    long numBytes = IOUtils.copyLarge(input, output);
                    NwServerLogger.debug(() -> String.format("Streamed %d bytes for attachment: %s", numBytes, attachment.toLogString()));
                } finally {
                    // The finally block closes the input whether the copy completes or writing to
                    // the client throws.
                    input.close();
                }
            };
            // Chosen from the attachment name alone. The stored bytes are never inspected.
            final MediaType mediaType = getMediaType(attachment);
            NwServerLogger.trace(() -> "--- Returning input stream.  MediaType=" + mediaType);
            // The content is sent inline under the attachment's name. The Content-Security-Policy
            // allows only data: images and inline styles and applies sandbox. nosniff tells
            // browsers to keep to the declared type, which matters for SVG content.
            return Response.ok(streamingOutput, mediaType)
                    .header("Content-Disposition", EndpointUtils.contentDisposition("inline", attachment.getAttachmentName()))
                    .header("Content-Security-Policy", "default-src 'none'; img-src data:; style-src 'unsafe-inline'; sandbox")
                    .header("X-Content-Type-Options", "nosniff")
                    .build();
        }
        NwServerLogger.trace(() -> "--- no attachment found - End");
        return Response.status(Response.Status.NOT_FOUND).build();
    }

    // Lower-cases the attachment name and answers image/svg+xml for a ".svg" suffix, otherwise
    // application/octet-stream. For example, "Logo.SVG" becomes "logo.svg" and gets the SVG type,
    // while "report.pdf" gets octet-stream.
    private static @NonNull
    MediaType getMediaType(@NonNull AttachmentCrossReference attachment) {
        // toLowerCase uses the default locale.
        String fileName = attachment.getAttachmentName().toLowerCase();
        if (StringUtils.endsWith(fileName.toLowerCase(), ".svg")) {
            return SVG_MEDIA_TYPE;
        } else {
            return MediaType.APPLICATION_OCTET_STREAM_TYPE;
        }
    }

    // Builds the 400 response for empty path parameters. It names just those expected parameters
    // whose values in the request's own URI path parameters are null or empty.
    private static Response missingPathParameters(Locale locale, ContainerRequestContext reqCtx, String... expectedParams) {
        // Calling this with no names is a programming error and throws rather than building a
        // response.
        if (ArrayUtils.isEmpty(expectedParams)) {
            throw new IllegalArgumentException("expectedParams must not be empty or null");
        }
        // Reads the raw path parameters from the request rather than the injected values. A name
        // absent from the matched template gives null from getFirst and counts as empty.
        MultivaluedMap<String, String> pathParams = reqCtx.getUriInfo().getPathParameters();
        // For example, with expected schema, id and attachmentName, and values "Orders", "" and
        // absent, the result is "id,attachmentName". If none are empty, the joined string is "".
        String emptyNames = Arrays.stream(expectedParams)
                .filter(paramName -> StringUtils.isEmpty(pathParams.getFirst(paramName)))
                .collect(Collectors.joining(","));
        // The comma-joined names travel with the EMPTY_SUPPLIED_TO_DATA_REQUEST error into the
        // localized 400 response.
        NwEndpointException ex = new NwEndpointException(NwEndpointException.ErrorCode.EMPTY_SUPPLIED_TO_DATA_REQUEST, emptyNames);
        return ProcessUtilities.genericExcept(locale, ex, Response.Status.BAD_REQUEST);
    }
}
