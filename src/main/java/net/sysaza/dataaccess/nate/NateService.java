package net.sysaza.dataaccess.nate;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbInsertStatement;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Entry point of NATE record data access: fetch, aggregate, insert, update and delete operations on the live records
 * of the tables that TableSchemas records define, change listeners, and NATE containers (pending changes).
 * <p>All operations run in the context's transaction (the caller commits) and see its tenant's records only.
 * <ul>
 * <li>Versions: a record's version is its nwLastModifiedDate (clients get it encoded by
 * {@code NwUtilities.encodeVersion}); each change stamps a new one. An update, or a delete given a base version,
 * whose base version differs from the stored one is refused.</li>
 * <li>Refusals (record not found, no nwId, stale version) leave the data unchanged and are reported in the
 * error list of the returned record ({@link NateRecord#getErrorMessages()}), not thrown; database failures are
 * thrown.</li>
 * <li>Header-detail: a header-detail table's detail records carry their header's nwId in nwHeaderId. Child records
 * of an inserted record are inserted under it; those of an updated record are inserted (INSERTED or no nwId),
 * updated (UPDATED, or no disposition with an nwId), deleted (DELETED) or left alone (PRISTINE); a deleted
 * header takes its detail records (of the table's DetailTables, recursively) with it.</li>
 * <li>Join tables are read as their tables joined (see {@code BdmProcessor}); changes to a join table change its
 * primary table's record with the fields that are not {@code <Table>$<field>}.</li>
 * <li>Audit: every insert, update and delete writes an audit record into the same schema as table
 * {@code <Table>_Audit}, row id = a new UUID, document = the record after the change (for a delete: before) plus
 * {@code AuditNwId} (that UUID), {@code nwId} (the live record's), {@code AuditAction} (INSERT, UPDATE, DELETE),
 * {@code AuditDate} (ISO instant) and {@code AuditUser} (the context's user). Fetch specifications with
 * {@code setIsAudit(true)} read them.</li>
 * <li>Templates: the ...Template operations and template fetches work on the table's template records, stored as
 * table {@code <Table>_Template}; they write no audit records.</li>
 * <li>Listeners added for a context are told of each record inserted, updated or deleted in it (details too).</li>
 * <li>NATE containers: a context whose nateId names a container (a {@code NateContainers} record, see
 * {@link NateContainer}) writes pending records instead of live ones: per record of a table, one row of table
 * {@code <Table>_Nate} in the same schema (row id {@code <container id>:<nwId>}) holding the record as the container
 * sees it, with {@code nwNateId} = the container id, {@code nateDisposition} (INSERTED, UPDATED, DELETED) and
 * {@code nateBaseVersion} (the live version it rests on). Reads in the container, and in containers nested in it,
 * see these rows in place of the live records. {@link NateContainer#commitContainer} applies them to the live
 * records (version-checked) or, for a nested container, to its parent's pending records.</li>
 * </ul>
 */
public final class NateService
{
    /**
     * The only instance. It keeps no per-call state; listeners and the current container live in
     * context properties.
     */
    private static final NateService SERVICE = new NateService();
    private static final String LISTENERS_KEY = "_nateDataChangeListeners";
    /** The context property holding the context's container. */
    static final String CONTAINER_KEY = "_nateContainer";
    /**
     * With the default wait of 10 seconds, this is at most about 100 lock attempts.
     */
    private static final long LOCK_POLL_MILLIS = 100;
    /**
     * Field types for container queries, so nwCreatedDate sorts as a datetime and not as text.
     */
    private static final Map<String, NwDataFieldType> CONTAINER_TYPES = Map.of("nwCreatedDate",
            NwDataFieldType.DATETIME, NateContainer.STATE, NwDataFieldType.TEXT, NateContainer.USER,
            NwDataFieldType.TEXT);

    private NateService() {
    }

    /** @return the service. */
    public static NateService getService() {
        return SERVICE;
    }

    /**
     * @param ctx the context (its nateId selects live data or a container).
     * @param spec what to read.
     * @return the fetch, ready to execute.
     */
    public FetchOperation createFetchOperation(NwContext ctx, FetchSpecification spec) throws NwException {
        // Authorization runs when the operation is created, so a refused read throws before any
        // query is built.
        authorize(ctx, spec.getTable(), false);
        return new NateFetchOperation(ctx, spec);
    }

    /**
     * @param ctx the context.
     * @param table the table.
     * @param nwId the record's nwId.
     * @param fields the fields to return, null for all.
     * @param application the application reading.
     * @return the fetch of the one record, ready to execute.
     */
    public FetchOperation createIdentityFetchOperation(NwContext ctx, String table, String nwId,
                                                       @Nullable List<String> fields, @Nullable String application)
            throws NwException {
        authorize(ctx, table, false);
        // The nwId filter with limit 1 and offset 0 returns at most one record.
        return new NateFetchOperation(ctx, new FetchSpecification.Builder().setTable(table)
                .setApplicationName(application).setFilterCriteria(new Document("nwId", nwId)).setFields(fields)
                .setPaging(new Document("limit", 1).append("offset", 0)).build());
    }

    /**
     * @param ctx the context.
     * @param spec the table, filter, grouping, values, sort and paging (see {@link AggregateOperation}).
     * @return the aggregate query, ready to execute.
     */
    public AggregateOperation createAggregateOperation(NwContext ctx, FetchSpecification spec) throws NwException {
        authorize(ctx, spec.getTable(), false);
        return new AggregateOperation(ctx, spec);
    }

    /** @return the insert of {@code record} (with its children), ready to execute. */
    public InsertOperation createInsertOperation(NwContext ctx, NateRecord record) throws NwException {
        authorize(ctx, record.getTable(), true);
        // false selects the live (or container) writer; the Template variants pass true.
        return new InsertOperation(NateRecordWriter.of(ctx, false), record);
    }

    /** @return the insert of {@code record} as a template record, ready to execute. */
    public InsertOperation createInsertOperationTemplate(NwContext ctx, NateRecord record) throws NwException {
        authorize(ctx, record.getTable(), true);
        return new InsertOperation(NateRecordWriter.of(ctx, true), record);
    }

    /** @return the update of {@code record} (nwId, base version, changed fields, children), ready to execute. */
    public UpdateOperation createUpdateOperation(NwContext ctx, NateRecord record) throws NwException {
        authorize(ctx, record.getTable(), true);
        return new UpdateOperation(NateRecordWriter.of(ctx, false), record);
    }

    /** @return the update of the template record {@code record}, ready to execute. */
    public UpdateOperation createUpdateOperationTemplate(NwContext ctx, NateRecord record) throws NwException {
        authorize(ctx, record.getTable(), true);
        return new UpdateOperation(NateRecordWriter.of(ctx, true), record);
    }

    /** @return the delete of the record {@code record} names (nwId, optional base version), ready to execute. */
    public DeleteOperation createDeleteOperation(NwContext ctx, NateRecord record) throws NwException {
        authorize(ctx, record.getTable(), true);
        return new DeleteOperation(NateRecordWriter.of(ctx, false), record);
    }

    /** @return the delete of the template record {@code record} names, ready to execute. */
    public DeleteOperation createDeleteOperationTemplate(NwContext ctx, NateRecord record) throws NwException {
        authorize(ctx, record.getTable(), true);
        return new DeleteOperation(NateRecordWriter.of(ctx, true), record);
    }

    /** Refuses the user's reading or changing of a table unless its security group permits it (NwPermRole). */
    private static void authorize(NwContext ctx, String table, boolean modify) throws NwException {
        // modify is false for fetches and aggregates and true for insert, update and delete.
        if (!ctx.getPermRole().authorizeRecordAction(ctx,
            BdmProcessor.createBdmProcessor(ctx, table).getSecurityGroup(), modify)) {
            throw new NwSysNateException(NwSysNateException.ErrorCode.NOT_AUTHORIZED, table, modify ? "change" : "read");
        }
    }

    /**
     * @param ctx the context whose changes to report.
     * @param listener the listener.
     */
    public void addDataChangeListener(NwContext ctx, DataChangeListener listener) throws NwException {
        listeners(ctx).add(listener);
    }

    /**
     * @param ctx the context the listener was added for.
     * @param listener the listener.
     */
    public void removeDataChangeListener(NwContext ctx, DataChangeListener listener) throws NwException {
        listeners(ctx).remove(listener);
    }

    /**
     * Locks the container for the context, waiting up to NateLockWaitSeconds (default 10) while another holds it;
     * a lock older than NateLockTimeoutSeconds (default 3600) is taken over. The lock is a field of the container's
     * record, set and committed in a transaction of its own, and held until {@link NateContainer#dbUnlock}.
     *
     * @param ctx the context naming the container (nateId).
     * @return the container, locked for this context.
     */
    public NateContainer getAndLockContainer(NwContext ctx) throws NwException {
        // A random id marks this holder. tryLock writes it into the container record, and the
        // returned container keeps it.
        String lockId = UUID.randomUUID().toString();
        // The default of 10 gives a deadline 10000 ms from now.
        long deadline = System.currentTimeMillis()
                + 1000L * ConfigProperties.getProperty(Integer.class, "NateLockWaitSeconds", 10);
        while (!tryLock(ctx, lockId)) {
            // Re-reading after each failed attempt makes an unknown container id throw
            // CONTAINER_NOT_FOUND at once, instead of waiting out the deadline.
            readContainer(ctx, ctx.getNateId());
            // The deadline is checked only after a failed attempt, so at least one attempt is made
            // even when the wait is 0.
            if (System.currentTimeMillis() > deadline) {
                throw new NwSysNateException(NwSysNateException.ErrorCode.CONTAINER_LOCKED, ctx.getNateId());
            }
            try {
                Thread.sleep(LOCK_POLL_MILLIS);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag before the interruption is turned into an
                // NwException.
                Thread.currentThread().interrupt();
                throw new NwSysNateException(ex, NwSysNateException.ErrorCode.INTERRUPTED_EXCEPTION_THROWN);
            }
        }
        // The record is read after the lock is taken, so the container reflects the state under
        // the lock.
        NateContainer container = attach(ctx, new NateContainer(ctx, readContainer(ctx, ctx.getNateId())));
        container.setLockId(lockId);
        return container;
    }

    private static boolean tryLock(final NwContext ctx, final String lockId) throws NwException {
        // With the default 3600, a lock stamped more than an hour ago counts as free.
        Instant expired = Instant.now().minusSeconds(
                ConfigProperties.getProperty(Integer.class, "NateLockTimeoutSeconds", 3600));
        // The container is free when it has no lock id, or when its lock time is older than the
        // timeout.
        Document free = new Document("$or", List.of(new Document(NateContainer.LOCK_ID, new Document("$empty", true)),
                new Document(NateContainer.LOCK_TIME, new Document("$lt", expired.toString()))));
        // Uses a separate connection committed at once. The lock is then visible to other contexts
        // right away and does not depend on the caller's transaction.
        try (NwDbConnection conn = NwDbConnection.getConnection(ctx, BdmType.TENANT)) {
            // This is a patch of the two lock fields only, on the one nwId and only while it is
            // free. An update count of 1 means the lock was taken; 0 means it is held, or the
            // container does not exist.
            int locked = new NwDbUpdateStatementLowLevelBuilder(ctx, NateContainer.TABLE,
                    new Document(NateContainer.LOCK_ID, lockId).append(NateContainer.LOCK_TIME,
                            NwDateUtils.toISODateTimeNow())).setPatchMode(true).setNwIdFilterCriteria(ctx.getNateId())
                    .setFilterCriteria(free).setFieldTypeMap(Map.of(NateContainer.LOCK_TIME, NwDataFieldType.DATETIME))
                    .build().execute(conn);
            conn.commit();
            return locked == 1;
        }
    }

    /**
     * @param ctx the context naming the container (nateId).
     * @return the container, in whatever state it is.
     * @throws NwException CONTAINER_NOT_FOUND when there is none of that id.
     */
    public NateContainer getContainer(NwContext ctx) throws NwException {
        // The attached container is reused only while it is still the one the context's nateId
        // names. After a switch, the new container is read.
        NateContainer attached = ctx.getProperty(NateContainer.class, CONTAINER_KEY);
        if (attached != null && attached.getNwId().equals(ctx.getNateId())) {
            return attached;
        }
        return attach(ctx, new NateContainer(ctx, readContainer(ctx, ctx.getNateId())));
    }

    /**
     * @param ctx the context to attach the new container to.
     * @return the new container.
     */
    public NateContainer createContainer(NwContext ctx) throws NwException {
        return createContainer(ctx, false);
    }

    /**
     * Creates a PENDING container owned by the context's user and makes it the context's container.
     *
     * @param ctx the context to attach the new container to.
     * @param template true for a container of template records.
     * @return the new container.
     */
    public NateContainer createContainer(NwContext ctx, boolean template) throws NwException {
        return create(ctx, template, null);
    }

    /**
     * @param ctx the context whose container becomes the parent.
     * @return the new nested container, now the context's container.
     */
    public NateContainer createNestedContainer(NwContext ctx) throws NwException {
        NateContainer parent = getContainer(ctx);
        parent.checkUsable();
        return create(ctx, parent.isTemplate(), parent.getNwId());
    }

    private static NateContainer create(final NwContext ctx, final boolean template, final @Nullable String parent)
            throws NwException {
        // nested is true exactly when a parent is given. clientState starts empty so that
        // fetchContainers' clientState filters have a place to match.
        Document doc = new Document("nwId", UUID.randomUUID().toString())
                .append(NateContainer.STATE, NateContainerState.PENDING.name())
                .append(NateContainer.NESTED, parent != null).append(NateContainer.PARENT, parent)
                .append(NateContainer.TYPE, NateContainerType.DEFAULT.name())
                .append(NateContainer.RUN_ACTION_BLOCKS, true).append(NateContainer.TEMPLATE, template)
                .append(NateContainer.USER, ctx.getUserId()).append(NateContainer.TABLES, List.of())
                .append(NateContainer.DATA, new Document("clientState", new Document()));
        // Written on the context's connection, so the new container commits with the caller's
        // transaction, unlike the lock.
        Document stored = new NwDbInsertStatement(ctx, NateContainer.TABLE, doc).execute(ctx.getDbConnection());
        // From here on, the context writes pending records into the new container.
        ctx.setNateId(stored.getString("nwId"));
        return attach(ctx, new NateContainer(ctx, stored));
    }

    /**
     * Marks a PENDING (or ASYNC_COMMIT_ERRORS) container DELETED and drops its pending records.
     *
     * @param ctx the context.
     * @param nateId the container to delete.
     * @return the id of the container it was nested in, null for a root container.
     */
    public String deleteContainer(NwContext ctx, String nateId) throws NwException {
        // For the context's own container, the attached instance is used; any other id is read
        // fresh.
        NateContainer container = nateId.equals(ctx.getNateId()) ? getContainer(ctx)
                : new NateContainer(ctx, readContainer(ctx, nateId));
        container.checkUsable();
        // Pending records are dropped before the state changes to DELETED. This runs after
        // checkUsable has accepted the container.
        NateRecordWriter.live(ctx, container.isTemplate()).drop(container);
        container.set(ctx, NateContainer.STATE, NateContainerState.DELETED.name());
        return container.isNestedContainer() ? container.getNestedContainerParentId() : null;
    }

    /**
     * The containers of a user, oldest first.
     *
     * @param ctx the context.
     * @param userId the owner.
     * @param states the states to list, null for all.
     * @param clientStateFilter client state values the containers must have (key: text).
     * @param limit the page size.
     * @param offset the page start.
     * @return the page and the number of containers matching.
     */
    public NateContainerFetchResult fetchContainers(NwContext ctx, String userId,
                                                    @Nullable Collection<NateContainerState> states,
                                                    Map<String, String> clientStateFilter, int limit, int offset)
            throws NwException {
        // The owner is always part of the filter; states and client state values only narrow it.
        List<Document> filters = new ArrayList<>(List.of(new Document(NateContainer.USER, userId)));
        if (states != null) {
            filters.add(new Document(NateContainer.STATE,
                    new Document("$in", states.stream().map(Enum::name).collect(Collectors.toList()))));
        }
        // Each entry adds an equality on data.clientState.<key>. An empty map adds nothing.
        clientStateFilter.forEach((key, value) ->
                filters.add(new Document(NateContainer.DATA + ".clientState." + key, value)));
        Document filter = new Document("$and", filters);
        List<NateContainer> containers = new ArrayList<>();
        // nwId breaks ties between equal creation dates, so consecutive pages neither overlap nor
        // skip.
        new NwDbQueryStatementLowLevelBuilder(ctx, NateContainer.TABLE).setFilterCriteria(filter)
                .setSortOrder(List.of("nwCreatedDate", "nwId")).setPaging(new Paging(limit, offset))
                .setFieldTypeMap(CONTAINER_TYPES).build()
                .executeForEach(doc -> containers.add(new NateContainer(ctx, doc)));
        long total;
        // The same filter without paging, so the total counts every match and not just this page.
        try (NwDbQueryResultSet count = new NwDbQueryStatementLowLevelBuilder(ctx, NateContainer.TABLE)
                .setFilterCriteria(filter).setFieldTypeMap(CONTAINER_TYPES).buildCount()
                .execute(ctx.getDbConnection())) {
            // The count is read as a Number, because its numeric type is not fixed.
            total = ((Number) count.next().get("count")).longValue();
        }
        return new NateContainerFetchResult(containers, offset, limit, total);
    }

    /** A page of containers ({@link #fetchContainers}). */
    public static final class NateContainerFetchResult
    {
        private final List<NateContainer> containers;
        private final int offset;
        private final int limit;
        private final long total;

        NateContainerFetchResult(final List<NateContainer> containers, final int offset, final int limit,
                                 final long total) {
            this.containers = containers;
            this.offset = offset;
            this.limit = limit;
            this.total = total;
        }

        /** @return the containers of the page. */
        public List<NateContainer> getContainers() {
            return containers;
        }

        /** @return the page start. */
        public int getOffset() {
            return offset;
        }

        /** @return the page size. */
        public int getLimit() {
            return limit;
        }

        /** @return the number of containers matching. */
        public long getTotalContainers() {
            return total;
        }
    }

    /** The record of container {@code nateId}; CONTAINER_NOT_FOUND when there is none. */
    Document readContainer(final NwContext ctx, final String nateId) throws NwException {
        List<Document> found = new ArrayList<>();
        new NwDbQueryStatementLowLevelBuilder(ctx, NateContainer.TABLE).setNwIdFilterCriteria(nateId).build()
                .executeForEach(found::add);
        // An empty result throws; when there are matches, the first is used.
        if (found.isEmpty()) {
            throw new NwSysNateException(NwSysNateException.ErrorCode.CONTAINER_NOT_FOUND, nateId);
        }
        return found.get(0);
    }

    /** The context's container and the containers it is nested in, nearest first; null for live contexts. */
    @Nullable List<String> containerChain(final NwContext ctx) throws NwException {
        if (!ctx.hasNateContainer()) {
            return null;
        }
        List<String> chain = new ArrayList<>(List.of(ctx.getNateId()));
        Document container = getContainer(ctx).doc();
        // Walks up the parents until it reaches a root, reading each from the database. For C
        // nested in B nested in A, the result is [C, B, A].
        while (container.getBoolean(NateContainer.NESTED, false)) {
            chain.add(container.getString(NateContainer.PARENT));
            container = readContainer(ctx, container.getString(NateContainer.PARENT));
        }
        return chain;
    }

    private static NateContainer attach(final NwContext ctx, final NateContainer container) {
        ctx.setProperty(CONTAINER_KEY, container);
        return container;
    }

    /** Tells the context's listeners of a change. */
    static void notifyListeners(final NwContext ctx, final DataChangeListener.DataChangeType type,
                                final NateRecord record) {
        listeners(ctx).forEach(listener -> listener.notify(ctx, type, record));
    }

    /** A record read from the database: nwId and version (nwLastModifiedDate, "" when none) from its document. */
    static @NonNull NateRecord record(final String table, final Document doc, final NateDisposition disposition) {
        // A record without nwLastModifiedDate gets the version "".
        String version = doc.getString("nwLastModifiedDate");
        // Only pending container rows carry a disposition. Live rows take the one the caller
        // passes.
        String pending = doc.getString(NateRecordWriter.DISPOSITION);
        // Works on a copy, so removing the pending-row fields leaves the caller's document
        // unchanged.
        Document data = new Document(doc);
        data.remove(NateRecordWriter.DISPOSITION);
        data.remove(NateRecordWriter.BASE_VERSION);
        return new NateRecord.Builder().table(table).nwId(doc.getString("nwId")).dataDocument(data)
                .baseVersion(version == null ? "" : version)
                .disposition(pending == null ? disposition : NateDisposition.valueOf(pending)).build();
    }

    @SuppressWarnings("unchecked")
    private static List<DataChangeListener> listeners(final NwContext ctx) {
        // Locking the context keeps two threads from each creating a list and losing the other's
        // listeners. The copy-on-write list lets listeners be added or removed while
        // notifyListeners iterates.
        synchronized (ctx) {
            List<DataChangeListener> list = ctx.getProperty(List.class, LISTENERS_KEY);
            if (list == null) {
                list = new CopyOnWriteArrayList<>();
                ctx.setProperty(LISTENERS_KEY, list);
            }
            return list;
        }
    }
}
