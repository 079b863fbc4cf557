package net.sysaza.dataaccess.nate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbInsertStatement;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwUtilities;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Writes live (or template) records and their children in a context's transaction, with the version check, the
 * audit records and the listener notifications that {@link NateService} describes. In a context working in a NATE
 * container the changes go to the container's pending records instead (see {@link NateService}), which
 * {@link #publish} and {@link #merge} later apply.
 */
final class NateRecordWriter
{
    /** Pending record field: INSERTED, UPDATED or DELETED. */
    static final String DISPOSITION = "nateDisposition";
    /** Pending record field: the live version the change was made on ("" for an insert). */
    static final String BASE_VERSION = "nateBaseVersion";
    private static final List<String> KEPT = List.of("nwId", "nwTenantStripe", "nwCreatedDate", "nwCreatedByUser",
            "nwNateId", DISPOSITION, BASE_VERSION);

    private final NwContext ctx;
    private final boolean template;
    private final @Nullable NateContainer container;
    private final @Nullable List<String> chain;

    /** A writer in the context's container (which must take changes), or of live records. */
    static NateRecordWriter of(final NwContext ctx, final boolean template) throws NwException {
        if (!ctx.hasNateContainer()) {
            return live(ctx, template);
        }
        NateContainer container = NateService.getService().getContainer(ctx);
        container.checkUsable();
        return new NateRecordWriter(ctx, container.isTemplate(), container,
                NateService.getService().containerChain(ctx));
    }

    private NateRecordWriter(final NwContext ctx, final boolean template, final @Nullable NateContainer container,
                             final @Nullable List<String> chain) {
        this.ctx = ctx;
        this.template = template;
        this.container = container;
        this.chain = chain;
    }

    /** A writer of live (or template) records, whatever container the context names: for commits. */
    static NateRecordWriter live(final NwContext ctx, final boolean template) {
        return new NateRecordWriter(ctx, template, null, null);
    }

    /** Inserts the record (under the header {@code headerId} when given) and its children. */
    NateRecord insert(final NateRecord rec, final @Nullable String headerId) throws NwException {
        Target target = target(rec.getTable());
        Document doc = target.data(rec.getDataDocument());
        if (headerId != null) {
            doc.put("nwHeaderId", headerId);
        }
        Document stored = chain != null ? pending(target, doc, NateDisposition.INSERTED, "")
                : new NwDbInsertStatement(ctx, target.entry(), doc).execute(ctx.getDbConnection());
        NateRecord result = changed(target, rec.getTable(), stored, DataChangeListener.DataChangeType.INSERT);
        for (Map.Entry<String, List<NateRecord>> children : rec.getChildren().entrySet()) {
            for (NateRecord child : children.getValue()) {
                result.addChild(children.getKey(), insert(child, result.getNwId()));
            }
        }
        return result;
    }

    /**
     * Updates the record (fields merged into the stored ones) and its children; refused, all unchanged, when the
     * record or an updated or deleted child is missing or stale.
     */
    NateRecord update(final NateRecord rec, final @Nullable String headerId) throws NwException {
        Target target = target(rec.getTable());
        Document view = stored(target, rec, rec, true);
        if (view == null || !childrenCurrent(rec)) {
            return rec;
        }
        Document patch = target.data(rec.getDataDocument());
        if (headerId != null) {
            patch.put("nwHeaderId", headerId);
        }
        Document updated;
        if (chain != null) {
            KEPT.forEach(patch::remove);
            Document merged = new Document(view);
            merged.putAll(patch);
            updated = pending(target, merged, NateDisposition.INSERTED.name().equals(view.getString(DISPOSITION))
                    ? NateDisposition.INSERTED : NateDisposition.UPDATED, baseVersion(view));
        } else {
            new NwDbUpdateStatementLowLevelBuilder(ctx, target.entry(), patch).setPatchMode(true)
                    .setNwIdFilterCriteria(rec.getNwId()).build().execute(ctx.getDbConnection());
            updated = read(target, new Document("nwId", rec.getNwId()), false).get(0);
        }
        NateRecord result = changed(target, rec.getTable(), updated, DataChangeListener.DataChangeType.UPDATE);
        for (Map.Entry<String, List<NateRecord>> children : rec.getChildren().entrySet()) {
            for (NateRecord child : children.getValue()) {
                NateDisposition disposition = child.getDisposition();
                if (disposition == NateDisposition.DELETED) {
                    result.addChild(children.getKey(), delete(child));
                } else if (disposition == NateDisposition.INSERTED || StringUtils.isEmpty(child.getNwId())) {
                    result.addChild(children.getKey(), insert(child, result.getNwId()));
                } else if (disposition != NateDisposition.PRISTINE) {
                    result.addChild(children.getKey(), update(child, result.getNwId()));
                }
            }
        }
        return result;
    }

    /** Deletes the record and its detail records; refused, all unchanged, when missing or stale. */
    NateRecord delete(final NateRecord rec) throws NwException {
        Target target = target(rec.getTable());
        Document stored = stored(target, rec, rec, !StringUtils.isEmpty(rec.getBaseVersion()));
        if (stored == null) {
            return rec;
        }
        return deleteStored(target, rec.getTable(), stored);
    }

    private NateRecord deleteStored(final Target target, final String table, final Document stored)
            throws NwException {
        String nwId = stored.getString("nwId");
        for (String detailTable : target.bdm.getDetailSchemaList()) {
            Target detail = target(detailTable);
            for (Document detailDoc : read(detail, new Document("nwHeaderId", nwId), true)) {
                deleteStored(detail, detailTable, detailDoc);
            }
        }
        if (chain != null) {
            return changed(target, table, pending(target, stored, NateDisposition.DELETED, baseVersion(stored)),
                    DataChangeListener.DataChangeType.DELETE);
        }
        new NwDbDeleteStatementLowLevelBuilder(ctx, target.entry()).setNwIdFilterCriteria(nwId).build()
                .execute(ctx.getDbConnection());
        return changed(target, table, stored, DataChangeListener.DataChangeType.DELETE);
    }

    /**
     * Writes the pending version of a record in the context's container (replacing the one it has): the record's
     * document with the container's nwNateId, the disposition and the base version; returns it.
     */
    private Document pending(final Target target, final Document doc, final NateDisposition disposition,
                             final String baseVersion) throws NwException {
        Document row = new Document(doc);
        row.keySet().removeIf(key -> key.contains("$"));
        String now = NwDateUtils.toISODateTimeNow();
        row.put("nwId", StringUtils.isEmpty(row.getString("nwId")) ? UUID.randomUUID().toString()
                : row.getString("nwId"));
        if (!StringUtils.isEmpty(ctx.getTenant())) {
            row.put("nwTenantStripe", ctx.getTenant());
        }
        row.putIfAbsent("nwCreatedDate", now);
        row.putIfAbsent("nwCreatedByUser", ctx.getUser());
        row.append("nwLastModifiedDate", now).append("nwLastModifiedByUser", ctx.getUser());
        putPending(target, row, container.getNwId(), disposition.name(), baseVersion);
        container.addTable(ctx, target.table);
        return row;
    }

    /** Stores {@code row} as the pending record of container {@code nateId}, replacing the one it has. */
    private void putPending(final Target target, final Document row, final String nateId, final String disposition,
                            final String baseVersion) throws NwException {
        String rowId = nateId + ":" + row.getString("nwId");
        row.append("nwNateId", nateId).append(DISPOSITION, disposition).append(BASE_VERSION, baseVersion);
        new NwDbDeleteStatementLowLevelBuilder(ctx, target.pendingEntry()).setNwIdFilterCriteria(rowId).build()
                .execute(ctx.getDbConnection());
        new NwDbInsertStatement(target.pendingEntry(), rowId, row).execute(ctx.getDbConnection());
    }

    /** The live version a pending change rests on: the pending record's base, else the record's version. */
    private static String baseVersion(final Document view) {
        String base = view.getString(BASE_VERSION);
        return base != null ? base : StringUtils.defaultString(view.getString("nwLastModifiedDate"));
    }

    /**
     * Applies the pending records of a root container to the live (or template) records: inserts, updates of
     * records still at their base version, deletes; then drops them. A refused change throws.
     */
    void publish(final NateContainer root) throws NwException {
        for (String table : root.getTables()) {
            Target target = target(table);
            for (Document row : pendingRows(target, root.getNwId())) {
                String nwId = row.getString("nwId");
                String disposition = row.getString(DISPOSITION);
                String base = row.getString(BASE_VERSION);
                Document data = new Document(row).append("nwNateId", NateRecordType.LIVE_NATE_ID);
                data.remove(DISPOSITION);
                data.remove(BASE_VERSION);
                List<Document> found = read(target, new Document("nwId", nwId), true);
                Document live = found.isEmpty() ? null : found.get(0);
                if (NateDisposition.INSERTED.name().equals(disposition)) {
                    changed(target, table, new NwDbInsertStatement(ctx, target.entry(), data)
                            .execute(ctx.getDbConnection()), DataChangeListener.DataChangeType.INSERT);
                } else if (live == null) {
                    if (NateDisposition.UPDATED.name().equals(disposition)) {
                        throw new NwSysNateException(NwSysNateException.ErrorCode.RECORD_NOT_FOUND, table, nwId);
                    }
                } else if (!StringUtils.isEmpty(base) && !base.equals(live.getString("nwLastModifiedDate"))) {
                    throw new NwSysNateException(NwSysNateException.ErrorCode.VERSION_MISMATCH, table, nwId,
                            NwUtilities.encodeVersion(base));
                } else if (NateDisposition.UPDATED.name().equals(disposition)) {
                    new NwDbUpdateStatementLowLevelBuilder(ctx, target.entry(), data).setPatchMode(true)
                            .setNwIdFilterCriteria(nwId).build().execute(ctx.getDbConnection());
                    changed(target, table, read(target, new Document("nwId", nwId), false).get(0),
                            DataChangeListener.DataChangeType.UPDATE);
                } else {
                    deleteStored(target, table, live);
                }
            }
        }
        drop(root);
    }

    /**
     * Moves the pending records of a nested container into its parent's (given as its record), where they replace
     * the parent's versions; a record the parent inserted stays an insert, and goes when the nested one deleted it.
     */
    void merge(final NateContainer nested, final Document parentDoc) throws NwException {
        NateContainer parent = new NateContainer(ctx, parentDoc);
        parent.checkUsable();
        for (String table : nested.getTables()) {
            Target target = target(table);
            for (Document row : pendingRows(target, nested.getNwId())) {
                String rowId = parent.getNwId() + ":" + row.getString("nwId");
                List<Document> found = new ArrayList<>();
                new NwDbQueryStatementLowLevelBuilder(ctx, target.pendingEntry()).setNwIdFilterCriteria(rowId).build()
                        .executeForEach(found::add);
                String disposition = row.getString(DISPOSITION);
                String base = row.getString(BASE_VERSION);
                if (!found.isEmpty() && NateDisposition.INSERTED.name().equals(found.get(0).getString(DISPOSITION))) {
                    base = "";
                    if (NateDisposition.DELETED.name().equals(disposition)) {
                        new NwDbDeleteStatementLowLevelBuilder(ctx, target.pendingEntry()).setNwIdFilterCriteria(rowId)
                                .build().execute(ctx.getDbConnection());
                        continue;
                    }
                    disposition = NateDisposition.INSERTED.name();
                } else if (!found.isEmpty()) {
                    base = found.get(0).getString(BASE_VERSION);
                }
                putPending(target, row, parent.getNwId(), disposition, base);
            }
            parent.addTable(ctx, table);
        }
        drop(nested);
    }

    /** Drops the pending records of a container. */
    void drop(final NateContainer nate) throws NwException {
        for (String table : nate.getTables()) {
            new NwDbDeleteStatementLowLevelBuilder(ctx, target(table).pendingEntry())
                    .setFilterCriteria(new Document("nwNateId", nate.getNwId())).build().execute(ctx.getDbConnection());
        }
    }

    private List<Document> pendingRows(final Target target, final String nateId) throws NwException {
        List<Document> rows = new ArrayList<>();
        new NwDbQueryStatementLowLevelBuilder(ctx, target.pendingEntry()).setFilterCriteria(
                new Document("nwNateId", nateId)).setSortOrder(List.of("nwId")).setForUpdate(true).build()
                .executeForEach(rows::add);
        return rows;
    }

    /** Whether the updated and deleted children exist at their base versions (errors go to the parent too). */
    private boolean childrenCurrent(final NateRecord rec) throws NwException {
        boolean current = true;
        for (Map.Entry<String, List<NateRecord>> children : rec.getChildren().entrySet()) {
            Target target = target(children.getKey());
            for (NateRecord child : children.getValue()) {
                NateDisposition disposition = child.getDisposition();
                if (disposition != NateDisposition.INSERTED && disposition != NateDisposition.PRISTINE
                        && !StringUtils.isEmpty(child.getNwId())) {
                    boolean checkVersion = disposition != NateDisposition.DELETED
                            || !StringUtils.isEmpty(child.getBaseVersion());
                    current &= stored(target, child, rec, checkVersion) != null
                            && (disposition == NateDisposition.DELETED || childrenCurrent(child));
                }
            }
        }
        return current;
    }

    /**
     * The stored record {@code rec} names, locked; null, with an error added to {@code rec} and {@code report},
     * when it has no nwId, is missing, or (with {@code checkVersion}) its version is not the record's base version
     * (an empty base version is not checked).
     */
    private @Nullable Document stored(final Target target, final NateRecord rec, final NateRecord report,
                                      final boolean checkVersion) throws NwException {
        NwSysNateException refusal = null;
        Document stored = null;
        if (StringUtils.isEmpty(rec.getNwId())) {
            refusal = new NwSysNateException(NwSysNateException.ErrorCode.MISSING_NWID, rec.getTable());
        } else {
            List<Document> found = read(target, new Document("nwId", rec.getNwId()), true);
            stored = found.isEmpty() ? null : found.get(0);
            String base = NwUtilities.decodeVersion(rec.getBaseVersion());
            if (stored == null) {
                refusal = new NwSysNateException(NwSysNateException.ErrorCode.RECORD_NOT_FOUND, rec.getTable(),
                        rec.getNwId());
            } else if (checkVersion && !StringUtils.isEmpty(base)
                    && !base.equals(stored.getString("nwLastModifiedDate"))) {
                refusal = new NwSysNateException(NwSysNateException.ErrorCode.VERSION_MISMATCH, rec.getTable(),
                        rec.getNwId(), rec.getBaseVersion());
            }
        }
        if (refusal == null) {
            return stored;
        }
        rec.addAllErrors(refusal.getMessageList(ctx.getLocale()));
        report.addAllErrors(refusal.getMessageList(ctx.getLocale()));
        return null;
    }

    /** The stored records of the target matching the filter, optionally locked. */
    private List<Document> read(final Target target, final Document filter, final boolean lock)
            throws NwException {
        List<Document> docs = new ArrayList<>();
        if (chain != null) {
            try (NwDbQueryResultSet rs = new NwDbQueryStatementHighLevelBuilder(ctx, target.table)
                    .setFilterCriteria(filter).setIsTemplate(template).setNateIds(chain)
                    .execute(ctx.getDbConnection())) {
                while (rs.hasNext()) {
                    docs.add(rs.next());
                }
            }
            return docs;
        }
        try (NwDbQueryResultSet rs = new NwDbQueryStatementLowLevelBuilder(ctx, target.entry())
                .setFilterCriteria(filter).setFieldTypeMap(target.bdm.getFieldTypeMap()).setForUpdate(lock)
                .build().execute(ctx.getDbConnection())) {
            while (rs.hasNext()) {
                docs.add(rs.next());
            }
        }
        return docs;
    }

    /** Writes the audit record of a change (not for templates), tells the listeners, returns the record. */
    private NateRecord changed(final Target target, final String table, final Document doc,
                               final DataChangeListener.DataChangeType type) throws NwException {
        if (!template && chain == null) {
            String auditNwId = UUID.randomUUID().toString();
            Document audit = new Document(doc).append("AuditNwId", auditNwId).append("nwId", doc.getString("nwId"))
                    .append("AuditAction", type.name()).append("AuditDate", NwDateUtils.toISODateTimeNow())
                    .append("AuditUser", ctx.getUser());
            new NwDbInsertStatement(Map.entry(target.stored + NwDbQueryStatementHighLevelBuilder.AUDIT_SUFFIX,
                    target.bdm.getBdmType()), auditNwId, audit).execute(ctx.getDbConnection());
        }
        NateDisposition disposition = type == DataChangeListener.DataChangeType.INSERT ? NateDisposition.INSERTED
                : type == DataChangeListener.DataChangeType.UPDATE ? NateDisposition.UPDATED : NateDisposition.DELETED;
        NateRecord result = NateService.record(table, doc, disposition);
        NateService.notifyListeners(ctx, type, result);
        return result;
    }

    private Target target(final String table) throws NwException {
        return new Target(BdmProcessor.createBdmProcessor(ctx, table), table);
    }

    /** Where a table's records are stored: the primary table of a join, the template records of a template. */
    private final class Target
    {
        private final BdmProcessor bdm;
        private final String stored;
        private final String table;

        Target(final BdmProcessor bdm, final String table) {
            this.bdm = bdm;
            this.table = table;
            String base = bdm.isJoin() ? bdm.getPrimaryJoinTable() : table;
            this.stored = template ? base + NwDbQueryStatementHighLevelBuilder.TEMPLATE_SUFFIX : base;
        }

        Map.Entry<String, BdmType> entry() {
            return Map.entry(stored, bdm.getBdmType());
        }

        /** Where the pending records of NATE containers are stored. */
        Map.Entry<String, BdmType> pendingEntry() {
            return Map.entry(stored + NwDbQueryStatementHighLevelBuilder.NATE_SUFFIX, bdm.getBdmType());
        }

        /** A copy of the record's data to store: a join table's secondary fields left out. */
        Document data(final @Nullable Document dataDoc) {
            Document doc = new Document(dataDoc == null ? new Document() : dataDoc);
            if (bdm.isJoin()) {
                doc.keySet().removeIf(key -> key.contains("$"));
            }
            return doc;
        }
    }
}
