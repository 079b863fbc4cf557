package net.sysaza.audit;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Reads audit records. Every insert, update and delete of a record writes an audit record in the table's audit
 * table ({@code <Table>_Audit}, same BdmType): the record after the change (before it, for a delete) plus
 * {@code AuditNwId} (the audit record's own id), {@code nwId} (the live record's id), {@code AuditAction}
 * (INSERT, UPDATE, DELETE), {@code AuditDate} (ISO instant) and {@code AuditUser}.
 */
public final class AuditDiffDbUtils {

    private AuditDiffDbUtils() {
    }

    /**
     * The audit record {@code auditNwId} of {@code table}.
     *
     * @throws NwSysAuditException AUDIT_RECORD_NOT_FOUND when the caller's tenant has no such audit record
     */
    public static @NonNull Document getAuditRecord(@NonNull NwContext ctx, @NonNull String table,
                                                   @NonNull String auditNwId) throws NwException {
        List<Document> found = fetch(ctx, table, new Document("AuditNwId", auditNwId));
        if (found.isEmpty()) {
            throw new NwSysAuditException(NwSysAuditException.ErrorCode.AUDIT_RECORD_NOT_FOUND, table, auditNwId);
        }
        return found.get(0);
    }

    /** Every audit record of the live record {@code nwId} of {@code table}. */
    static @NonNull List<Document> getAuditRecordsOfRecord(@NonNull NwContext ctx, @NonNull String table,
                                                           @NonNull String nwId) throws NwException {
        return fetch(ctx, table, new Document("nwId", nwId));
    }

    /** The audit records of {@code table} matching {@code filter}. */
    static @NonNull List<Document> fetch(@NonNull NwContext ctx, @NonNull String table, @NonNull Document filter)
            throws NwException {
        FetchSpecification spec = new FetchSpecification.Builder().setTable(table).setIsAudit(true)
                .setFilterCriteria(filter).build();
        List<Document> records = new ArrayList<>();
        try (ResultSet rs = NateService.getService().createFetchOperation(ctx, spec).execute(false)) {
            rs.forEachRemaining(record -> records.add(record.getDataDocument()));
        }
        return records;
    }
}
