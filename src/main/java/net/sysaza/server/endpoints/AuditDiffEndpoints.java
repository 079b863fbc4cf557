package net.sysaza.server.endpoints;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.audit.AuditDiffDbUtils;
import net.sysaza.audit.AuditDiffUtils;
import net.sysaza.server.ProcessUtilities;
import net.sysaza.server.request.Request;
import net.sysaza.utilities.NwServerLogger;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Rest endpoints to display the diffs of audit records
 */
@Path("")
public class AuditDiffEndpoints extends DataFetchEndpointsBase {

    /**
     * The {id} segment is the AuditNwId of one audit record, not the nwId of the live record it
     * audits.
     */
    public static final String AUDIT_DIFF_PATH = "/v2/data/{table}/{id}:fetch_audit";

    /**
     * Method constructor.
     */
    public AuditDiffEndpoints() {
        super();
    }

    /**
     * Endpoint call to return the data record and audit info of a single audit record.
     *
     * @param table          The table from which to fetch data.
     * @param auditNwId      The AuditNwId of the audit record to fetch.
     * @param containerReq   The ContainerRequestContext associated with this request.
     * @param request        The Request containing HTTP request parameters.
     *
     * @return The audit record of the given table that has the given AuditNwId, with its diff, in JSON format.
     *         If there are any checked exceptions, return error info.
     */
    @Hidden
    @GET
    @Produces({"application/json"})
    @Path(AUDIT_DIFF_PATH)
    @Operation(tags = {"Audit Diff Endpoints"})
    public Response getAuditFetchDataFromTableWithId(@DefaultValue("") @PathParam("table") String table,
                                                @DefaultValue("") @PathParam("id") String auditNwId,
                                                @Context ContainerRequestContext containerReq,
                                                @Context Request request) {
        return processRestRequest(table, containerReq, request, AUDIT_DIFF_PATH, (ctx) -> {
            Response response;
            try {
                // Both path parameters default to "", so a missing value shows up as empty rather
                // than null; each check names the missing field in its error.
                if (StringUtils.isEmpty(table)) {
                    throw new NwEndpointException(NwEndpointException.ErrorCode.EMPTY_SUPPLIED_TO_FETCH_AUDIT_DATA_REQUEST, "nwTable");
                }

                if (StringUtils.isEmpty(auditNwId)) {
                    throw new NwEndpointException(NwEndpointException.ErrorCode.EMPTY_SUPPLIED_TO_FETCH_AUDIT_DATA_REQUEST, "AuditNwId");
                }

                // A single-record fetch rejects an nwFilter query parameter instead of ignoring
                // it.
                if (containerReq.getUriInfo().getQueryParameters().containsKey("nwFilter")) {
                    throw new NwEndpointException(NwEndpointException.ErrorCode.ATTEMPTED_FILTER_ON_SINGLE_RECORD_REQUEST, "nwFilter");
                }

                // The audit record is read before the security check because the check needs the
                // live record's nwId, which comes from that audit record.
                Document currentRecord = AuditDiffDbUtils.getAuditRecord(ctx, table, auditNwId);
                AuditDiffUtils.checkAllAuditSecurityForSingleRecordFetch(ctx, table, currentRecord.getString("nwId"));

                Document appDataDoc = AuditDiffUtils.getAuditRecordWithDiff(ctx, table, currentRecord);

                Document requiredFields = new Document();
                requiredFields.put("appData", appDataDoc);

                // The body has the shape {"nwTable": table, "records": [{"appData": record with
                // diff}]}, even though there is only one record.
                List<Document> resultList = new ArrayList<>();
                resultList.add(requiredFields);
                Document dataBlock = new Document("nwTable", table);
                dataBlock.put("records", resultList);

                response = ProcessUtilities.returnData(200, ctx.buildReturnData(dataBlock, null).toJson(), null, null);

            } catch (Exception e) {
                // Every exception, including empty parameters, nwFilter and security failures,
                // produces a 404.
                NwServerLogger.trace(() -> "GET - error 404", e);
                response = ProcessUtilities.genericExcept(ctx.getLocale(), e, 404);
            }

            return response;
        });
    }

}
