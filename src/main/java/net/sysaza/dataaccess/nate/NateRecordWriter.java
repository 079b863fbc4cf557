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
 * audit records and the listener notifications that {@link NateService} describes.
 */
final class NateRecordWriter
{
    private final NwContext ctx;
    private final boolean template;

    NateRecordWriter(final NwContext ctx, final boolean template) {
        this.ctx = ctx;
        this.template = template;
    }

    /** Inserts the record (under the header {@code headerId} when given) and its children. */
    NateRecord insert(final NateRecord rec, final @Nullable String headerId) throws NwException {
        NateService.checkLive(ctx);
        Target target = target(rec.getTable());
        Document doc = target.data(rec.getDataDocument());
        if (headerId != null) {
            doc.put("nwHeaderId", headerId);
        }
        Document stored = new NwDbInsertStatement(ctx, target.entry(), doc).execute(ctx.getDbConnection());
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
        NateService.checkLive(ctx);
        Target target = target(rec.getTable());
        if (stored(target, rec, rec, true) == null || !childrenCurrent(rec)) {
            return rec;
        }
        Document patch = target.data(rec.getDataDocument());
        if (headerId != null) {
            patch.put("nwHeaderId", headerId);
        }
        new NwDbUpdateStatementLowLevelBuilder(ctx, target.entry(), patch).setPatchMode(true)
                .setNwIdFilterCriteria(rec.getNwId()).build().execute(ctx.getDbConnection());
        Document updated = read(target, new Document("nwId", rec.getNwId()), false).get(0);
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
        NateService.checkLive(ctx);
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
        new NwDbDeleteStatementLowLevelBuilder(ctx, target.entry()).setNwIdFilterCriteria(nwId).build()
                .execute(ctx.getDbConnection());
        return changed(target, table, stored, DataChangeListener.DataChangeType.DELETE);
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
        if (!template) {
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

        Target(final BdmProcessor bdm, final String table) {
            this.bdm = bdm;
            String base = bdm.isJoin() ? bdm.getPrimaryJoinTable() : table;
            this.stored = template ? base + NwDbQueryStatementHighLevelBuilder.TEMPLATE_SUFFIX : base;
        }

        Map.Entry<String, BdmType> entry() {
            return Map.entry(stored, bdm.getBdmType());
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
