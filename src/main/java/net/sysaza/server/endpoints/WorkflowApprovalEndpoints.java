/*
 * Serves one POST endpoint that takes a list of inline approval entries and looks up the matching
 * WorkList records. For each record it reports whether the named inline approver is the original
 * approver's primary supervisor, a backup in the record's escalation config, or an active
 * delegate. The body is parsed and checked for required fields, and every entry must share the
 * approval type of the first entry: Single, or else Multiple. Each entry drives a filtered
 * WorkList fetch, and each record found adds one document to the InlineWorkflowApprovalResponse
 * list. Any exception, validation ones included, becomes a 404 response.
 */
package net.sysaza.server.endpoints;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.servers.Server;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sysaza.dataaccess.nate.FetchOperation;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.dataaccess.workflow.WorkflowUserUtils;
import net.sysaza.dataaccess.workflow.WorklistDataModel;
import net.sysaza.dataaccess.workflow.approvals.system.WorkflowLogicBlocksSLM;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.server.ProcessUtilities;
import net.sysaza.server.models.requests.WorkflowApprovalRequestBody;
import net.sysaza.server.models.responses.NwApiResponse;
import net.sysaza.server.models.responses.WorkflowApprovalResponseBody;
import net.sysaza.server.request.Request;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@jakarta.ws.rs.Path("")
public class WorkflowApprovalEndpoints extends NwRestEndpointBase implements NwApiRestEndpoint {

    private static final String ENDPOINT_V1_BASE = "/v1/WorkflowApproval/";
    private static final String ENDPOINT_V1_BULK = "/v1/WorkflowApproval/bulk";
    /**
     * Each entry of InlineWorkflowApprovalRequest must carry these keys as non-empty strings; the
     * first two also name the WorkList fields matched by the fetch filter.
     */
    private static final String WORKFLOW_APPROVAL_ID = "WorkflowApprovalId";
    private static final String WORKFLOW_TRANSACTION_ID = "WorkflowTransactionId";
    private static final String INLINE_APPROVER = "InlineApprover";
    private static final String APPROVAL_TYPE = "ApprovalType";

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path(ENDPOINT_V1_BULK)
    @Operation(
            tags = { "Workflow Endpoints" },
            servers = {
                    @Server(description = "API server",
                            url = "https://api-dev.example"),
            },
            security = @SecurityRequirement(name = "bearerAuth"),
            summary = "Inline Bulk and Backup Approval Data",
            description = "Gather Inline Approval Data for Bulk Approving and Backup Approvers",
            requestBody = @RequestBody(
                    description = "Request contains Document 'InlineWorkflowApprovalRequest', containing a List of Documents. Each Document in the List has the following fields:",
                    required = true,
                    content = @Content(schema = @Schema(implementation = WorkflowApprovalRequestBody.class))
            ),
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "OK",
                            content = { @Content(mediaType = "application/json",
                                    schema = @Schema(implementation = WorkflowApprovalResponseBody.class)) }
                    ),
                    @ApiResponse(
                            responseCode = "401",
                            description = "Authentication Error",
                            content = { @Content(mediaType = "application/json",
                                    schema = @Schema(implementation = NwApiResponse.class)) }
                    ),
                    @ApiResponse(
                            responseCode = "404",
                            description = "Error",
                            content = { @Content(mediaType = "application/json",
                                    schema = @Schema(implementation = NwApiResponse.class)) }
                    )
            }
    )
    public Response postWorkflowApprovalData(@Context ContainerRequestContext reqCtx, @Context Request request, String requestBody) {
        return processRestRequest(null, reqCtx, request, ENDPOINT_V1_BULK, nwCtx -> {
            try {
                // The parsed document must contain an InlineWorkflowApprovalRequest list of
                // documents.
                Document inlineWorkflowApprovalRequest = parseDocument(requestBody);
                Document response = inlineWorkflowApprovalResponse(nwCtx, inlineWorkflowApprovalRequest);
                return ProcessUtilities.returnData(200, response.toJson(), null, null);
            } catch (Exception ex) {
                NwServerLogger.trace(() -> "GET - error 404", ex);
                return ProcessUtilities.genericExcept(nwCtx.getLocale(), ex, 404);
            }
        });
    }

    private static Document inlineWorkflowApprovalResponse(NwContext nwCtx, Document request) throws NwException {
        // getList returns null when the key is absent, and the validation below reports that as
        // EMPTY_INLINE_WORKFLOW_REQ.
        List<Document> inlineApprovals = request.getList("InlineWorkflowApprovalRequest", Document.class);
        // Must run first: the index-0 access and the equals calls below rely on a non-empty list
        // whose entries all have an ApprovalType.
        validateWorkflowApprovalRequest(inlineApprovals);
        NateService service = NateService.getService();
        List<Document> inlineWorkflowApprovalResponse;
        // The first entry fixes the mode for the whole batch: any value other than exactly Single
        // selects Multiple, so a first entry of "single" selects Multiple and then fails the
        // per-entry match.
        if (inlineApprovals.get(0).getString(APPROVAL_TYPE).equals("Single")) {
            inlineWorkflowApprovalResponse = findWorkListRecordsAndBackupApprovers(nwCtx, service, inlineApprovals, "Single");
        }else {
            inlineWorkflowApprovalResponse = findWorkListRecordsAndBackupApprovers(nwCtx, service, inlineApprovals, "Multiple");
        }
        return new Document().append("InlineWorkflowApprovalResponse", inlineWorkflowApprovalResponse);
    }

    /**
     * Entries are checked in order, and the first missing or empty field throws, tested as
     * approval ID, then transaction ID, inline approver, approval type; a non-string value makes
     * getString throw ClassCastException instead.
     */
    private static void validateWorkflowApprovalRequest(List<Document> inlineApprovals) throws WorkflowApprovalEndpointException {
        if (inlineApprovals == null || inlineApprovals.isEmpty()) {
            throw new WorkflowApprovalEndpointException(WorkflowApprovalEndpointException.ErrorCode.EMPTY_INLINE_WORKFLOW_REQ);
        }
        for (Document inlineApproval : inlineApprovals) {
            if (StringUtils.isEmpty(inlineApproval.getString(WORKFLOW_APPROVAL_ID))) {
                throw new WorkflowApprovalEndpointException(WorkflowApprovalEndpointException.ErrorCode.EMPTY_WORKFLOW_APPROVAL_ID);
            } else if (StringUtils.isEmpty(inlineApproval.getString(WORKFLOW_TRANSACTION_ID))) {
                throw new WorkflowApprovalEndpointException(WorkflowApprovalEndpointException.ErrorCode.EMPTY_WORKFLOW_TRANSACTION_ID);
            } else if (StringUtils.isEmpty(inlineApproval.getString(INLINE_APPROVER))) {
                throw new WorkflowApprovalEndpointException(WorkflowApprovalEndpointException.ErrorCode.EMPTY_INLINE_APPROVER);
            } else if (StringUtils.isEmpty(inlineApproval.getString(APPROVAL_TYPE))) {
                throw new WorkflowApprovalEndpointException(WorkflowApprovalEndpointException.ErrorCode.EMPTY_APPROVAL_TYPE);
            }
        }
    }

    private static List<Document> findWorkListRecordsAndBackupApprovers(NwContext nwCtx, NateService service, List<Document> inlineApprovals, String singleOrMultiple) throws NwException {
        List<Document> inlineWorkflowApprovalResponse = new ArrayList<>();
        for (Document inlineApproval : inlineApprovals) {
            String inlineApprovalType = inlineApproval.getString(APPROVAL_TYPE);
            // For entries typed Single then Multiple, the mode is Single, so the second entry
            // raises INCORRECT_INLINE_APPROVAL with Multiple and Single, and the results gathered
            // for the first entry are dropped.
            if (!inlineApprovalType.equals(singleOrMultiple)) {
                throw new WorkflowApprovalEndpointException(WorkflowApprovalEndpointException.ErrorCode.INCORRECT_INLINE_APPROVAL, inlineApprovalType, singleOrMultiple);
            }
            String inlineApprovalId = inlineApproval.getString(WORKFLOW_APPROVAL_ID);
            String inlineTransactionId = inlineApproval.getString(WORKFLOW_TRANSACTION_ID);
            // Matches WorkList records whose approval ID and transaction ID both equal the entry's
            // values; an entry with no match adds nothing, and several matches add one document
            // each.
            Document executeQuery = new Document("$and", Arrays.asList(
                    new Document(WORKFLOW_APPROVAL_ID, inlineApprovalId),
                    new Document(WORKFLOW_TRANSACTION_ID, inlineTransactionId)));
            FetchSpecification fetchSpec = new FetchSpecification.Builder()
                    .setTable("WorkList").setFilterCriteria(executeQuery).setApplicationName("WorkListApprovals").build();
            FetchOperation fetch = service.createFetchOperation(nwCtx, fetchSpec);
            // Records are only read here and never written back.
            fetch.setForUpdate(false);
            // try-with-resources closes the result set even if a lookup below throws
            // mid-iteration.
            try (final ResultSet resultSet = fetch.execute(false)) {
                while (resultSet.hasNext()) {
                    final NateRecord doc = resultSet.next();
                    // The record is round-tripped through WorklistDataModel, so the WorkList field
                    // holds the model's serialized form rather than the stored document.
                    WorklistDataModel currentWorklist = NwDataUtils.documentToObject(WorklistDataModel.class, doc.getDataDocument());
                    Document workListAndBackupDoc = new Document();
                    workListAndBackupDoc.append("WorkList", NwDataUtils.objectToDocument(currentWorklist));
                    String inlineApprover = inlineApproval.getString(INLINE_APPROVER);
                    String originalApproverUserId = currentWorklist.getApproverName();
                    // For a DELEGATED item, the original approver is taken from the WorkflowUser
                    // of the first audit trail entry and converted from a user name to an ID.
                    if (currentWorklist.getWorklistStatus().equals("DELEGATED")) {
                        originalApproverUserId = WorkflowUserUtils.getIdFromUserName(nwCtx, currentWorklist.getWorklistAuditTrail().get(0).getString("WorkflowUser"));
                    }
                    // All three checks run and are reported independently; the inline approver is
                    // passed as an ID to the first two and converted to a user name for the
                    // delegate check.
                    boolean isPrimarySupervisor = WorkflowLogicBlocksSLM.containsUsersFromPrimarySupervisor(nwCtx, originalApproverUserId, inlineApprover);
                    boolean isBackupEscalationConfig = WorkflowLogicBlocksSLM.containsEscalationConfigBackupApprovers(nwCtx, currentWorklist.getEscalationConfig(), inlineApprover);
                    boolean isActiveDelegate = WorkflowLogicBlocksSLM.containsActiveDelegate(nwCtx, originalApproverUserId, WorkflowUserUtils.getUsernameFromId(nwCtx, inlineApprover));
                    workListAndBackupDoc.append("PrimarySupervisor", isPrimarySupervisor);
                    workListAndBackupDoc.append("EscalationConfigSupervisor", isBackupEscalationConfig);
                    workListAndBackupDoc.append("ActiveDelegate", isActiveDelegate);
                    inlineWorkflowApprovalResponse.add(workListAndBackupDoc);
                }
            }
        }
        // Order follows the request entries, then fetch order within each entry.
        return inlineWorkflowApprovalResponse;
    }

}
