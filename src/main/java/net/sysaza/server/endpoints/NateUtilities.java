/*
 * Creates, configures and commits NATE containers for endpoints based on flags in a request body,
 * builds fetch specifications from query parameters, and gathers the hierarchy of nested
 * containers. The optionalCreate methods act on "createContainer" and attach a root or nested
 * container to the context. The optionalSet and optionalStore methods then configure whichever
 * container the context holds, and do nothing when it holds none. optionalCommitNateContainer
 * commits last, either synchronously or through the async save executor. For hierarchies,
 * getNestedContainerHierarchy runs the first query and then recurses level by level into one
 * shared map keyed by nwId.
 */
package net.sysaza.server.endpoints;

import jakarta.ws.rs.core.MultivaluedMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateContainer;
import net.sysaza.dataaccess.nate.NateContainerState;
import net.sysaza.dataaccess.nate.NateContainerType;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.NwSysNateException;
import net.sysaza.dataaccess.nate.executor.NateSaveExecutor;
import net.sysaza.dataaccess.nate.executor.NateSaveResult;
import net.sysaza.dataaccess.nate.executor.NateSaveRunner;
import net.sysaza.debugging.NateCommitDebugTargetHandler;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.collections.ParamsHelper;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.BsonInvalidOperationException;
import org.bson.Document;
import org.bson.json.JsonParseException;

/**
 * Contains utility methods to help interact with a {@link NateService}.
 */
final class NateUtilities {

    /**
     * All members are static, so the class is never instantiated.
     */
    private NateUtilities() {
    }
    
    /**
     * Returns a new {@link NateContainer} instance and attaches it to the context.
     * 
     * @param nwCtx the calling service's {@link NwContext}
     * @return the newly created {@link NateContainer}
     * @throws NwException thrown if there is a problem creating or initializing the {@link NateContainer}.
     */
    static NateContainer createNateContainer(final NwContext nwCtx) throws NwException {
        final NateService nateService = NateService.getService();
        final NateContainer nateCont = nateService.createContainer(nwCtx);
        NwServerLogger.trace(() -> "NATE container created, nwNateId=" + nateCont.getNwId());
        return nateCont;
    }

    /**
     * Passing true to createContainer selects template mode. optionalCreateNateContainer calls
     * this only when "isTemplate" is true and the context has no container yet.
     */
    static NateContainer createNateContainerTemplateMode(final NwContext nwCtx) throws NwException {
        final NateContainer nateCont = NateService.getService().createContainer(nwCtx, true);
        NwServerLogger.trace(() -> "NATE container created in template mode. nwNateId=" + nateCont.getNwId());
        return nateCont;
    }

    /**
     * Used when the context already holds a container, so the new container is nested under the
     * existing one rather than replacing it.
     */
    static NateContainer createNestedNateContainer(final NwContext nwCtx) throws NwException{
        final NateContainer nateCont = NateService.getService().createNestedContainer(nwCtx); 
        NwServerLogger.trace(() -> "Nested NATE container created. nwNateId=" + nateCont.getNwId());
        return nateCont;
    }

    /**
     * Applies each top-level key of clientStateDoc in order. A null value removes that key, a
     * Document or String value is stored, and any other type, such as an Integer or a List, throws
     * UNSUPPORTED_CLIENT_OBJECT_TYPE with the class name. Keys handled before the failing one stay
     * applied.
     */
    static void storeClientState(final NateContainer container, final Document clientStateDoc) throws NwException {
        for (final Map.Entry<String, Object> entry: clientStateDoc.entrySet()) {
            final String key = entry.getKey();
            final Object clientObj = entry.getValue();
            if (null == clientObj) {
                container.removeClientState(key);
            } else if (clientObj instanceof Document clientDoc) {
                container.putClientState(key, clientDoc);
            } else if (clientObj instanceof String clientString) {
                container.putClientState(key, clientString);
            } else {
                throw new NwSysNateException(NwSysNateException.ErrorCode.UNSUPPORTED_CLIENT_OBJECT_TYPE, clientObj.getClass().getName());
            }
        }
    }

    /**
     * Commits the NATE container attached to the specified {@link NwContext}. If asynchronous save is requested the commit is
     * submitted to a {@link NateSaveExecutor} and the container is detached from the context.
     * 
     * @param nwCtx reference to the {@link NwContext} object
     * @param isAsync whether the container should be committed asynchronously
     * @return true if the asynchronous save is still running in the background, otherwise false.
     * @throws NwException if something goes wrong in the process.
     */
    static boolean commitNateContainer(final NwContext nwCtx, final boolean isAsync) throws NwException {
        // Only the async path declares InterruptedException, so the catch below can only fire for
        // async commits.
        try {
            if (isAsync) {
                return commitNateContainerAsync(nwCtx);
            }
            else {
                final NateService nateService = NateService.getService();
                // The synchronous path commits the container attached to the context and returns
                // false, because nothing is left running in the background.
                final NateContainer nateCont = nateService.getContainer(nwCtx);
                nateCont.commitContainer(nwCtx);
                NwServerLogger.trace(() -> "POST: NATE container committed, nwNateId=" + nateCont.getNwId());
                return false;
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before wrapping the exception, so code further up can
            // still see that the thread was interrupted.
            Thread.currentThread().interrupt();
            NwServerLogger.error("Async container commit threw and interrupted exception.: " + ex.toString());
            throw new NwSysNateException(ex, NwSysNateException.ErrorCode.INTERRUPTED_EXCEPTION_THROWN);
        }

    }

    /**
     * Hands the commit to the save executor and then waits up to "AsyncSaveTimeout" seconds, 25 by
     * default. It returns true if the wait times out while the save keeps running, and false if
     * the save finished without error. If the save failed inside the window, it rethrows the
     * save's exception.
     */
    static boolean commitNateContainerAsync(final NwContext nwCtx) throws NwException, InterruptedException {
        // The context is committed and marked unlocked before it is cloned, so the clone is taken
        // from the context in that state.
        nwCtx.commit();
        nwCtx.setProperty(EndpointConstants.CONTAINER_UNLOCKED_KEY, true);        
        final NwContext clonedCtx = nwCtx.cloneForAsyncCommit();
        // Detaching happens after cloning. The original context is left without its container,
        // while the clone is what the executor runs the save on.
        NateService.getService().getContainer(nwCtx).detachContainerFromContext(nwCtx);
        NateSaveRunner runner = NateSaveExecutor.submit(clonedCtx);

        NateSaveResult result = null;
        // The loop repeats while get yields null. A timeout leaves early through the catch below.
        while (null == result) {
            try {
                // The timeout is read from configuration on each wait. With the default, each wait
                // blocks for at most 25 seconds.
                result = runner.get(ConfigProperties.getProperty(Long.class, "AsyncSaveTimeout", 25L), TimeUnit.SECONDS);
            } catch (TimeoutException ex) {
                // Once the caller stops waiting, the runner is told to send a notification when
                // the background save ends. The caller gets true, and optionalCommitNateContainer
                // reports it as "asyncSave": true.
                runner.setSendNotification(true);
                NwServerLogger.info(() -> String.format("Async save executed. Container %s", clonedCtx.getNateId()));
                return true;
            }
        }

        // A failure reported before the timeout copies any error documents onto the original
        // context and is then rethrown to the caller. Empty error lists are not copied.
        if (result.isException()) {
            if (!result.getErrorDocs().isEmpty()) {
                nwCtx.setErrorDoc(result.getErrorDocs());
            }
            final NwException error = result.getException();
            NwServerLogger.trace(() -> String.format("Async save failed before reaching the timeout threshold. Exception: %s", error.toString()));
            throw result.getException();
        }

        return false;
    }

    /**
     * Acts only when "createContainer" is true and "containerPerRecord" is not true. For example,
     * {"createContainer":true} on a context that already has a container creates a nested
     * container. Without an existing container it creates a template or a normal root container,
     * depending on "isTemplate".
     */
    static void optionalCreateNateContainer(final NwContext nwCtx, final Document requestBody) throws NwException {
        if (requestBody.containsKey("createContainer") && requestBody.getBoolean("createContainer", false)
                && !requestBody.getBoolean("containerPerRecord", false)) {
            if (nwCtx.hasNateContainer()) {
                createNestedNateContainer(nwCtx);
                // Only nested containers get their action-block flag set here, to the inverse of
                // "ignoreActionBlocksOnCommit", which defaults to running them.
                optionalSetRunActionBlocks(nwCtx, !requestBody.getBoolean("ignoreActionBlocksOnCommit", false));
            } else {
                // "isTemplate" is only consulted for a new root container and is ignored when
                // nesting.
                if (requestBody.getBoolean("isTemplate", false)) {
                    createNateContainerTemplateMode(nwCtx);
                } else {
                    createNateContainer(nwCtx);
                }
            }
           
        }
    }

    /**
     * The per-record counterpart needs both flags to be true. It never overlaps with
     * optionalCreateNateContainer, which requires "containerPerRecord" to be false. It always
     * creates a plain root container.
     */
    static void optionalCreateNateContainerPerRecord(final NwContext nwCtx, final Document requestBody) throws NwException {
        if (requestBody.getBoolean("createContainer", false) && requestBody.getBoolean("containerPerRecord", false)) {
            createNateContainer(nwCtx);
        }
    }

    /**
     * Returns an empty document unless "commitContainer" is true. In debug mode the commit is
     * replaced by a debug batch request, and its session id is returned as "DebugSession".
     */
    static Document optionalCommitNateContainer(final NwContext nwCtx, final Document requestBody) throws NwException {
        final Document result = new Document();
        if (isCommitRequested(requestBody)) {
            final boolean debugMode = requestBody.getBoolean("nwDebugMode", Boolean.FALSE);
            if (debugMode) {
                final String debugSession = NateCommitDebugTargetHandler.submitDebugBatchRequest(nwCtx);
                result.put("DebugSession", debugSession);
            } else {
                // The parent id is read before committing, because the async path detaches the
                // container from the context.
                final NateContainer container = NateService.getService().getContainer(nwCtx);
                if (container.isNestedContainer()) {
                    result.put("nwNateId", container.getNestedContainerParentId());
                }
                // isCommitAsync needs both the request flag and the "AsyncSaveEnabled" setting, so
                // configuration can force synchronous commits.
                boolean isAsync = commitNateContainer(nwCtx, isCommitAsync(requestBody));
                if (isAsync) {
                    result.put("asyncSave", true);
                }
            }
        }
        return result;
    }

    /**
     * Does nothing when the context has no container.
     */
    static void optionalSetRunActionBlocks(final NwContext nwCtx, final boolean runActionBlocks) throws NwException {
        if (nwCtx.hasNateContainer()) {
            final NateService service = NateService.getService();
            final NateContainer container = service.getContainer(nwCtx);
            container.setRunActionBlocks(runActionBlocks);
        }
    }

    static void optionalStoreClientState(final NwContext nwCtx, final Document requestBody) throws NwException {
        if (nwCtx.hasNateContainer()) {
            // A missing "clientState" yields null and nothing is stored. A value that is not a
            // document fails the cast inside Document.get.
            final Document clientStateDoc = requestBody.get("clientState", Document.class);
            if (clientStateDoc != null) {
                final NateService service = NateService.getService();
                final NateContainer container = service.getContainer(nwCtx);

                storeClientState(container, clientStateDoc);
            }
        }
    }

    /**
     * An absent or empty "containerType" is ignored. Otherwise the name must match a
     * NateContainerType constant exactly, with case mattering. An unknown name is turned into
     * INVALID_CONTAINER_TYPE before any container is touched.
     */
    static void optionalSetContainerType(final NwContext nwCtx, final Document requestBody) throws NwException {
        if (nwCtx.hasNateContainer()) {
            final String type = requestBody.getString("containerType");
            if (!StringUtils.isEmpty(type)) {
                try {
                    NateContainerType.valueOf(type);
                } catch (IllegalArgumentException ex) {
                    throw new NwSysNateException(ex, NwSysNateException.ErrorCode.INVALID_CONTAINER_TYPE, type);
                }
                final NateService service = NateService.getService();
                final NateContainer container = service.getContainer(nwCtx);
                container.setType(NateContainerType.valueOf(type));
            }
        }
    }

    /**
     * Maps the nw* query parameters onto a new builder, and the caller receives the unbuilt
     * builder. JSON parameters that fail to parse raise PARSE_QUERY_PARAM_FAILURE naming the
     * parameter.
     */
    static FetchSpecification.Builder buildFetchSpecFromQueryParams(final MultivaluedMap<String, String> queryParams) throws NwException {
        final FetchSpecification.Builder specBuilder = new FetchSpecification.Builder();
        // The method reference lets ParamsHelper look up the value list for each parameter name
        // straight from the query map.
        final ParamsHelper helper = queryParams::get;
        try {
            helper.getFirst("nwFilter").map(Document::parse).ifPresent(specBuilder::setFilterCriteria);
        } catch (JsonParseException | BsonInvalidOperationException ex) {
            throw new NwSysNateException(ex, NwSysNateException.ErrorCode.PARSE_QUERY_PARAM_FAILURE, "nwFilter");
        }
        helper.splitFirst("nwSort").ifPresent(specBuilder::setSortOrder);
        helper.splitFirst("nwGroupBy").ifPresent(specBuilder::setGroupBy);
        helper.splitFirst("nwFields").ifPresent(specBuilder::setFields);
        helper.splitFirst("nwDistinct").ifPresent(specBuilder::setDistinct);
        try {
            Document pagingDoc = helper.getFirst("nwPaging").map(Document::parse).orElse(null);
            // Called even when "nwPaging" is absent, with null, so the paging limit helper always
            // decides the final paging document.
            pagingDoc = EndpointUtils.setPagingLimitOnPagingDoc(pagingDoc);
            specBuilder.setPaging(pagingDoc);                                   
        } catch (JsonParseException ex) {
            throw new NwSysNateException(ex, NwSysNateException.ErrorCode.PARSE_QUERY_PARAM_FAILURE, "nwPaging");
        }
        // A present but empty "nwSparse" or "nwExpand" is rejected with BAD_REQUEST_VALUE, whereas
        // an absent one leaves the builder untouched.
        if (queryParams.containsKey("nwSparse")) {
            final String sparseKey = helper.getFirst("nwSparse").filter(StringUtils::isNotEmpty).orElseThrow(() -> new NwSysNateException(NwSysNateException.ErrorCode.BAD_REQUEST_VALUE, "nwSparse"));
            specBuilder.setSparseKey(sparseKey);
        }
        if (queryParams.containsKey("nwExpand")) {
            // Boolean.parseBoolean is true only for "true" in any letter case, so a value such as
            // "yes" sets expand to false.
            final Boolean expandValue = helper.getFirst("nwExpand").filter(StringUtils::isNotEmpty).map(Boolean::parseBoolean).orElseThrow(() -> new NwSysNateException(NwSysNateException.ErrorCode.BAD_REQUEST_VALUE, "nwExpand"));
            specBuilder.setExpand(expandValue);
        }
        // Unlike "nwExpand", an empty "isTemplate" is silently skipped rather than rejected.
        helper.getFirst("isTemplate").filter(StringUtils::isNotEmpty).map(Boolean::parseBoolean).ifPresent(specBuilder::setIsTemplateFetch);
        return specBuilder;
    }

    static boolean isCommitRequested(final Document requestBody) {
        return requestBody.containsKey("commitContainer") && requestBody.getBoolean("commitContainer", Boolean.FALSE);
    }

    /**
     * Asynchronous saving needs the request's "asyncSave" flag and the "AsyncSaveEnabled" setting,
     * which defaults to true.
     */
    static boolean isCommitAsync(final Document requestBody) {
        return requestBody.containsKey("asyncSave") && requestBody.getBoolean("asyncSave") && ConfigProperties.getProperty(Boolean.class, "AsyncSaveEnabled", true);
    }

    /**
     * Returns hierarchy of the nested containers for rootContainerId.
     * 
     * @param nwCtx
     *            {@link NwContext}.
     * @param rootContainerId
     *            to retrieve hierarchy of nested containers.
     * @return Map&lt;{@link String},{@link Document}&gt; containing the nested hierarchy. 
     * @throws NwException
     *             if no containers are found or the container is not a root container.
    */
    public static Map<String, Document> getNestedContainerHierarchy(final NwContext nwCtx, final String rootContainerId) throws NwException {
        // The first query matches the root itself by nwId and its direct children by NateParentId,
        // limited to pending or async-error containers.
        final Map<String,Document> containers = queryForNestedContainers(nwCtx, buildFilterCriteria(List.of(rootContainerId), true));
        if (containers.isEmpty()) {
            throw new NwSysNateException(NwSysNateException.ErrorCode.NESTED_CONTAINERS_NOT_FOUND, rootContainerId);
        }
        final Document rootContainer = containers.get(rootContainerId);
        // A root that is not in the table (null) is allowed, and the search continues from its
        // children. A stored root flagged as nested is rejected.
        if (rootContainer != null && rootContainer.getBoolean("NateContainerIsNested", false)) {
            throw new NwSysNateException(NwSysNateException.ErrorCode.CONTAINER_IS_NOT_ROOT_CONTAINER, rootContainerId);
        }
        final List<String> containerNwIds = new ArrayList<>();   // If the root already existed in the database containers should contain an entry for it 
                                                                 // and we need to remove it from the set of nwIds to load because the filter will find it.
        for (final String nwId : containers.keySet()) {
            // StringUtils.equals is null-safe, so a null key in the map is kept rather than
            // throwing.
            if (!StringUtils.equals(rootContainerId, nwId)) {
                containerNwIds.add(nwId);
            }
        }

        return getNestedContainers(nwCtx, containerNwIds, containers);
    }

    /**
     * Each call queries the containers whose NateParentId is in the current level, adds unseen
     * ones to the shared map, and recurses on every id found. It stops when a level is empty.
     * Example: with root R, children A and B, and C under A, the call with [A,B] finds C, the call
     * with [C] finds nothing, and the map holds R, A, B and C.
     */
    private static Map<String,Document> getNestedContainers(final NwContext nwCtx, final List<String> containerIds, final Map<String, Document> containers) throws NwException {
        if (CollectionUtils.isEmpty(containerIds)) {
            return containers;
        }
        final Map<String,Document> nestedConts = queryForNestedContainers(nwCtx, buildFilterCriteria(containerIds, false));
        final List<String> contsToFind = new ArrayList<>();
        for (final Map.Entry<String, Document> cont : nestedConts.entrySet()) {
            // An entry already in the map keeps its first value.
            if (!containers.containsKey(cont.getKey())) {
                containers.put(cont.getKey(), cont.getValue());
            }
            // Have to add it anyway even if it is already in containers, since its own nested containers
            // still have to be fetched.
            contsToFind.add(cont.getKey());
        }
        return getNestedContainers(nwCtx, contsToFind, containers);
    }

    /**
     * Builds the filter criteria to find nested containers. If addNwIdFilter is true then the filter will also have a nwId filter.
     */
    static Document buildFilterCriteria(final List<String> nwIds, final boolean addNwIdFilter) {
        // Example: nwIds [R] with addNwIdFilter true gives
        // {$or:[{nwId:{$in:[R]}},{NateParentId:{$in:[R]}}]}, and with false gives only the
        // NateParentId part.
        final Document parentIdFilter = new Document("NateParentId", new Document("$in", nwIds));
        if (addNwIdFilter) {
            final Document filter = new Document();
            final Document nwIdFilter = new Document("nwId", new Document("$in", nwIds));
            filter.put("$or", Arrays.asList(nwIdFilter, parentIdFilter));
            return filter;
        }
        return parentIdFilter;
    }

    /**
     * ANDs the given filter with a state filter, so only PENDING or ASYNC_COMMIT_ERRORS containers
     * are returned. Results are streamed in nwCreatedDate order into a LinkedHashMap, so iteration
     * follows creation order.
     */
    private static Map<String,Document> queryForNestedContainers(final NwContext nwCtx, final Document nwIdFilter) throws NwException {
        final LinkedHashMap<String,Document> containerMap = new LinkedHashMap<>();
        final Document filter = new Document("$and", List.of(new Document("NateContainerState", new Document("$in", List.of(NateContainerState.PENDING.toString(), NateContainerState.ASYNC_COMMIT_ERRORS.toString() ))), nwIdFilter)); 
        new NwDbQueryStatementLowLevelBuilder(nwCtx, EndpointConstants.NATE_TABLE_ENTRY)
            .setFilterCriteria(filter)
            .setStreamMode(Boolean.TRUE)
            .setFieldTypeMap(EndpointConstants.NATE_CONTAINER_FIELD_TYPE_MAP)
            .setSortOrder(List.of("nwCreatedDate")).build()
                .executeForEach((container) -> {
                    containerMap.put(container.getString("nwId"), container);
                });

        return containerMap;
    }

}
