/*
 * Runs header/detail (HD) logic-block requests against a container and checks that their shape
 * fits. `processHd` is the entry point. It needs a container and builds one input builder and one
 * options builder, which are shared and mutated through the whole run. It then sends a single
 * header that has children to the per-detail path and any other request to the per-header path.
 * Both paths pass each logic block's output data and version into the next block, then rebuild the
 * header as a PRISTINE record unless a listener saw it deleted. `processHd` finally rolls back or
 * commits depending on errors. `performHDRecordChecks` enforces the shapes those paths expect: one
 * detail table, one header when children are present, and at most 99 children.
 */
package net.sysaza.server.endpoints;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateDisposition;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.logicblocks.lbcaller.LogicBlockInputDefault;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockServiceOptions;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.server.models.requests.LogicBlockEndpointRequestBody;
import net.sysaza.server.models.responses.business_data.NwChildDataBlock;
import net.sysaza.server.models.responses.business_data.NwChildrenNwIds;
import net.sysaza.server.models.responses.business_data.NwLogicBlock;
import net.sysaza.server.models.responses.business_data.NwRecordWithChildren;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.stream.NwStream;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public final class LogicBlockEndpointsHDUtils {

    /**
     * A private constructor with only static members means the class is never instantiated.
     */
    private LogicBlockEndpointsHDUtils() {}

    /**
     * Rejects request shapes the HD paths cannot run. Only the first record's children are
     * inspected. An empty record list fails at `get(0)` with IndexOutOfBoundsException before any
     * check.
     */
    static void performHDRecordChecks(LogicBlockEndpointRequestBody request) throws NwEndpointException {
        if (request.isContainerPerRecord()) {
            throw new NwEndpointException(NwEndpointException.ErrorCode.CONTAINER_PER_RECORD_HD);
        }

        List<NwRecordWithChildren> records = request.getRecords();
        NwRecordWithChildren headerRecord = records.get(0);

        boolean hasChildren = doesRecordHaveChildren(headerRecord);
        boolean hasChildrenNwIds = doesRecordHaveChildrenNwIds(headerRecord);

        // `&&` binds tighter than `||`, so this throws when there is more than one child data
        // block, more than one nwId block, or both kinds are present and their first tables are
        // null or differ. For example, children in table "lines" plus nwIds in "lines" pass, but
        // "lines" plus "items" throws.
        if (hasChildren && headerRecord.getChildren().size() > 1
                || hasChildrenNwIds && headerRecord.getChildrenNwIds().size() > 1
                || hasChildren && hasChildrenNwIds
                    && (headerRecord.getChildrenNwIds().get(0).getNwTable() == null
                        || headerRecord.getChildren().get(0).getNwTable() == null
                        || !headerRecord.getChildrenNwIds().get(0).getNwTable()
                            .equals(headerRecord.getChildren().get(0).getNwTable()))) {
            throw new NwEndpointException(NwEndpointException.ErrorCode.MULTIPLE_DETAIL_TABLES);
        }

        // Children are only supported with a single header, because the per-detail path processes
        // only `getRecords().get(0)`.
        if (records.size() > 1 && (hasChildren || hasChildrenNwIds)) {
            throw new NwEndpointException(NwEndpointException.ErrorCode.MULTIPLE_HD_HEADERS_CANNOT_HAVE_CHILDREN);
        }

        if (hasChildren || hasChildrenNwIds) {
            // If it's HD, check the total of all child records and throw an error if over maximum.
            int size = 0;
            size += hasChildrenNwIds ? headerRecord.getChildrenNwIds().get(0).getNwIds().size() : 0;
            size += hasChildren ? headerRecord.getChildren().get(0).getRecords().size() : 0;
            if (size > 99) {
                throw new NwEndpointException(NwEndpointException.ErrorCode.ENDPOINT_MAXIMUM_EXCEEDED,
                        Integer.toString(99), "children");
            }
        }
    }

    /**
     * Reloads records by nwId and carries over the error messages gathered on the in-memory
     * copies. `Collectors.toMap` throws IllegalStateException if two input records share an nwId.
     * The returned list follows the result set's order, not the input order.
     */
    static List<NateRecord> refetchRecordsWithErrors(NwContext nwCtx, String table, List<NateRecord> records)
            throws NwException {
        Map<String, List<FormattedErrorMessage>> errorsPerRecord = records.stream().collect(
                Collectors.toMap(NateRecord::getNwId, NateRecord::getErrorMessages));

        // The filter is `{nwId: {$in: [...]}}` over the map keys, so a single fetch returns every
        // requested record.
        FetchSpecification fetchSpecification = new FetchSpecification.Builder()
                .setTable(table)
                .setApplicationName(nwCtx.getApplication())
                .setFilterCriteria(new Document("nwId", new Document("$in",
                        new ArrayList<>(errorsPerRecord.keySet()))))
                .build();

        List<NateRecord> refetchedRecords = new ArrayList<>();

        // try-with-resources closes the result set even if applying errors throws.
        try (ResultSet resultSet = NateService.getService().createFetchOperation(nwCtx, fetchSpecification).execute()) {
            resultSet.forEachRemaining(n -> {
                // Each returned record gets back the errors of its stale copy. Removing the entry
                // afterwards leaves in the map only records the fetch did not return.
                n.addAllErrors(errorsPerRecord.get(n.getNwId()));
                refetchedRecords.add(n);
                errorsPerRecord.remove(n.getNwId());
            });
        }

        // Errors of records that were not found again are moved into the context's error document
        // so they are not dropped with those records.
        errorsPerRecord.values().forEach(errorList -> nwCtx.getErrorDoc().addAll(errorList));

        return refetchedRecords;
    }

    static LogicBlockEndpoints.ResponseItems processHd(NwContext nwCtx,
                                                       LogicBlockEndpointRequestBody requestBody,
                                                       String table) throws NwException {
        // HD processing changes records inside a container that is rolled back or committed at the
        // end, so a request without one is rejected. The extra arguments name the missing option
        // and its expected state.
        if (!nwCtx.hasNateContainer()) {
            throw new NwEndpointException(NwEndpointException.ErrorCode.MISSING_NATE_ID_FAILURE,
                    "createContainer", Boolean.toString(false));
        }

        // A request without a filter passes null as the received filter.
        Document filterDoc = null;
        if (requestBody.getNwFilter() != null) {
            filterDoc = requestBody.getNwFilter().getFilterDoc();
        }

        LogicBlockInputDefault.Builder lbInput = new LogicBlockInputDefault.Builder()
                .setInputRecordSchemaName(table)
                .setReceivedFilter(filterDoc);

        // The same options builder is passed down and mutated: LB mode per header, and current row
        // per detail in the children path.
        LogicBlockServiceOptions.Builder lbOptionsBuilder = new LogicBlockServiceOptions.Builder()
                .setIsHD(true);

        boolean hasChildren = doesRecordHaveChildren(requestBody.getRecords().get(0));
        boolean hasChildrenNwIds = doesRecordHaveChildrenNwIds(requestBody.getRecords().get(0));

        LogicBlockEndpoints.ResponseItems responseItems;
        // Only a single header with children takes the per-detail path. Several headers, or one
        // header without children, go through the per-header loop.
        if (requestBody.getRecords().size() == 1 && (hasChildren || hasChildrenNwIds)) {
            responseItems = processHdsWithChildren(nwCtx, requestBody, table, lbInput, lbOptionsBuilder);
        } else {
            responseItems = processMultipleHds(nwCtx, requestBody, table, lbInput, lbOptionsBuilder);
        }

        // Any error in the context or on a returned record undoes the whole container's work,
        // including headers that ran cleanly. Otherwise everything is committed here.
        if (LogicBlockEndpoints.contextHasErrors(nwCtx)
                || LogicBlockEndpoints.recordsHaveErrors(responseItems.processedRecords)) {
            nwCtx.rollback("");
            LogicBlockEndpoints.optionalRemoveNateContainer(nwCtx, requestBody);
        } else {
            nwCtx.commit();
        }

        return responseItems;
    }

    /**
     * Runs every logic block once for each detail nwId, always on the header's data. The detail
     * only changes through the options builder's current row.
     */
    private static LogicBlockEndpoints.ResponseItems processHdsWithChildren(NwContext nwCtx,
                                                                            LogicBlockEndpointRequestBody requestBody,
                                                                            String table,
                                                                            LogicBlockInputDefault.Builder lbInput,
                                                                            LogicBlockServiceOptions.Builder lbOptionsBuilder
    ) throws NwException {
        HeaderAndDetailsToExecute headerAndDetailsToExecute =
                pushAndFetchHDWithChildren(nwCtx, requestBody, table);

        NwRecordWithChildren headerRecord = headerAndDetailsToExecute.headerRecord();

        // The mode comes from the header's disposition after the optional push/fetch and stays the
        // same for every detail.
        lbOptionsBuilder.setLbMode(LogicBlockEndpoints.getLbModeFromDisposition(headerRecord.getNateDisposition()));

        Document dataDoc = (Document) headerRecord.getAppData();
        if (dataDoc == null) {
            throw new NwEndpointException(NwEndpointException.ErrorCode.DATA_DOC_NOT_FOUND);
        }

        String inputVersion = headerRecord.getVersion();
        if (inputVersion == null) {
            throw new NwEndpointException(NwEndpointException.ErrorCode.EMPTY_SUPPLIED_TO_LOGIC_BLOCK_REQUEST,
                    "version");
        }

        // Data and version are threaded through every block and every detail without resetting.
        // With details d1, d2 and blocks A, B, the calls are A, B for d1 and then A, B for d2, and
        // each call gets the previous call's output.
        Document processingRecordData = dataDoc;
        String processingRecordVersion = inputVersion;

        RecordChangeListener headerDeleteListener = new RecordChangeListener(nwCtx,
                table, headerRecord.getNwId(), true);

        List<NateRecord> processedDetails = new ArrayList<>();

        String detailSchema = headerAndDetailsToExecute.detailSchema();
        for (String detailNwId : headerAndDetailsToExecute.detailNwIds()) {
            // Setting the current row before the block loop is what tells the blocks which detail
            // this pass is for.
            lbOptionsBuilder.setCurrentRow(detailNwId);
            for (NwLogicBlock logicBlock : requestBody.getLogicBlocks()) {
                lbInput.setInputRecordData(processingRecordData)
                        .setInputRecordVersion(processingRecordVersion);
                LogicBlockEndpoints.ProcessLogicBlockOutputs processLogicBlockOutputs =
                        LogicBlockEndpoints.processLogicBlock(nwCtx,
                                headerRecord.getNwId(),
                                lbInput.build(),
                                lbOptionsBuilder,
                                logicBlock);
                LogicBlockOutput lbOutput = processLogicBlockOutputs.lbOutput();
                processingRecordData = lbOutput.getOutputRecordData();
                processingRecordVersion = processLogicBlockOutputs.version();
            }

            // The detail is only a stub holding its nwId. Its real content is loaded later by
            // `refetchRecordsWithErrors`, which also keeps any errors attached here.
            NateRecord detailRec = new NateRecord.Builder()
                    .table(detailSchema)
                    .nwId(detailNwId)
                    .dataDocument(new Document("nwId", detailNwId))
                    .build();

            // Errors raised during this detail's blocks are attached to its stub and cleared, so
            // the next detail starts with an empty error document.
            LogicBlockEndpoints.addAndClearErrorMessages(nwCtx, detailRec);
            processedDetails.add(detailRec);
        }

        NateService.getService().removeDataChangeListener(nwCtx, headerDeleteListener);
        //Rebuild the header record from the data passed through the logic blocks.
        String finalEncodedVersion = processingRecordVersion;
        // A deleted header yields null. The response then has no records and the detail stubs are
        // not refetched.
        NateRecord headerRec =
                headerDeleteListener.isDeleted() ? null : new NateRecord.Builder()
                        .table(table)
                        .nwId(headerRecord.getNwId())
                        .dataDocument(processingRecordData)
                        .disposition(NateDisposition.PRISTINE)
                        .baseVersion(finalEncodedVersion)
                        .build();

        // Commits only when the caller asked and no error exists yet. The header is then reloaded
        // so the response shows the committed state.
        if (requestBody.isCommitContainer()
                && !LogicBlockEndpoints.contextHasErrors(nwCtx)
                && !LogicBlockEndpoints.recordsHaveErrors(processedDetails)) {
            NateUtilities.optionalCommitNateContainer(nwCtx, new Document("commitContainer", true));
            if (headerRec != null) {
                headerRec = LogicBlockEndpoints.refetchRecordWithErrors(nwCtx, table, headerRec);
            }
        }

        LogicBlockEndpoints.ResponseItems responseItems = new LogicBlockEndpoints.ResponseItems();

        if (headerRec != null) {
            LogicBlockEndpoints.populateTableLookups(nwCtx, requestBody.getTlType(),
                    nwCtx.getApplication(), table, headerRec);

            if (!processedDetails.isEmpty()) {
                // Children are reloaded from the detail table, and their lookups are populated
                // with the detail application name, not the header's.
                List<NateRecord> refetchedChildren = refetchRecordsWithErrors(nwCtx, detailSchema, processedDetails);
                for (NateRecord child : refetchedChildren) {
                    String detailAppName = nwCtx.getDetailApplicationName();
                    LogicBlockEndpoints.populateTableLookups(nwCtx, requestBody.getTlType(),
                            detailAppName, detailSchema, child);
                }
                headerRec.addChildren(detailSchema, refetchedChildren);
            }

            // Any errors still in the context, for example from the commit or refetch, end up on
            // the header.
            LogicBlockEndpoints.addAndClearErrorMessages(nwCtx, headerRec);

            responseItems.processedRecords.add(headerRec);
        }

        return responseItems;

    }

    /**
     * Prepares the header and the list of detail nwIds for the per-detail path. The detail schema
     * is read from the request before any push changes the header.
     */
    private static HeaderAndDetailsToExecute pushAndFetchHDWithChildren(@NonNull NwContext nwCtx,
                                                                        @NonNull LogicBlockEndpointRequestBody requestBody,
                                                                        @NonNull String table)
            throws NwException {
        NwRecordWithChildren headerRecord = requestBody.getRecords().get(0);
        List<String> detailNwIds = LogicBlockEndpoints.getRecordsToActUpon(
                Collections.singletonList(headerRecord), true);
        String detailSchema = getDetailSchema(headerRecord);

        // After a push, the ids from before and after the push are merged in a HashSet, so an id
        // present in both runs only once.
        if (requestBody.isPreRunNatePush()) {
            headerRecord = new NwRecordWithChildren(
                    LogicBlockEndpoints.doRecordNatePush(nwCtx, table, headerRecord));
            Set<String> newDetailNwIds = new HashSet<>(LogicBlockEndpoints.getRecordsToActUpon(
                    Collections.singletonList(headerRecord), true));
            newDetailNwIds.addAll(detailNwIds);
            detailNwIds = new ArrayList<>(newDetailNwIds);
        } else if (!requestBody.isPreRunNateFetch()) {
            // When there is neither a push nor a fetch, the version the client supplied is decoded
            // on the request record itself.
            headerRecord.decodeVersion();
        }

        //Randomize the order in which the details are processed.
        Collections.shuffle(detailNwIds);

        // Returns the header unchanged unless a pre-run fetch is requested.
        headerRecord = LogicBlockEndpoints.doOptionalPreRunNateFetch(nwCtx, table, headerRecord,
                requestBody.isPreRunNateFetch());

        return new HeaderAndDetailsToExecute(headerRecord, detailNwIds, detailSchema);
    }

    /**
     * Runs every logic block once per header. Each header starts again from its own data and
     * version, and the LB mode is reset from each header's disposition.
     */
    private static LogicBlockEndpoints.ResponseItems processMultipleHds(NwContext nwCtx,
                                                                        LogicBlockEndpointRequestBody requestBody,
                                                                        String table,
                                                                        LogicBlockInputDefault.Builder lbInput,
                                                                        LogicBlockServiceOptions.Builder lbOptionsBuilder
    ) throws NwException {
        List<NateRecord> processedRecords = new ArrayList<>();
        for (NwRecordWithChildren headerRecord : requestBody.getRecords()) {
            if (requestBody.isPreRunNatePush()) {
                headerRecord = new NwRecordWithChildren(
                        LogicBlockEndpoints.doRecordNatePush(nwCtx, table, headerRecord));
            } else if (!requestBody.isPreRunNateFetch()) {
                headerRecord.decodeVersion();
            }
            headerRecord = LogicBlockEndpoints.doOptionalPreRunNateFetch(nwCtx, table, headerRecord,
                    requestBody.isPreRunNateFetch());

            // A missing data document or version on any header aborts the whole request before
            // later headers run.
            Document dataDoc = (Document) headerRecord.getAppData();
            if (dataDoc == null) {
                throw new NwEndpointException(NwEndpointException.ErrorCode.DATA_DOC_NOT_FOUND);
            }

            String inputVersion = headerRecord.getVersion();
            if (inputVersion == null) {
                throw new NwEndpointException(NwEndpointException.ErrorCode.EMPTY_SUPPLIED_TO_LOGIC_BLOCK_REQUEST,
                        "version");
            }

            lbOptionsBuilder.setLbMode(
                    LogicBlockEndpoints.getLbModeFromDisposition(headerRecord.getNateDisposition()));

            RecordChangeListener headerDeleteListener = new RecordChangeListener(nwCtx, table,
                    headerRecord.getNwId(), true);

            Document processingRecordData = dataDoc;
            String processingRecordVersion = inputVersion;

            // The input builder is reused across headers, so data and version must be set before
            // every `build()`. Otherwise a block would see the previous output.
            for (NwLogicBlock logicBlock : requestBody.getLogicBlocks()) {
                lbInput.setInputRecordData(processingRecordData)
                        .setInputRecordVersion(processingRecordVersion);
                LogicBlockEndpoints.ProcessLogicBlockOutputs processLogicBlockOutputs =
                        LogicBlockEndpoints.processLogicBlock(nwCtx,
                                headerRecord.getNwId(),
                                lbInput.build(),
                                lbOptionsBuilder,
                                logicBlock);
                LogicBlockOutput lbOutput = processLogicBlockOutputs.lbOutput();
                processingRecordData = lbOutput.getOutputRecordData();
                processingRecordVersion = processLogicBlockOutputs.version();
            }

            NateService.getService().removeDataChangeListener(nwCtx, headerDeleteListener);
            //Rebuild the header record from the data passed through the logic blocks.
            String finalEncodedVersion = processingRecordVersion;
            if (!headerDeleteListener.isDeleted()) {
                NateRecord nateHeaderRecord = new NateRecord.Builder()
                        .table(table)
                        .nwId(headerRecord.getNwId())
                        .dataDocument(processingRecordData)
                        .disposition(NateDisposition.PRISTINE)
                        .baseVersion(finalEncodedVersion)
                        .build();
                processedRecords.add(nateHeaderRecord);
                LogicBlockEndpoints.addAndClearErrorMessages(nwCtx, nateHeaderRecord);
            } else {
                // A deleted header has no record to carry its errors, so they are discarded here
                // and are not left in the context.
                nwCtx.getErrorDoc().clear();
            }
        }

        // The commit runs once after all headers. An error on any header blocks the commit and
        // refetch for all of them.
        if (requestBody.isCommitContainer() && !LogicBlockEndpoints.contextHasErrors(nwCtx)
                && !LogicBlockEndpoints.recordsHaveErrors(processedRecords)) {
            NateUtilities.optionalCommitNateContainer(nwCtx, new Document("commitContainer", true));
            List<NateRecord> newRecords = new ArrayList<>();
            for (NateRecord headerRec : processedRecords) {
                if (headerRec != null) {
                    newRecords.add(
                            LogicBlockEndpoints.refetchRecordWithErrors(nwCtx, table, headerRec));
                }
            }
            processedRecords = newRecords;
        }

        LogicBlockEndpoints.ResponseItems responseItems = new LogicBlockEndpoints.ResponseItems();
        // Table lookups are filled in only after any commit, so they apply to the refetched
        // copies.
        NwStream.of(processedRecords)
                .forEach(
                        headerRec -> {
                            if (headerRec != null) {
                                LogicBlockEndpoints.populateTableLookups(nwCtx, requestBody.getTlType(),
                                        nwCtx.getApplication(), table, headerRec);
                                responseItems.processedRecords.add(headerRec);
                            }
                        });
        return responseItems;
    }

    /**
     * Only the first child data block and its first record are examined. A block whose first
     * record is null counts as having no children, even if later records exist.
     */
    private static boolean doesRecordHaveChildren(NwRecordWithChildren headerRecord) {
        boolean childrenFieldExists = headerRecord.getChildren() != null
                && !headerRecord.getChildren().isEmpty();
        if (childrenFieldExists) {
            NwChildDataBlock childrenDataBlock = headerRecord.getChildren().get(0);
            return childrenDataBlock != null
                    && childrenDataBlock.getRecords() != null
                    && !childrenDataBlock.getRecords().isEmpty()
                    && childrenDataBlock.getRecords().get(0) != null;
        }
        return false;
    }

    /**
     * Only the first nwId of the first block is examined, and a null or empty string there counts
     * as having no children.
     */
    private static boolean doesRecordHaveChildrenNwIds(NwRecordWithChildren headerRecord) {
        List<NwChildrenNwIds> nwChildrenNwIdsList = headerRecord.getChildrenNwIds();
        if (nwChildrenNwIdsList != null && !nwChildrenNwIdsList.isEmpty()) {
            NwChildrenNwIds childrenNwIds = nwChildrenNwIdsList.get(0);
            if (childrenNwIds != null && childrenNwIds.getNwIds() != null && !childrenNwIds.getNwIds().isEmpty()) {
                String childNwId = childrenNwIds.getNwIds().get(0);
                return childNwId != null && !childNwId.isEmpty();
            }
        }
        return false;
    }

    /**
     * The nwId block's table takes precedence over the child data block's. A non-null nwId block
     * returns its table even when that table is null. An empty string comes back when neither
     * block exists.
     */
    private static String getDetailSchema(NwRecordWithChildren headerRecord) {
        List<NwChildrenNwIds> childrenNwIdsList = headerRecord.getChildrenNwIds();
        if (childrenNwIdsList != null && !childrenNwIdsList.isEmpty()) {
            NwChildrenNwIds childrenNwIds = childrenNwIdsList.get(0);
            if (childrenNwIds != null) {
                return childrenNwIds.getNwTable();
            }
        }

        List<NwChildDataBlock> childrenDataBlocks = headerRecord.getChildren();
        if (childrenDataBlocks != null && !childrenDataBlocks.isEmpty()) {
            NwChildDataBlock childrenDataBlock = childrenDataBlocks.get(0);
            if (childrenDataBlock != null) {
                return childrenDataBlock.getNwTable();
            }
        }

        return "";
    }

    /**
     * Bundles the possibly pushed or fetched header, the shuffled detail ids and the detail table
     * for `processHdsWithChildren`.
     */
    private record HeaderAndDetailsToExecute(NwRecordWithChildren headerRecord,
                                             List<String> detailNwIds,
                                             String detailSchema) {}
}
