package net.sysaza.server.endpoints;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.QueryGenerator;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataexport.DataExportListView;
import net.sysaza.server.ProcessUtilities;
import net.sysaza.server.request.Request;
import net.sysaza.utilities.NwServerLogger;

import org.bson.Document;

/**
 * Endpoints supporting exports of data via csv or pdf.
 */
@Path("")
public class DataExportEndpoints extends DataFetchEndpointsBase {

    /**
     * {zone} is declared as a Swagger path parameter on the method because no method argument
     * binds it.
     */
    public static final String  CSV_EXPORT_PATH  = "/{zone}/API/{app}/GenerateReport";
    /**
     * Method constructor.
     */
    public DataExportEndpoints() {
        super();
    }

    /**
     * Endpoint call to export data records in CSV format.
     * @param app             The name of the calling application.
     * @param requestBody     JSON structure describing the report layout.
     * @param containerReq    The ContainerRequestContext associated with this request.
     * @param request         The Request containing HTTP request parameters.
     *
     * @return a CSV-formatted list of data records.
     *         If there are any checked exceptions, return error info.
     */
    @Hidden
    @POST
    @Produces({"application/pdf", "application/csv", "application/vnd.ms-excel"})
    @Consumes({"application/json"})
    @Path(CSV_EXPORT_PATH)
    @Parameter(in = ParameterIn.PATH, name = "zone")
    @Operation(tags = {"Data Export Endpoints"})
    public Response postCSVExport(@DefaultValue("NWINVALID") @PathParam("app") final String app,
                                  final String requestBody,
                                  @Context final ContainerRequestContext containerReq,
                                  @Context final Request request) {
        return csvExport(app, requestBody, containerReq, CSV_EXPORT_PATH, request);
    }

    /**
     * Actually handle a CSV Export request, based on the given request data.
     *
     * @param app            The name of the calling application.
     * @param requestBody    JSON structure describing the report layout.
     * @param containerReq   The ContainerRequestContext associated with this request.
     * @param path           The endpoint (used for logging).
     * @param request         The Request containing HTTP request parameters.
     *
     * @return a CSV-formatted list of data records.
     *         If there are any checked exceptions, return error info.
     */
    private Response csvExport(final String app, final String requestBody, final ContainerRequestContext containerReq,
            final String path, final Request request) {
        // The body is parsed before processRestRequest because the table that call needs comes
        // from the body's "nwTable". A body that cannot be parsed returns 404 in the request's
        // locale before any context exists.
        Document doc ;
        String table ;
        try {
            doc = Document.parse(requestBody);
            // This is null when "nwTable" is absent, and the request is then refused below.
            table = doc.getString("nwTable");
        } catch (Exception ex) {
            NwServerLogger.trace(()-> "Exception:" + requestBody);
            return ProcessUtilities.genericExcept(request.getLocale(), ex, 404);
        }

        return processRestRequest(table, containerReq, request, path, (ctx) -> {
            Response response;
            try {
                BdmProcessor bdm = BdmProcessor.createBdmProcessor(ctx, table);
                // Export permission is checked against the table's security group before the app
                // name and body are validated.
                if (!ctx.getPermRole().authorizeExport(ctx, table, bdm.getSecurityGroup())) {
                    return notAuthorized(ctx.getLocale());
                } else {
                    // Only the app "ReportGenerator" is accepted. The path default "NWINVALID"
                    // never matches.
                    if (!app.equals("ReportGenerator") || doc.getString("nwTable") == null){
                        return ProcessUtilities.genericExcept(ctx.getLocale(),
                                new NwDataExportEndpointsException(NwDataExportEndpointsException.ErrorCode.INVALID_REQUEST), 404);
                    } else {
                        try {
                            FetchSpecification fetchSpec = EndpointUtils.buildFetchSpecFromSelector(ctx, doc, false);
                            QueryGenerator query = new QueryGenerator(fetchSpec.getFilterCriteria(), fetchSpec.getSortOrder(),
                                    null, null, 0,10, false, false);
                            String application  = containerReq.getHeaderString("Application");
                            // Content-Type is set to application/csv, even though the endpoint
                            // also declares pdf and Excel types. The file is always named
                            // dataexport.csv.
                            response = Response.status(200)
                                    .entity(new DataExportListView(getJwtToken(), doc, query, application))
                                    .header("Content-Disposition", "inline; filename=" + "dataexport.csv" + ";")
                                    .header("Content-Type", "application/csv").build();

                        } catch (Exception ex) {
                            NwServerLogger.trace(() -> "Request error 404: ", ex);
                            response = ProcessUtilities.genericExcept(ctx.getLocale(), ex, 404);
                        }

                        return response;
                    }
                }
            } catch (Exception e1) {
                // Every failure, including an unknown table, returns 404.
                NwServerLogger.trace(()-> "Request error 404: ", e1);
                return ProcessUtilities.genericExcept(ctx.getLocale(), e1, 404);
            }
        });

    }

}
