/*
 * Exposes two REST operations for quick import on a table named in the URL path. The PUT operation
 * reads a multipart request, builds a QuickImportDefinition and QuickImportConfig, locks the Nate
 * container and runs a QuickImportController over the uploaded files, then returns the
 * controller's response as JSON. The POST operation parses a JSON body into a
 * TemplateGenerationRequest and returns a TemplateGeneratorController writer as a CSV entity. Both
 * read the table first, hand a lambda to processRestRequest with their path constant, and map
 * NwException or NwRuntimeException to 400 and any other exception to 500. getDisabledFields
 * supplies the template generator with the read-only, non-required fields of the requesting
 * application's first detail application.
 */
package net.sysaza.server.endpoints;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.headers.Header;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.integrationobjects.QIApplications;
import net.sysaza.integrationobjects.subtables.QIFieldSelection;
import net.sysaza.metadata.framework.MetadataFetchingService;
import net.sysaza.metadata.framework.MetadataService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.quickimport.QuickImportConfig;
import net.sysaza.quickimport.QuickImportDefinition;
import net.sysaza.quickimport.QuickImportDriver;
import net.sysaza.quickimport.controller.FileToken;
import net.sysaza.quickimport.controller.FileTokenBuilder;
import net.sysaza.quickimport.controller.QuickImportController;
import net.sysaza.quickimport.controller.TemplateGenerationRequest;
import net.sysaza.quickimport.controller.TemplateGeneratorController;
import net.sysaza.quickimport.exceptions.QuickImportException;
import net.sysaza.quickimport.mappers.csv.CSVMapper;
import net.sysaza.quickimport.suppliers.NwCurrencyDefaulter;
import net.sysaza.quickimport.suppliers.NwOperationSupplier;
import net.sysaza.quickimport.suppliers.NwSupplierService;
import net.sysaza.quickimport.suppliers.NwTableInfoSupplier;
import net.sysaza.quickimport.suppliers.OperationSupplier;
import net.sysaza.server.ProcessUtilities;
import net.sysaza.server.models.MultiPartFormDataRequest;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwRuntimeException;

@Path("")
public class IntegrationEndpoints extends NwRestEndpointBase implements NwApiRestEndpoint {

    public static final String INTEGRATIONS_BASE_URL = "integrations";
    
    public static final String V1 = "v1";

    /**
     * Resolves to v1/integrations/import/{table}; the template path below adds only a /template
     * suffix, so the two routes also differ by HTTP method.
     */
    public static final String EXECUTE_IMPORT_PATH = V1 + "/" + INTEGRATIONS_BASE_URL + "/import/{table}";

    public static final String GENERATE_TEMPLATE_PATH = V1 + "/" + INTEGRATIONS_BASE_URL + "/import/{table}/template";

    @PUT
    @Produces(jakarta.ws.rs.core.MediaType.APPLICATION_JSON)
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Path(EXECUTE_IMPORT_PATH)
    @Operation( 
        tags = {"Integration Endpoints"},
        summary = "Quick Import Execution",
        description = "Executes a Quick Import",
        parameters = {
            @Parameter(in = ParameterIn.PATH, name = "table", required = true, 
                description = "Name of the table import is being activated from. If not specified endpoint will return 400."),
            @Parameter(in = ParameterIn.QUERY, name = "nwNateId", required = true, 
                description = "Nate container imported records will be inserted with. If not specified endpoint will return 400.")
           },
        requestBody = @RequestBody(content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = MultiPartFormDataRequest.class)))
    )
    public Response quickImport(
        @Context ContainerRequestContext reqCtx,
        @Context net.sysaza.server.request.Request req, 
        @BeanParam MultiPartFormDataRequest request) {

        // The table is read before processRestRequest because it is passed as that call's first
        // argument as well as captured by the lambda.
        var table = reqCtx.getUriInfo().getPathParameters().getFirst("table");

        return processRestRequest(table, reqCtx, req, EXECUTE_IMPORT_PATH, (nwCtx) -> {

            NwServerLogger.trace(() -> "--- Quick Import - Start");

            try {
                // The container lock is taken before any import work, and the finally block
                // releases it on every exit from the inner try, whether by return or by exception;
                // if this call itself throws, no unlock is attempted.
                var container = NateService.getService().getAndLockContainer(nwCtx);

                try {
                    OperationSupplier operationSupplier = new NwOperationSupplier(nwCtx);
                    // Only the header id and the file token descriptors come from the client's
                    // data part; the header record and the table's common fields are then filled
                    // in through the operation supplier.
                    QuickImportDefinition definition = request.getDataAsObject(QuickImportDefinition.class);
                    definition.setHeaderRecord(operationSupplier.findHeader(table, definition.getHeaderId()));
                    definition.setCommonFields(operationSupplier.getCommonFields(table));

                    // The supplier service is built from the same operation supplier used above
                    // plus table-info and currency suppliers, and all of them share this request's
                    // nwCtx.
                    QuickImportConfig config = new QuickImportConfig()
                        .setMapper(new CSVMapper())
                        .setSupplierService(
                            new NwSupplierService()
                                .setOperationSupplier(operationSupplier)
                                .setTableInfoSupplier(new NwTableInfoSupplier(nwCtx))
                                .setCurrencyDefaulter(new NwCurrencyDefaulter(nwCtx))
                        )
                        .setDefinition(definition);
                    
                    // The controller's response is read back after execute, so execute must run
                    // before the return statement below.
                    QuickImportController controller = new QuickImportController(nwCtx, table, new QuickImportDriver(config));

                    // Pairs the token descriptors in the definition with the uploaded files, and
                    // these must be set on the controller before execute runs.
                    List<FileToken> fileTokens = FileTokenBuilder.buildFromMultiPart(definition.getFileTokens(), request.getFiles());
                    controller.setFileTokens(fileTokens);
                    controller.execute();

                    // On success the body is built from the controller's response with a null
                    // error, under status 200.
                    return ProcessUtilities.returnData(Response.Status.OK.getStatusCode(), nwCtx.buildReturnData(controller.getResponse(), null).toJson(), null, null);
                } finally {
                    container.dbUnlock(nwCtx);
                }
            } catch (NwException | NwRuntimeException nwError) {
                // checkException converts the caught error to an NwException, which is returned as
                // the error part of a 400 body with null data.
                var nwEx = NwException.checkException(nwError);
                return ProcessUtilities.returnData(Response.Status.BAD_REQUEST.getStatusCode(), nwCtx.buildReturnData(null, nwEx).toJson(), null, null);
            } catch (Exception error) {
                // Any other failure, including one from the unlock in the finally block, is turned
                // into a 500 response built with the caller's locale.
                return ProcessUtilities.genericExcept(nwCtx.getLocale(), error, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
            }
        });
    }


    /**
     * Generates an import template; the request body arrives as a raw JSON string and is parsed
     * inside the lambda, so parse errors reach the catch blocks below.
     */
    @POST
    @Produces({"text/csv", "application/vnd.ms-excel"})
    @Consumes(jakarta.ws.rs.core.MediaType.APPLICATION_JSON)
    @Path(GENERATE_TEMPLATE_PATH)
    @Operation( 
        tags = {"Integration Endpoints"},
        summary = "Quick Import Template Generation",
        description = "Generates a Template compatible with a Quick Import.",
        parameters = {
            @Parameter(
                in = ParameterIn.PATH, name = "table", required = true, 
                description = "Name of the table to generate a template from."
            )
        },
        responses = {
            @ApiResponse(
                content = @Content(mediaType = "application/csv"), 
                headers = {
                    @Header(name = HttpHeaders.CONTENT_TYPE, description = "Type of content being returned."),
                    @Header(name = HttpHeaders.CONTENT_DISPOSITION, description = "Suggested name of file.")
                }
            )
        }
    )
    public Response generateTemplate(
        String requestBody,
        @Context ContainerRequestContext reqCtx,
        @Context net.sysaza.server.request.Request req) {
            
        String table = reqCtx.getUriInfo().getPathParameters().getFirst("table");
        
        return processRestRequest(table, reqCtx, req, GENERATE_TEMPLATE_PATH, (nwCtx) -> {
            NwServerLogger.trace(() -> "--- Quick Import Template Generation - Start");

            try {
                // The disabled fields are computed first, so a missing detail application or empty
                // field selection fails the request before the body is parsed.
                Set<String> disabledFields = getDisabledFields(nwCtx, req);

                TemplateGenerationRequest genRequest = TemplateGenerationRequest.fromString(requestBody);
                // ProcessUtilities::genericExcept is handed to the controller as its error
                // handler, alongside the disabled field names.
                TemplateGeneratorController controller = new TemplateGeneratorController(nwCtx, table, genRequest, ProcessUtilities::genericExcept, disabledFields);

                // The entity is an instance of the controller's inner ResponseWriter class bound
                // to this controller, and the table name is used as-is for the filename, so table
                // Orders yields inline; filename=Orders;.
                return Response.status(Response.Status.OK.getStatusCode())
                            .entity(controller.new ResponseWriter())
                            .header(HttpHeaders.CONTENT_DISPOSITION, "inline; filename=" + table + ";")
                            .header(HttpHeaders.CONTENT_TYPE, "text/csv")
                            .build();
            } catch (NwException | NwRuntimeException nwError) {
                var nwEx = NwException.checkException(nwError);
                return ProcessUtilities.returnData(Response.Status.BAD_REQUEST.getStatusCode(), nwCtx.buildReturnData(null, nwEx).toJson(), null, null);
            } catch (Exception error) {
                return ProcessUtilities.genericExcept(nwCtx.getLocale(), error, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
            }
        });
    }
    
    /**
     * Looks up the application named by the request's application header and returns the field
     * names that the template should treat as disabled.
     */
    static Set<String> getDisabledFields(NwContext nwCtx, net.sysaza.server.request.Request req) {
        MetadataFetchingService fs = MetadataService.getFetchingService();

        QIApplications app = fs.getObjectByName(nwCtx, QIApplications.class, req.getHeader("application"));
        // Null and empty detail lists are both rejected as INVALID_TABLE_TYPE, so the get(0) below
        // always has an element.
        if (app.getDetailApplications() == null || app.getDetailApplications().isEmpty()) {
            throw new QuickImportException(QuickImportException.ErrorCode.INVALID_TABLE_TYPE);
        }

        // Only the first detail application is consulted, and any further entries are ignored.
        QIApplications detailApp = fs.getObjectByName(nwCtx, QIApplications.class, app.getDetailApplications().get(0).getDetailApplication());

        // Field selection that is null or empty is rejected with APP_NO_FIELDS instead of
        // returning an empty set.
        if (detailApp.getFieldSelection() == null || detailApp.getFieldSelection().isEmpty()) {
            throw new QuickImportException(QuickImportException.ErrorCode.APP_NO_FIELDS);
        }

        // A field is disabled only when it is read-only and not required, so a read-only required
        // field stays enabled; duplicate names collapse in the resulting set.
        return detailApp.getFieldSelection().stream()
                .filter(field -> field.getReadOnly() && !field.getRequired())
                .map(QIFieldSelection::getField)
                .collect(Collectors.toSet());
    }
}
