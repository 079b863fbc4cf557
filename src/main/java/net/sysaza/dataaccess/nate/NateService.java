package net.sysaza.dataaccess.nate;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Entry point of NATE record data access: fetch, aggregate, insert, update and delete operations on the live records
 * of the tables that TableSchemas records define, change listeners, and NATE containers (pending changes, [NATE]).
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
 * </ul>
 */
public final class NateService
{
    private static final NateService SERVICE = new NateService();
    private static final String LISTENERS_KEY = "_nateDataChangeListeners";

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
        return new InsertOperation(new NateRecordWriter(ctx, false), record);
    }

    /** @return the insert of {@code record} as a template record, ready to execute. */
    public InsertOperation createInsertOperationTemplate(NwContext ctx, NateRecord record) throws NwException {
        authorize(ctx, record.getTable(), true);
        return new InsertOperation(new NateRecordWriter(ctx, true), record);
    }

    /** @return the update of {@code record} (nwId, base version, changed fields, children), ready to execute. */
    public UpdateOperation createUpdateOperation(NwContext ctx, NateRecord record) throws NwException {
        authorize(ctx, record.getTable(), true);
        return new UpdateOperation(new NateRecordWriter(ctx, false), record);
    }

    /** @return the update of the template record {@code record}, ready to execute. */
    public UpdateOperation createUpdateOperationTemplate(NwContext ctx, NateRecord record) throws NwException {
        authorize(ctx, record.getTable(), true);
        return new UpdateOperation(new NateRecordWriter(ctx, true), record);
    }

    /** @return the delete of the record {@code record} names (nwId, optional base version), ready to execute. */
    public DeleteOperation createDeleteOperation(NwContext ctx, NateRecord record) throws NwException {
        authorize(ctx, record.getTable(), true);
        return new DeleteOperation(new NateRecordWriter(ctx, false), record);
    }

    /** @return the delete of the template record {@code record} names, ready to execute. */
    public DeleteOperation createDeleteOperationTemplate(NwContext ctx, NateRecord record) throws NwException {
        authorize(ctx, record.getTable(), true);
        return new DeleteOperation(new NateRecordWriter(ctx, true), record);
    }

    /** Refuses the user's reading or changing of a table unless its security group permits it (NwPermRole). */
    private static void authorize(NwContext ctx, String table, boolean modify) throws NwException {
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
     * @param ctx the context naming the container (nateId).
     * @return the container, locked for this context.
     */
    public NateContainer getAndLockContainer(NwContext ctx) throws NwException {
        throw new NwException("Not available before [NATE]");
    }

    /**
     * @param ctx the context naming the container (nateId).
     * @return the container.
     */
    public NateContainer getContainer(NwContext ctx) throws NwException {
        throw new NwException("Not available before [NATE]");
    }

    /**
     * @param ctx the context to attach the new container to.
     * @return the new container.
     */
    public NateContainer createContainer(NwContext ctx) throws NwException {
        throw new NwException("Not available before [NATE]");
    }

    /**
     * @param ctx the context to attach the new container to.
     * @param template true for a container of template records.
     * @return the new container.
     */
    public NateContainer createContainer(NwContext ctx, boolean template) throws NwException {
        throw new NwException("Not available before [NATE]");
    }

    /**
     * @param ctx the context whose container becomes the parent.
     * @return the new nested container.
     */
    public NateContainer createNestedContainer(NwContext ctx) throws NwException {
        throw new NwException("Not available before [NATE]");
    }

    /**
     * @param ctx the context.
     * @param nateId the container to delete.
     * @return the deleted container's id.
     */
    public String deleteContainer(NwContext ctx, String nateId) throws NwException {
        throw new NwException("Not available before [NATE]");
    }

    /** Tells the context's listeners of a change. */
    static void notifyListeners(final NwContext ctx, final DataChangeListener.DataChangeType type,
                                final NateRecord record) {
        listeners(ctx).forEach(listener -> listener.notify(ctx, type, record));
    }

    /** A record read from the database: nwId and version (nwLastModifiedDate, "" when none) from its document. */
    static @NonNull NateRecord record(final String table, final Document doc, final NateDisposition disposition) {
        String version = doc.getString("nwLastModifiedDate");
        return new NateRecord.Builder().table(table).nwId(doc.getString("nwId")).dataDocument(doc)
                .baseVersion(version == null ? "" : version).disposition(disposition).build();
    }

    /** Refuses contexts working in a NATE container: their pending changes are [NATE]'s. */
    static void checkLive(final NwContext ctx) throws NwException {
        if (ctx.hasNateContainer()) {
            throw new NwException("Not available before [NATE]");
        }
    }

    @SuppressWarnings("unchecked")
    private static List<DataChangeListener> listeners(final NwContext ctx) {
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
