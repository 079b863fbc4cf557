package net.sysaza.nwdb;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Inserts one record into a table for a context, stamping the system fields: nwId (a new UUID unless the
 * document has one), nwTenantStripe (the context's tenant, when it has one), nwNateId (live, unless given),
 * nwCreatedDate/nwLastModifiedDate (now) and nwCreatedByUser/nwLastModifiedByUser (the context's user).
 */
public class NwDbInsertStatement {

    private final String table;
    private final BdmType bdmType;
    private final Document doc;
    private final String rowId;

    /** An insert of a copy of {@code doc}, stamped for {@code ctx}, into {@code table} (name, BdmType). */
    public NwDbInsertStatement(final @NonNull NwContext ctx, final Map.@NonNull Entry<String, BdmType> table,
                               final @NonNull Document doc) {
        this.table = table.getKey();
        this.bdmType = table.getValue();
        this.doc = new Document(doc);
        String nwId = this.doc.getString("nwId");
        this.doc.put("nwId", nwId == null || nwId.isEmpty() ? UUID.randomUUID().toString() : nwId);
        String tenant = ctx.getTenant();
        if (tenant != null && !tenant.isEmpty()) {
            this.doc.put("nwTenantStripe", tenant);
        }
        this.doc.putIfAbsent("nwNateId", NateRecordType.LIVE_NATE_ID);
        String now = NwDateUtils.toISODateTimeNow();
        this.doc.put("nwCreatedDate", now);
        this.doc.put("nwLastModifiedDate", now);
        this.doc.put("nwCreatedByUser", ctx.getUser());
        this.doc.put("nwLastModifiedByUser", ctx.getUser());
        this.rowId = this.doc.getString("nwId");
    }

    /**
     * An insert of {@code doc} as it is (nothing stamped) under the row id {@code rowId}, into {@code table}: for
     * copies of records, such as audit records.
     */
    public NwDbInsertStatement(final Map.@NonNull Entry<String, BdmType> table, final @NonNull String rowId,
                               final @NonNull Document doc) {
        this.table = table.getKey();
        this.bdmType = table.getValue();
        this.doc = doc;
        this.rowId = rowId;
    }

    /** Inserts the record in {@code conn}'s transaction; returns the stored document. */
    public @NonNull Document execute(final @NonNull NwDbConnection conn) throws NwException {
        String sql = "INSERT INTO " + bdmType.getRecordsTable() + " (table_name, nw_id, doc) VALUES (?, ?, ?::jsonb)";
        try (PreparedStatement ps = NwDbQueryStatement.prepare(conn, sql,
                List.of(table, rowId, doc.toJson()))) {
            ps.executeUpdate();
            return doc;
        } catch (SQLException ex) {
            throw new NwException("Database insert into " + table + " failed: " + ex.getMessage(), ex);
        }
    }
}
