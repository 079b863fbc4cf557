/*
 * Runs a caller-supplied list of logic blocks over a batch of records from one table and returns
 * the resulting records, or errors, as JSON. The PUT handler passes the table and raw body to
 * runLogicBlock through processMutationRequest. runLogicBlock validates the request and may hand a
 * debug request off to a batch job. Otherwise it prepares the NATE container and picks a
 * header/detail, container-per-record or single-container path. Each record goes through
 * processRecord, which chains the logic blocks by feeding each block's output data and version to
 * the next, then fetches or pushes the result. The NwContext is shared state throughout, carrying
 * the error document, UI hints, NATE id and transaction commit or rollback.
 */
package net.sysaza.server.endpoints;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.servers.Server;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.sysaza.dataaccess.ApplicationProcessor;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.ClientTableLookupTypes;
import net.sysaza.dataaccess.nate.DataChangeListener;
import net.sysaza.dataaccess.nate.FetchOperation;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateDisposition;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.debugging.LogicBlockDebugJobSubmission;
import net.sysaza.generationrules.main.LogicBlockUtilities;
import net.sysaza.logicblocks.lbcaller.LogicBlockDidntRunOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockInputDefault;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockService;
import net.sysaza.logicblocks.lbcaller.LogicBlockServiceOptions;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.server.ProcessUtilities;
import net.sysaza.server.models.NwFilter;
import net.sysaza.server.models.requests.LogicBlockEndpointRequestBody;
import net.sysaza.server.models.responses.NwApiResponse;
import net.sysaza.server.models.responses.business_data.BusinessDataApiResponse;
import net.sysaza.server.models.responses.business_data.NwChildDataBlock;
import net.sysaza.server.models.responses.business_data.NwChildrenNwIds;
import net.sysaza.server.models.responses.business_data.NwLogicBlock;
import net.sysaza.server.models.responses.business_data.NwRecordBase;
import net.sysaza.server.models.responses.business_data.NwRecordWithChildren;
import net.sysaza.server.request.Request;
import net.sysaza.utilities.InterfaceHints;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.NwUtilities;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The class path is empty, so the full route comes only from the method-level path template.
 */
@Path("")
public class LogicBlockEndpoints extends MutationEndpointBase implements NwApiRestEndpoint  {

    // Use non-synthetic key as an identifier for records that do not have nwId  (e.g. records without nwId keyed here as NewRecord1, NewRecord2 correspondingly)
    private static final String RECORD_TO_BE_INSERTED_FLAG = "NewRecord";

    /**
     * Checked in performRecordChecks only after every record passed its null checks, so a request
     * with 101 valid records fails with ENDPOINT_MAXIMUM_EXCEEDED naming "records".
     */
    static final int MAX_RECORDS = 100;                 // Maximum records (total) per endpoint request
    /**
     * Checked in performLogicBlockChecks; a request with 21 logic blocks is rejected before any
     * block runs.
     */
    private static final int MAX_LOGICBLOCKS = 20;      // Maximum number of Logic Blocks per endpoint request

    /**
     * The {table} segment is read back as the "table" path parameter in runLogicBlocksWithTable;
     * ":execute" is a literal suffix of the route.
     */
    public static final String ENDPOINT_LB_EXECUTE_V2 = "/v2/LogicBlocks/{table}:execute";

    // Describes the items collected from the record processing
    static class ResponseItems {
        /**
         * Filled by processRecord in the order records are processed. In the single-container
         * path, it is replaced by a list of refetched records after a container commit.
         */
        List<NateRecord> processedRecords = new ArrayList<>();
    }

    /**
     * Mutable bundle of per-record arguments for processRecord, which overwrites the record field
     * when a pre-run NATE fetch replaces the incoming record.
     */
    static class ProcessRecordInputs {
        LogicBlockEndpointRequestBody requestBody;
        String table;
        NwRecordWithChildren record;
        Document nwFilter;

        ProcessRecordInputs(LogicBlockEndpointRequestBody body, String tbl, NwRecordWithChildren rec, Document f) {
            requestBody = body;
            table = tbl;
            record = rec;
            nwFilter = f;
        }
    }

    /**
     * Pairs a logic block's output with the version to feed the next block: either the block's
     * input version, or the base version of the last update the block made to the record.
     */
    record ProcessLogicBlockOutputs(LogicBlockOutput lbOutput, String version) {}
    
    /**
     * The body arrives as a raw string and is parsed by parseDocument inside runLogicBlock, so
     * malformed JSON is reported from there and not by the JAX-RS layer.
     */
    @PUT
    @Consumes("application/json")
    @Produces("application/json")
    @Path(ENDPOINT_LB_EXECUTE_V2)
    @Operation(
            tags = {"Logic Blocks Endpoints"},
            servers = @Server(description = "API server", url = "https://api-dev.example"),
            security = @SecurityRequirement(name = "bearerAuth"),
            summary = "Run logic blocks",
            description = "Run logic blocks over a set of a records",
            parameters = {
                    @Parameter(
                            in = ParameterIn.PATH,
                            name = "table",
                            description = "The name of the table over which the logic blocks are built",
                            examples = @ExampleObject(
                                    summary = "Table name short",
                                    name = "Table name long",
                                    value = "<tableName>")),
                    @Parameter(
                            in=ParameterIn.QUERY,
                            name="nwNateId",
                            description = "Identifies the NATE container to be used, if any.")
            },
            requestBody = @RequestBody(
                    content = @Content(
                            schema = @Schema(implementation = LogicBlockEndpointRequestBody.class))),
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "OK",
                            content = @Content(mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(implementation = BusinessDataApiResponse.class ))
                    ),
                    @ApiResponse(
                            responseCode = "401",
                            description = "Authentication Error",
                            content = @Content(mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(implementation = NwApiResponse.class ))
                    ),
                    @ApiResponse(
                            responseCode = "404",
                            description = "Error",
                            content = @Content(mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(implementation = NwApiResponse.class))
                    )})
    public Response runLogicBlocksWithTable(String requestBody,
                                            @Context ContainerRequestContext reqCtx,
                                            @Context Request req) {
        // Get table name from Path Parameters
        String table = reqCtx.getUriInfo().getPathParameters().getFirst("table");

        // The lambda captures the table and raw body, so processMutationRequest only has to supply
        // the NwContext.
        return processMutationRequest(table, reqCtx, req, ENDPOINT_LB_EXECUTE_V2,
                nwCtx -> runLogicBlock(nwCtx, table, requestBody));
    }

    /**
     * Validates the request, then either submits a debug job or runs the logic blocks on the
     * chosen path and returns status 200 with the data block. An NwException from any step becomes
     * a 404 carrying the context's return data with the exception's errors. Any other exception
     * goes to genericExcept, also as a 404.
     */
    public static Response runLogicBlock(NwContext nwCtx, String table, String requestBody) {
        // Declared outside the try so the NwException handler can pass it to
        // optionalRemoveNateContainer; it is still null when the failure happens before the body
        // is mapped.
        LogicBlockEndpointRequestBody request = null;
        try {
            // StringUtils.isEmpty treats both null and "" as empty.
            if (StringUtils.isEmpty(table)) {
                throw new NwEndpointException(NwEndpointException.ErrorCode.EMPTY_TABLE_SUPPLIED_TO_LOGIC_BLOCK_REQUEST);
            }
            // Read from the BDM before the body is parsed; the flag picks the header/detail
            // processing path and switches on the header/detail checks in both record and logic
            // block validation.
            boolean isHd = isHeaderDetail(nwCtx, table);
            Document lbRequestDoc = parseDocument(requestBody);
            request = NwDataUtils.documentToObject(LogicBlockEndpointRequestBody.class, lbRequestDoc);
            NwFilter filter = request.getNwFilter();
            // The typed filter object loses custom filter elements, so the raw "nwFilter"
            // sub-document is copied back in and later used as the filter passed to each logic
            // block.
            if (filter != null) {
                // Insert the raw filter document in the into the request body, as the DocumentToObject call above does not maintain all custom filter elements
                request.getNwFilter().setFilterDoc(lbRequestDoc.get("nwFilter", Document.class));
            }

            // Record checks run before the logic block checks because the debug check reads the
            // records, including records.get(0) for header/detail, which performRecordChecks has
            // guaranteed non-null.
            performRecordChecks(request, isHd);
            // The NATE checks receive a fresh document form of the typed request, not the raw body
            // document.
            performNateChecks(nwCtx, NwDataUtils.objectToDocument(request));
            performContainerPerRecordNateChecks(nwCtx, NwDataUtils.objectToDocument(request));
            performLogicBlockChecks(request, isHd);

            // If any block is flagged for debug and the context has no "debugHandler" property,
            // nothing runs here: the raw request document is submitted as a debug batch job and
            // only its session id is returned. A context that already has a debug handler falls
            // through and runs the blocks normally.
            if (request.getLogicBlocks().stream().anyMatch(NwLogicBlock::getDebug) && !nwCtx.hasProperty("debugHandler")) {
                String debugSessionId = LogicBlockDebugJobSubmission.submitDebugBatchRequest(nwCtx, lbRequestDoc, table);
                return ProcessUtilities.returnData(200,
                        nwCtx.buildReturnData(new Document(), null).append("DebugSession", debugSessionId).toJson(),
                        null, null);
            }

            // Each optional NATE step gets its own document conversion of the request and decides
            // from that whether to act.
            NateUtilities.optionalCreateNateContainer(nwCtx, NwDataUtils.objectToDocument(request));
            NateUtilities.optionalStoreClientState(nwCtx, NwDataUtils.objectToDocument(request));
            NateUtilities.optionalSetContainerType(nwCtx, NwDataUtils.objectToDocument(request));

            // A request that creates a container but does not commit it commits the transaction
            // now. This makes the container setup durable before record processing, whose error
            // path calls rollback.
            if (request.isCreateContainer() && !request.isCommitContainer()) {
                nwCtx.commit();
            }

            ResponseItems responseItems;
            // Header/detail tables always take the HD path, whatever the container-per-record flag
            // says.
            if (isHd) {
                responseItems = LogicBlockEndpointsHDUtils.processHd(nwCtx, request, table);
            } else {
                if (request.isContainerPerRecord()) {
                    responseItems = processRecordsContainerPerRecord(nwCtx, request, table);
                   }  else {
                    responseItems = processRecordsSingleContainer(nwCtx, request, table);
                }
            }

            // Process all results to build Response body
            Document responseDataDoc = ResponseUtilities.buildDataBlock(nwCtx, table, responseItems.processedRecords);
            // The data block is wrapped with the context's return data, with no exception
            // attached.
            Document responseDoc = nwCtx.buildReturnData(responseDataDoc, null);

            return ProcessUtilities.returnData(200, responseDoc.toJson(), null, null);
        } catch (NwException ex) {
            // Clears the context's NATE id only if this request both created and committed the
            // container; request is null-safe here.
            optionalRemoveNateContainer(nwCtx, request);
            NwServerLogger.verbose(() ->"Logic Blocks - error 404");
            return ProcessUtilities.returnData(404,
                    nwCtx.buildReturnData(null, ex).toJson(), null, null);
        } catch (Exception ex) {
            // Unlike the NwException branch, this path leaves the context's NATE id untouched.
            return ProcessUtilities.genericExcept(nwCtx.getLocale(), ex, 404);
        }
    }

    // Run the logic blocks for all records in a single NATE container
    static ResponseItems processRecordsSingleContainer(NwContext nwCtx, LogicBlockEndpointRequestBody requestBody, String table) throws NwException {

        // Read once before any pushes, so the branches below and the final commit test all use the
        // same container state.
        boolean hasNate = nwCtx.hasNateContainer();
        Map<String, NwRecordWithChildren> recordMap;
        // With a pre-run push, the map first keys the records that already have an nwId. Every
        // record is then pushed and the pushed copies are merged in, replacing same-nwId entries.
        // For example, A(nwId "1") and B(no nwId) give {1:A} and then {1:A', x:B'}, where x is the
        // nwId in B's pushed data. Pushed records whose data still lacks an nwId are left out.
        if (requestBody.isPreRunNatePush() && hasNate) {
            recordMap = getRecordNwIds(requestBody.getRecords(), false);
            List<NwRecordWithChildren> pushedRecords = doRecordsNatePush(nwCtx, table, requestBody.getRecords());
            Map<String, NwRecordWithChildren> pushedRecordMap = getRecordNwIds(pushedRecords, false);
            recordMap.putAll(pushedRecordMap);
        } else if (requestBody.isPreRunNatePush()) {
            throw new NwEndpointException(NwEndpointException.ErrorCode.NATE_PUSH_REQUESTED_WITHOUT_NATE);
        } else {
            // Without a push, records lacking an nwId are kept under keys NewRecord1, NewRecord2
            // and so on, so they still run.
            recordMap = getRecordNwIds(requestBody.getRecords(), true);
        }

        List<String> recordNwIds = new ArrayList<>(recordMap.keySet());
        // Processing order is randomized, and the response list follows the same shuffled order.
        Collections.shuffle(recordNwIds);
        ResponseItems responseItems = new ResponseItems();

        for (String recordNwId : recordNwIds) {
            NwRecordWithChildren record = recordMap.get(recordNwId);
            // When a fetch or push is requested but there is no container, decodeVersion still
            // runs on the client-supplied record.
            if ((requestBody.isPreRunNateFetch() || requestBody.isPreRunNatePush()) && hasNate) {
                // No action required, record version is already encoded
            } else {
                record.decodeVersion();
            }
            // The same raw filter document is passed for every record.
            Document filterDoc = null;
            if (requestBody.getNwFilter() != null) {
                filterDoc = requestBody.getNwFilter().getFilterDoc();
            }
            // An NwException from processRecord is not caught here; it stops the remaining records
            // and reaches runLogicBlock's 404 handler.
            processRecord(nwCtx, new ProcessRecordInputs(requestBody, table, record, filterDoc), responseItems);
        }

        // Attempt to commit NATE container only if it is set and the return document has no errors
        if (requestBody.isCommitContainer() && !contextHasErrors(nwCtx) && !recordsHaveErrors(responseItems.processedRecords) && hasNate) {
            // Commit NATE container and refetch the processed records.
            NateUtilities.optionalCommitNateContainer(nwCtx, new Document("commitContainer", true));
            // Refetching after the container commit returns the committed state, with each
            // record's error messages copied across. A record missing from NATE throws
            // ID_NOT_FOUND. Records without an nwId are passed through unchanged.
            List<NateRecord> refetchedRecords = new ArrayList<>();
            for (NateRecord record : responseItems.processedRecords) {
                NateRecord refetchedRecord = refetchRecordWithErrors(nwCtx, table, record);
                refetchedRecords.add(refetchedRecord);
            }
            responseItems.processedRecords = refetchedRecords;
        }

        // If errors exist for the context or any of the records, roll back the uncommitted changes.
        // Committing the context otherwise to preserve all pushes.
        if (!contextHasErrors(nwCtx) && !recordsHaveErrors(responseItems.processedRecords)) {
            nwCtx.commit();
        } else {
            // The NATE id is cleared only if the request both created and committed the container.
            nwCtx.rollback("");
            optionalRemoveNateContainer(nwCtx, requestBody);
        }

        return responseItems;
    }

    /**
     * Gives each record its own new NATE container and transaction outcome. A record that runs
     * without errors has its container and the transaction committed. Otherwise its errors are
     * attached to it, the container is deleted and the transaction is rolled back. An NwException
     * for one record is recorded in the error document and the loop moves on to the next record.
     */
    private static ResponseItems processRecordsContainerPerRecord(NwContext nwCtx, LogicBlockEndpointRequestBody requestBody, String table) throws NwException {
        // Records without an nwId are included under NewRecord keys, so they also get a container.
        Map<String, NwRecordWithChildren> recordMap = getRecordNwIds(requestBody.getRecords(), true);
        List<String> recordNwIds = new ArrayList<>(recordMap.keySet());
        Collections.shuffle(recordNwIds);
        ResponseItems responseItems = new ResponseItems();

        for (String recordNwId : recordNwIds) {
            NwRecordWithChildren record = recordMap.get(recordNwId);
            // The container is created before the fallback record is built, so it exists even when
            // the push or fetch below fails.
            NateUtilities.createNateContainer(nwCtx);
            NateRecord nateRec = new NateRecord.Builder()
                    .disposition(NateDisposition.PRISTINE)
                    .dataDocument((Document) record.getAppData())
                    .build();
            try {
                if (requestBody.isPreRunNatePush()) {
                    // The push result replaces the record, so its version is taken as it comes
                    // from NATE and is not decoded.
                    record = new NwRecordWithChildren(doRecordNatePush(nwCtx, table, record));
                } else  if (!requestBody.isPreRunNateFetch()) {        // Don't need this step if we're going to fetch from NATE
                    record.decodeVersion();
                }

                Document filterDoc = null;
                if (requestBody.getNwFilter() != null) {
                    filterDoc = requestBody.getNwFilter().getFilterDoc();
                }
                // processRecord returns null when a logic block deleted the record.
                nateRec = processRecord(nwCtx, new ProcessRecordInputs(requestBody, table, record, filterDoc), responseItems);
                // Commit only if there are no errors.
                if (!contextHasErrors(nwCtx) && !recordsHaveErrors(Collections.singletonList(nateRec))) {
                    NateUtilities.commitNateContainer(nwCtx, false);
                    // nateRec can be null after a deletion, so the refetch is skipped.
                    if (nateRec != null) {
                        // Refetch the committed record to get its new version.
                        nateRec = refetchRecordWithErrors(nwCtx, table, nateRec);
                    }
                    // The transaction is committed only after the container commit and refetch
                    // have succeeded.
                    nwCtx.commit();
                }
            } catch (NwException ex) {
                // The exception is turned into context errors, and the loop continues with the
                // next record instead of aborting.
                nwCtx.getErrorDoc().addAll(ex.getMessageList(nwCtx.getLocale())); // Copy errors in ex to the context's error document.
             }
            // Runs on both success and failure: the collected errors move onto the record, and if
            // it now has errors the container is deleted and the transaction rolled back.
            if (nateRec != null) {
                containerPerRecordAddAndRollBackErrors(nwCtx, nateRec);
            }
        }
        return responseItems;
    }

    // Pre-fetch (if required), run the logic blocks, then fetch or push the result.
    private static NateRecord processRecord(NwContext nwCtx, ProcessRecordInputs inputs, ResponseItems responseItems) throws NwException {

        // Returns the incoming record unchanged unless a pre-run fetch was requested, in which
        // case the NATE copy replaces it.
        inputs.record = doOptionalPreRunNateFetch(nwCtx, inputs.table, inputs.record, inputs.requestBody.isPreRunNateFetch());
        Document dataDoc = (Document) inputs.record.getAppData();
        if (dataDoc == null) {
            throw new NwEndpointException(NwEndpointException.ErrorCode.DATA_DOC_NOT_FOUND);
        }
        // performRecordChecks only requires a version when an nwId is present, so a new record
        // that neither a push nor a fetch gave a version fails here.
        String inputVersion = inputs.record.getVersion();
        if (inputVersion == null) {
           throw new NwEndpointException(NwEndpointException.ErrorCode.EMPTY_SUPPLIED_TO_LOGIC_BLOCK_REQUEST, "version");
        }

        // One builder is reused across blocks: schema, filter and sort stay fixed, and only data
        // and version are reset for each block.
        LogicBlockInputDefault.Builder lbInput = new LogicBlockInputDefault.Builder()
                .setInputRecordSchemaName(inputs.table)
                .setReceivedFilter(inputs.nwFilter)
                .setReceivedSort(inputs.requestBody.getNwSort());
        // The mode follows the record's disposition; processLogicBlock then sets the block name on
        // this same builder for each call.
        LogicBlockServiceOptions.Builder lbOptionsBuilder = new LogicBlockServiceOptions.Builder()
                .setLbMode(getLbModeFromDisposition(inputs.record.getNateDisposition()));

        // Tracks whether the record was deleted or updated during the run; its flags choose
        // between the deleted branch and the fetch-or-push branch.
        RecordChangeListener changeListener = new RecordChangeListener(nwCtx, inputs.table, inputs.record.getNwId(), false);
        Document processingRecordData = dataDoc;
        String processingRecordVersion = inputVersion;

        try {
            // Blocks are chained. For L1 then L2, L1 gets the record data and input version v. If
            // L1 updated the record and the update's base version was w, L2 gets L1's output data
            // and version w; otherwise L2 gets version v again.
            for (NwLogicBlock logicBlock : inputs.requestBody.getLogicBlocks()) {
                lbInput.setInputRecordData(processingRecordData).setInputRecordVersion(processingRecordVersion);
                ProcessLogicBlockOutputs processLogicBlockOutputs = processLogicBlock(nwCtx, inputs.record.getNwId(), lbInput.build(), lbOptionsBuilder, logicBlock);

                LogicBlockOutput lbOutput = processLogicBlockOutputs.lbOutput;
                processingRecordData = lbOutput.getOutputRecordData(); // Either the output record data from the LB call, or the last version we know about.
                processingRecordVersion = processLogicBlockOutputs.version;
            }
        } finally {
            // Removed in finally, so the listener does not outlive this record even when a block
            // throws.
            NateService.getService().removeDataChangeListener(nwCtx, changeListener);
        }

        // Encoded once after all blocks have run; postRunFetchOrPush decodes it again for the
        // record's base version.
        String finalEncodedVersion =  NwUtilities.encodeVersion(processingRecordVersion);
        boolean deleted = changeListener.isDeleted();
        NateRecord nateRec = null;

        if (!deleted) {
            // Fetch or push the record depending on the UI hints and whether the logic blocks updated it
            nateRec = postRunFetchOrPush(nwCtx, inputs, processingRecordData, finalEncodedVersion, changeListener.isUpdated());

            // Lookups are loaded into the record's data document only when the context names an
            // application.
            populateTableLookups(nwCtx, inputs.requestBody.getTlType(), nwCtx.getApplication(), inputs.table, nateRec);
            // The errors collected in the context during this record's run are handed to
            // addAndClearErrorMessages with the record before it joins the response list.
            addAndClearErrorMessages(nwCtx, nateRec);
            responseItems.processedRecords.add(nateRec);

        } else {
            nwCtx.getErrorDoc().clear(); // The record was deleted; drop the collected error messages.
        }

        return nateRec;
    }

    // Checks whether any of the interface hints contains the given hint type
    static boolean checkForUIHint(@NonNull Collection<InterfaceHints> interfaceHints, @NonNull String lookFor) {
        // Null hint-type lists are skipped. For example, hints with types ["RefreshDisplay"] and
        // null, searched for "RefreshDisplay", return true.
        return interfaceHints.stream()
                .map(InterfaceHints::getHintTypes)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .anyMatch(lookFor::equals);
     }

    // Check the UI hints and the update state to trigger a post run fetch or push. Returns a record built from
    // processingRecordData, the pushed record, or the record fetched from NATE.
    static NateRecord postRunFetchOrPush(NwContext nwCtx, ProcessRecordInputs inputs, Document processingRecordData, String finalEncodedVersion, boolean updated) throws NwException {
        // Both flags come from the context's UI hints document, which processLogicBlock fills from
        // each block's output.
        boolean refreshDisplay = checkForUIHint(nwCtx.getUiHintsDoc(), "RefreshDisplay");
        boolean driverDocChanged =  checkForUIHint(nwCtx.getUiHintsDoc(), "RecordUpdated");

        NateDisposition preLBDisposition = inputs.record.getNateDisposition();
        // Default result built from the final block data: the disposition is the one the record
        // had before the blocks ran, or PRISTINE if none, and the base version is the decoded
        // final version.
        NateRecord nateRec = new NateRecord.Builder()
                .nwId(processingRecordData.getString("nwId"))
                .dataDocument(processingRecordData)
                .disposition(preLBDisposition == null ? NateDisposition.PRISTINE : preLBDisposition)
                .baseVersion(NwUtilities.decodeVersion(finalEncodedVersion))
                .table(inputs.table)
                .build();

            // Without an nwId on the processed record or without a container, the built record is
            // returned. Without RefreshDisplay, it is pushed when the RecordUpdated hint is set or
            // the listener saw an update. With RefreshDisplay and no container commit requested,
            // it is fetched fresh. With RefreshDisplay and a commit requested, the built record is
            // returned as is.
            if (!StringUtils.isEmpty(inputs.record.getNwId()) && nwCtx.hasNateContainer()) {
                if (!refreshDisplay) {
                    if (driverDocChanged || updated) {
                        // The push sends the final block data with the encoded final version.
                        nateRec = doRecordNatePush(nwCtx, inputs.table,  new NwRecordWithChildren(processingRecordData, finalEncodedVersion, null, null, null));
                    }
                } else if (!inputs.requestBody.isCommitContainer()) {
                    // The fetch is keyed on the record's data from before the logic blocks ran
                    // (its nwId and any join keys), not on the block output.
                    nateRec = fetchOne(nwCtx, inputs.table, (Document) inputs.record.getAppData());
                    if (nateRec == null) {
                        NwException e = new NwEndpointException(NwEndpointException.ErrorCode.ID_NOT_FOUND, inputs.table);
                        NwServerLogger.warning(() -> "The nwId " + inputs.record.getNwId() + " could not be found in the table " + inputs.table + ".", e);
                        throw e;
                    }
                }
            }
        return nateRec;
    }


    /**
     * Runs one logic block with a listener on the target record. The block's errors and UI hints
     * are merged into the context. An NwException is also folded into the error document and does
     * not propagate, leaving a did-not-run output. Runtime and other exceptions are rethrown.
     */
    static ProcessLogicBlockOutputs processLogicBlock(NwContext nwCtx, String recordNwId, LogicBlockInput lbInput, LogicBlockServiceOptions.Builder lbOptionsBuilder, NwLogicBlock logicBlock)
            throws NwException {

        String logicBlockName = logicBlock.getLogicBlockName();
        // Errors are requested as exceptions, so a failing block lands in the NwException handler
        // below.
        lbOptionsBuilder.setLogicBlockName(logicBlockName).setThrowErrorsAsException(true);
        RecordUpdateListener listener = new RecordUpdateListener(lbInput.getInputRecordSchemaName(), recordNwId);
        NateService.getService().addDataChangeListener(nwCtx, listener);

        // Keeps the input data as output, so a block that throws an NwException hands its
        // unchanged input on to the next block.
        LogicBlockOutput lbOutput = new LogicBlockDidntRunOutput(lbInput.getInputRecordData()); // assume the lb didn't run unless told otherwise below

        // Captured before the try so the logging lambdas can use it.
        Locale locale = nwCtx.getLocale();
        try {
            // The context's object is set to the block name before the block executes.
            nwCtx.setObject(logicBlockName);
            lbOutput = LogicBlockService.getService().execute(nwCtx, lbInput, lbOptionsBuilder.build());
            nwCtx.getErrorDoc().addAll(lbOutput.getErrorMessages());
            nwCtx.getUiHintsDoc().addAll(lbOutput.getUiHints());
        } catch (NwException ex) {
            NwServerLogger.trace(() -> "Exception in Logic block call: " + ex.getJsonMessages(locale), ex);
            nwCtx.getErrorDoc().addAll(ex.getMessageList(locale));
        } catch (NwRuntimeException ex) {
            // A runtime exception is converted and rethrown with no extra message; other
            // exceptions also gain LOGIC_BLOCK_SYSTEM_ERROR naming the block.
            throw NwException.checkException(ex);
        } catch (Exception ex) {
            NwServerLogger.trace(() -> "Exception in Logic block call: " + ex.getMessage(), ex);
            throw NwException.checkException(ex)
                    .addFormattedErrorMessage(NwEndpointException.ErrorCode.LOGIC_BLOCK_SYSTEM_ERROR, new String[]{logicBlockName});
        } finally {
            // Always removed, so one block's listener cannot record updates made by the next
            // block.
            NateService.getService().removeDataChangeListener(nwCtx, listener);
        }

        // Keep the input version unless the logic block succeeded and the listener saw an update of the record,
        // in which case the base version of that update is used.
        String baseVersion = lbInput.getInputRecordVersion();
        if (lbOutput.isSuccess() && listener.getLastVersion() != null) {
            baseVersion = listener.getLastVersion().getBaseVersion();
        }

        return new ProcessLogicBlockOutputs(lbOutput, baseVersion);
    }

    // Need to get header detail status from bdm file
    static boolean isHeaderDetail(NwContext nwCtx, String table) throws NwException {
        // Builds a BDM processor for the table on each call; fetchOne builds another for the join
        // check.
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);
        return bdm.getHeaderDetail();
    }

    private static void performRecordChecks(LogicBlockEndpointRequestBody request, boolean isHd) throws NwEndpointException {
        // Only the first element is checked for null here; the loop below checks the rest.
        boolean hasRecords = request.getRecords() != null && !request.getRecords().isEmpty() && request.getRecords().get(0) != null;

        if (!hasRecords) {
            throw new NwEndpointException(NwEndpointException.ErrorCode.EMPTY_SUPPLIED_TO_LOGIC_BLOCK_REQUEST, "records");
        }

        for (NwRecordWithChildren record : request.getRecords()) {
            if (record == null) {
                throw new NwEndpointException(NwEndpointException.ErrorCode.RECORD_NOT_FOUND);
            }
            if (record.getAppData() == null) {
                throw new NwEndpointException(NwEndpointException.ErrorCode.EMPTY_SUPPLIED_TO_LOGIC_BLOCK_REQUEST, "appData");
            }
            // A version is only mandatory for records with an nwId; records meant for insertion
            // may omit it.
            if (record.getVersion()==null && StringUtils.isNotEmpty(record.getNwId())) {
                throw new NwEndpointException(NwEndpointException.ErrorCode.EMPTY_SUPPLIED_TO_LOGIC_BLOCK_REQUEST, "version");
            }
        }

        // The count check comes after the per-record checks, so 150 records with a null at index 5
        // fail with RECORD_NOT_FOUND, not with the maximum error.
        if (request.getRecords().size() > MAX_RECORDS) {
            throw new NwEndpointException(NwEndpointException.ErrorCode.ENDPOINT_MAXIMUM_EXCEEDED, Integer.toString(MAX_RECORDS), "records");
        }

        // Header/detail checks run last, on a list already known to be non-empty and null-free.
        if (isHd) {
            LogicBlockEndpointsHDUtils.performHDRecordChecks(request);
        }
    }

    // Checks that logic blocks have non-null values, do not exceed maximum number of logic blocks, and that only the last one is debugged.
    private static void performLogicBlockChecks(LogicBlockEndpointRequestBody request, boolean isHd) throws NwEndpointException {
        List<NwLogicBlock> logicBlocks = request.getLogicBlocks();
        if (logicBlocks == null || logicBlocks.isEmpty() || logicBlocks.get(0) == null) {
            throw new NwEndpointException(NwEndpointException.ErrorCode.EMPTY_SUPPLIED_TO_LOGIC_BLOCK_REQUEST, "logicBlocks");
        }

        if (logicBlocks.size() > MAX_LOGICBLOCKS) {
            throw new NwEndpointException(NwEndpointException.ErrorCode.ENDPOINT_MAXIMUM_EXCEEDED, Integer.toString(MAX_LOGICBLOCKS), "logicBlocks");
        }

        // Every block except the last is checked. With three blocks, indexes 0 and 1 must not be
        // debugged, while index 2 may be.
        for (NwLogicBlock logicBlock : logicBlocks.subList(0, logicBlocks.size() - 1)) {
            if (logicBlock.getDebug()) {
                throw new NwEndpointException(NwEndpointException.ErrorCode.MULTIPLE_DEBUG_LOGIC_BLOCKS);
            }
        }

        boolean debug = logicBlocks.get(logicBlocks.size() - 1).getDebug();
        if (debug) {
            // Only a single record may be debugged at a time
            List<NwRecordWithChildren> records = request.getRecords();
            // For header/detail these are the child nwIds; otherwise only records with an nwId
            // count. For example, two records where one lacks an nwId give a size of 1 and are
            // allowed.
            List<String> recordNwIds = getRecordsToActUpon(records, isHd);
            if (recordNwIds.size() > 1) {
                throw new NwEndpointException(NwEndpointException.ErrorCode.MULTIPLE_DEBUG_RECORDS);
            }
        }
    }

    /**
     * Returns an empty list when there are no records or the first is null; otherwise each record
     * is pushed in list order.
     */
    private static List<NwRecordWithChildren> doRecordsNatePush(NwContext nwCtx, String table, List<NwRecordWithChildren> records) throws NwException {
        List<NwRecordWithChildren> pushedRecords = new ArrayList<>();
        if (records == null || records.isEmpty() || records.get(0) == null) {
            return pushedRecords;
        }

        for (NwRecordWithChildren record : records) {
            pushedRecords.add(new NwRecordWithChildren(doRecordNatePush(nwCtx, table, record)));
        }
        return pushedRecords;
    }

    /**
     * The presence of "nwId" in appData decides between update and insert, and the whole record is
     * converted to a document for the call. An update keeps the disposition supplied with the
     * record when there is one; an insert keeps the disposition the insert returned.
     */
    static @NonNull NateRecord doRecordNatePush(NwContext nwCtx, String table, NwRecordWithChildren record) throws NwException {
        Document recordAppData = (Document) record.getAppData();
        boolean hasNwId = false;
        if (recordAppData != null) {
            hasNwId = recordAppData.getString("nwId") != null;
        }

        NateRecord result;
        if (hasNwId) {
            result = updateRecord(nwCtx, table, NwDataUtils.objectToDocument(record), false);
            // Keep the disposition supplied with the record
            NateDisposition nateDisp = record.getNateDisposition();
            if (nateDisp != null) {
                result.setDisposition(nateDisp);
            }
        } else {
            result = insertRecord(nwCtx, table, NwDataUtils.objectToDocument(record), false);
        }
        return result;
    }

    /**
     * The errors are moved onto the record first, so the error check below sees them; any error
     * deletes the current container and rolls back the transaction.
     */
    private static void containerPerRecordAddAndRollBackErrors(@NonNull NwContext nwCtx, @NonNull NateRecord nateRec) throws NwException {
        addAndClearErrorMessages(nwCtx, nateRec);
        if (recordsHaveErrors(Collections.singletonList(nateRec))) {
            if (nwCtx.hasNateContainer()) {
                NateService.getService().deleteContainer(nwCtx, nwCtx.getNateId());
            }
            nwCtx.rollback("");
        }
    }

    // Collect the nwIds of the records to act upon: for header/detail requests the child records of the header,
    // otherwise the supplied records.
    static List<String> getRecordsToActUpon(List<NwRecordWithChildren> records, boolean isHd) {
        // The HashSet removes ids present both in childrenNwIds and in the child records, and does
        // not keep their order. For header/detail, only the first record is read, as the header.
        Set<String> returnRecords = new HashSet<>();
        if (isHd){
            NwRecordWithChildren headerRecord = records.get(0);
            if (headerRecord.getChildrenNwIds() != null && !headerRecord.getChildrenNwIds().isEmpty()) {
                for (NwChildrenNwIds childrenNwIds : headerRecord.getChildrenNwIds()) {
                    returnRecords.addAll(childrenNwIds.getNwIds());
                }
            }
            List<NwChildDataBlock> childrenListsByTable = headerRecord.getChildren();
            if (childrenListsByTable != null) {
                for (NwChildDataBlock childList : childrenListsByTable) {
                    List<NwRecordBase> childRecordsList = childList.getRecords();
                    returnRecords.addAll(getRecordNwIds(childRecordsList, false).keySet());

                }
            }
        } else {
            returnRecords.addAll(getRecordNwIds(records, false).keySet());
        }
        return new ArrayList<>(returnRecords);
    }

    /**
     * Maps nwId to record. Records with null appData are skipped, and duplicate nwIds keep the
     * last record. For example, [{nwId:"a"}, {}, {nwId:"a"}, {}] with inserts included gives {a:
     * the third, NewRecord1: the second, NewRecord2: the fourth}; with inserts excluded it gives
     * only {a: the third}.
     */
    private static <E extends NwRecordBase> Map<String, E> getRecordNwIds(List<E> records,  boolean includeRecordsToBeInserted) {
        Map<String, E> recordNwIdMap = new HashMap<>();
        int nwIdlessRecordCount = 0;
        if (records != null){
            for (E record : records) {
                Document dataDoc = (Document) record.getAppData();
                if (dataDoc != null){
                    String nwId = dataDoc.getString("nwId");
                    if (nwId != null) {
                        recordNwIdMap.put(nwId, record);
                    } else {
                        if (includeRecordsToBeInserted) {
                            nwIdlessRecordCount++;
                            recordNwIdMap.put(LogicBlockEndpoints.RECORD_TO_BE_INSERTED_FLAG + nwIdlessRecordCount, record);
                        }
                    }
                }
            }
        }
        return recordNwIdMap;
    }

    static NwRecordWithChildren doOptionalPreRunNateFetch(NwContext nwCtx, String table, NwRecordWithChildren record, boolean preRunNateFetch) throws NwException {
        // A requested fetch must find the record; a missing record is logged and raises
        // ID_NOT_FOUND, never falling back to the client's data.
        if (preRunNateFetch) {
            NateRecord fetchedRecord = fetchOne(nwCtx, table, (Document) record.getAppData());
            if (fetchedRecord != null) {
                return new NwRecordWithChildren(fetchedRecord); // overwrite the incoming record with record from NATE
            } else {
                NwException e = new NwEndpointException(NwEndpointException.ErrorCode.ID_NOT_FOUND, table);
                NwServerLogger.warning(() -> "The nwId " + record.getNwId() + " could not be found in the table " + table + ".", e);
                throw e;
            }
        }
        return record;
    }

    /**
     * DELETED maps to DELETE mode, INSERTED to CREATE, and null or any other disposition to
     * UPDATE.
     */
    static String getLbModeFromDisposition(NateDisposition disp) {
        LogicBlockUtilities.LogicBlockMode lbMode = LogicBlockUtilities.LogicBlockMode.UPDATE;
        if (disp != null) {
            if (disp.equals(NateDisposition.DELETED)) {
                lbMode = LogicBlockUtilities.LogicBlockMode.DELETE;
            } else if (disp.equals(NateDisposition.INSERTED)) {
                lbMode = LogicBlockUtilities.LogicBlockMode.CREATE;
            }
        }
        // The string form of the mode is what LogicBlockServiceOptions receives.
        return lbMode.enumValueFrom();
    }

    // Refetch the record from NATE, keeping its error messages. Records without nwId are passed through.
    static @NonNull NateRecord refetchRecordWithErrors(NwContext nwCtx, String table, NateRecord record) throws NwException {
        // A record with no nwId cannot be fetched, so it is returned as is.
        if (StringUtils.isEmpty(record.getNwId())) {
            return record;
        }
        // Unlike the pre-run fetch, this one passes the context's application to the fetch.
        NateRecord refetchedRecord = fetchOne(nwCtx, table, record.getDataDocument(), nwCtx.getApplication());
        if (refetchedRecord != null) {
            refetchedRecord.addAllErrors(record.getErrorMessages());
        } else {
            NwException e = new NwEndpointException(NwEndpointException.ErrorCode.ID_NOT_FOUND, table);
            NwServerLogger.warning(() -> "The nwId " + record.getNwId() + " could not be found in the table " + table + ".", e);
            throw e;
        }

        return refetchedRecord;
    }

    static @Nullable NateRecord fetchOne(@NonNull NwContext nwCtx, @NonNull String table, @NonNull Document appData) throws NwException {
        // Fetches with no application name.
        return fetchOne(nwCtx, table, appData, null);
    }

    static @Nullable NateRecord fetchOne(@NonNull NwContext nwCtx, @NonNull String table, @NonNull Document appData,
            @Nullable String app) throws NwException {
        String nwId = appData.getString("nwId");
        // An nwId is required, so null or empty values raise NWID_FETCH_REQUESTED_WITHOUT_NWID
        // instead of running the fetch.
        if (StringUtils.isEmpty(nwId)) {
            throw new NwEndpointException(NwEndpointException.ErrorCode.NWID_FETCH_REQUESTED_WITHOUT_NWID);
        }
        // For Join BDM Files we need to use a filter to account for blank fields in the join tables for the join record
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);

        // For join tables, the filter holds nwId plus one "<joinTable>$nwId" key for each
        // non-primary join table. For join tables [P, C1, C2] with primary P and appData
        // {nwId:"n", C1$nwId:"c"}, the filter is {nwId:"n", C1$nwId:"c", C2$nwId:{$empty:null}}.
        if (bdm.isJoin()) {
            Document filterCriteria = new Document("nwId", nwId);
            bdm.getJoinTables().stream()
                    .filter(name -> !name.equals(bdm.getPrimaryJoinTable()))
                    .map(name -> name + "$nwId")
                    .forEach(key -> Optional.ofNullable(appData.getString(key))
                            .ifPresentOrElse(
                                    value -> filterCriteria.put(key, value),
                                    () -> filterCriteria.put(key, new Document("$empty", null)))
                    );

            FetchOperation fetchOp = NateService.getService().createFetchOperation(nwCtx,
                    new FetchSpecification.Builder()
                            .setTable(table).setApplicationName(app)
                            .setFilterCriteria(filterCriteria)
                            .build());
            // The result set is closed by try-with-resources; the first match is returned, or null
            // when nothing matches.
            try (ResultSet results = fetchOp.execute()) {
                return results.hasNext() ? results.next() : null;
            }
        } else {
            // Non-join tables use the fetchOne overload that takes the nwId string.
            return fetchOne(nwCtx, table, nwId, app);
        }
    }

    static void optionalRemoveNateContainer(NwContext nwCtx, LogicBlockEndpointRequestBody requestBody) {
        // The null check covers failures that happen before the request body was mapped.
        if (requestBody != null && requestBody.isCreateContainer() && requestBody.isCommitContainer()) {
            // The container was created and committed by this request, so clear its id from the context.
            nwCtx.setNateId(null);
        }
    }

    /**
     * Loads lookups into the record's own data document and sets that document back on the record;
     * nothing happens when there is no application.
     */
    static void populateTableLookups(NwContext nwCtx, ClientTableLookupTypes tlType, String application, String table, NateRecord record) throws NwException {
        if (!StringUtils.isEmpty(application)) {
            ApplicationProcessor myApp = ApplicationProcessor.createApp(nwCtx, application, table);
            Document dataDocForLookupLoading = record.getDataDocument();
            myApp.loadLookups(nwCtx, dataDocForLookupLoading, tlType);
            record.setDataDocument(dataDocForLookupLoading);
        }
    }

    /**
     * Remembers the most recent UPDATE notification for one table and nwId; a later update
     * replaces an earlier one, and other change types and records are ignored.
     */
    private static class RecordUpdateListener implements DataChangeListener {
        private final String table;
        private final String nwId;
        private NateRecord lastVersion = null;

        RecordUpdateListener(String table, String nwId) {
            this.table = table;
            this.nwId = nwId;
        }

        NateRecord getLastVersion() {
            return lastVersion;
        }

        @Override
        public void notify(NwContext ctx, DataChangeType type, NateRecord record) {
            if (type == DataChangeType.UPDATE && record.getTable().equals(table) && record.getNwId().equals(nwId)) {
                lastVersion = record;
            }
        }
    }
}
