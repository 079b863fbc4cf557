package net.sysaza.audit;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.Objects;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Audit diffs and audit security.
 * <p>The diff of an audit record ({@code nwDiff}) compares it with the previous audit record of the same live record
 * (the latest one with an earlier AuditDate): {@code {"Added": {field: value}, "Changed": {field: {"Before", "After"}},
 * "Removed": {field: value}}}; the system fields ({@code nw...}) and the audit fields ({@code Audit...}) are left
 * out. The first audit record of a record has every field added. Diffs are computed when read, never stored.
 * <p>Security: a user who may export the table (NwPermRole.authorizeExport: his roles against the table's security
 * group) has full audit access; any other user sees the audit records of the records he can read live (so none of
 * deleted records).
 */
public final class AuditDiffUtils {

    /** The key of the diff in an audit record. */
    public static final String DIFF_KEY = "nwDiff";

    private AuditDiffUtils() {
    }

    /** The audit record with its diff against the previous audit record of the same live record. */
    public static @NonNull Document getAuditRecordWithDiff(@NonNull NwContext ctx, @NonNull String table,
                                                           @NonNull Document auditRecord) throws NwException {
        ZonedDateTime date = auditDate(auditRecord);
        Document previous = null;
        for (Document other : AuditDiffDbUtils.getAuditRecordsOfRecord(ctx, table, auditRecord.getString("nwId"))) {
            ZonedDateTime otherDate = auditDate(other);
            if (otherDate.isBefore(date) && (previous == null || otherDate.isAfter(auditDate(previous)))) {
                previous = other;
            }
        }
        Document result = new Document(auditRecord);
        result.put(DIFF_KEY, diff(previous, auditRecord));
        return result;
    }

    /** The audit record with an error in place of its diff. */
    public static @NonNull Document getAuditRecordWhenDiffFails(@NonNull Document auditRecord, @NonNull String error) {
        Document result = new Document(auditRecord);
        result.put(DIFF_KEY, new Document("Error", error));
        return result;
    }

    /**
     * The AuditDate of the earliest audit record of {@code table} whose diff is not stored, or null: since diffs are
     * computed when read, that is the table's first audit record (null when it has none).
     */
    public static @Nullable String getEarliestNotGeneratedDate(@NonNull NwContext ctx, @NonNull String table)
            throws NwException {
        Document earliest = null;
        for (Document audit : AuditDiffDbUtils.fetch(ctx, table, new Document(DIFF_KEY, null))) {
            if (earliest == null || auditDate(audit).isBefore(auditDate(earliest))) {
                earliest = audit;
            }
        }
        return earliest == null ? null : earliest.getString("AuditDate");
    }

    /** Checks that the user may read audit records of {@code table} at all (the table must be defined). */
    public static void checkHasAnyAuditSecurityAccess(@NonNull NwContext ctx, @NonNull String table)
            throws NwException {
        BdmProcessor.createBdmProcessor(ctx, table);
    }

    /** Whether the user may read every audit record of {@code table}. */
    public static boolean isFullAuditSecurityAccess(@NonNull NwContext ctx, @NonNull String table)
            throws NwException {
        return ctx.getPermRole().authorizeExport(ctx, table,
                BdmProcessor.createBdmProcessor(ctx, table).getSecurityGroup());
    }

    /**
     * Checks that the user can read the live record {@code nwId} of {@code table}.
     *
     * @throws NwSysAuditException AUDIT_ACCESS_DENIED when he cannot
     */
    public static void checkHasAuditSecurityRowAccessToLiveRecord(@NonNull NwContext ctx, @NonNull String table,
                                                                  @Nullable String nwId) throws NwException {
        if (nwId == null) {
            throw new NwSysAuditException(NwSysAuditException.ErrorCode.AUDIT_SECURITY_PROVIDED_WITH_NO_NWID,
                    "checkHasAuditSecurityRowAccessToLiveRecord()");
        }
        try (ResultSet live = NateService.getService().createIdentityFetchOperation(ctx, table, nwId, null, null)
                .execute(false)) {
            if (!live.hasNext()) {
                throw new NwSysAuditException(NwSysAuditException.ErrorCode.AUDIT_ACCESS_DENIED, table);
            }
        }
    }

    /** The checks of a single audit record fetch: any access, then full access or access to the live record. */
    public static void checkAllAuditSecurityForSingleRecordFetch(@NonNull NwContext ctx, @NonNull String table,
                                                                 @Nullable String nwId) throws NwException {
        checkHasAnyAuditSecurityAccess(ctx, table);
        if (!isFullAuditSecurityAccess(ctx, table)) {
            checkHasAuditSecurityRowAccessToLiveRecord(ctx, table, nwId);
        }
    }

    /** Logs a failed diff computation. */
    public static void logDiffError(@NonNull NwContext ctx, @NonNull Exception ex, @Nullable String nwId,
                                    @Nullable String auditNwId, @NonNull String table) {
        NwServerLogger.error(() -> String.format("Audit diff of %s record %s (audit record %s) failed for user %s: %s",
                table, nwId, auditNwId, ctx.getUser(), ex.getMessage()), ex);
    }

    private static Document diff(@Nullable Document previous, Document current) {
        Document added = new Document();
        Document changed = new Document();
        Document removed = new Document();
        Document before = previous == null ? new Document() : previous;
        for (Map.Entry<String, Object> field : current.entrySet()) {
            String key = field.getKey();
            if (isDiffed(key)) {
                if (!before.containsKey(key)) {
                    added.put(key, field.getValue());
                } else if (!Objects.equals(before.get(key), field.getValue())) {
                    changed.put(key, new Document("Before", before.get(key)).append("After", field.getValue()));
                }
            }
        }
        before.forEach((key, value) -> {
            if (isDiffed(key) && !current.containsKey(key)) {
                removed.put(key, value);
            }
        });
        return new Document("Added", added).append("Changed", changed).append("Removed", removed);
    }

    private static boolean isDiffed(String key) {
        return !key.startsWith("nw") && !key.startsWith("Audit");
    }

    private static ZonedDateTime auditDate(Document audit) {
        return NwDateUtils.stringToZonedDateTime(audit.getString("AuditDate"), ZoneOffset.UTC);
    }
}
