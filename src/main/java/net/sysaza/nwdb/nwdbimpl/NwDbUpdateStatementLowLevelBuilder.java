package net.sysaza.nwdb.nwdbimpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbFilterTranslator;
import net.sysaza.nwdb.NwDbUpdateStatement;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Builds an update of the records of one table that match an nwId and/or a filter. Patch mode merges the given
 * fields into each record; otherwise the given document replaces the record's fields, its system fields
 * ({@code nw...}) kept. Either way nwId, tenant and creation stamps cannot change, and nwLastModifiedDate (the
 * record version) and nwLastModifiedByUser are stamped. Tenancy as in the query builder.
 */
public class NwDbUpdateStatementLowLevelBuilder {

    private static final List<String> PROTECTED = List.of("nwId", "nwTenantStripe", "nwCreatedDate",
            "nwCreatedByUser");

    private final NwContext ctx;
    private final String table;
    private final BdmType bdmType;
    private final Document doc;
    private Document filter;
    private String nwId;
    private Map<String, NwDataFieldType> fieldTypes = Map.of();
    private boolean patchMode;
    private boolean skipTenancy;

    /** An update of {@code table} (name, BdmType) with the fields of {@code doc}, for {@code ctx}. */
    public NwDbUpdateStatementLowLevelBuilder(final @NonNull NwContext ctx,
                                              final Map.@NonNull Entry<String, BdmType> table,
                                              final @NonNull Document doc) {
        this.ctx = ctx;
        this.table = table.getKey();
        this.bdmType = table.getValue();
        this.doc = doc;
    }

    /** Updates the record with this nwId. */
    public NwDbUpdateStatementLowLevelBuilder setNwIdFilterCriteria(final @Nullable String id) {
        this.nwId = id;
        return this;
    }

    /** Updates the records matching this Mongo-style filter. */
    public NwDbUpdateStatementLowLevelBuilder setFilterCriteria(final @Nullable Document filterCriteria) {
        this.filter = filterCriteria;
        return this;
    }

    /** Data types of the filtered fields. */
    public NwDbUpdateStatementLowLevelBuilder setFieldTypeMap(final @Nullable Map<String, NwDataFieldType> types) {
        this.fieldTypes = types == null ? Map.of() : types;
        return this;
    }

    /** Merges the given fields into the records instead of replacing them. */
    public NwDbUpdateStatementLowLevelBuilder setPatchMode(final boolean patch) {
        this.patchMode = patch;
        return this;
    }

    /** Accepted for the callers' contract: the records tables hold no pending NATE changes to process. */
    public NwDbUpdateStatementLowLevelBuilder setSkipNateProcessing(final boolean skip) {
        return this;
    }

    /** Updates the records of every tenant. */
    public NwDbUpdateStatementLowLevelBuilder setSkipTenancy(final boolean skip) {
        this.skipTenancy = skip;
        return this;
    }

    /** The update statement. */
    public @NonNull NwDbUpdateStatement build() throws NwException {
        Document fields = new Document(doc);
        PROTECTED.forEach(fields::remove);
        fields.put("nwLastModifiedDate", NwDateUtils.toISODateTimeNow());
        fields.put("nwLastModifiedByUser", ctx.getUser());
        List<Object> binds = new ArrayList<>();
        binds.add(fields.toJson());
        String base = patchMode ? "doc"
                : "COALESCE((SELECT jsonb_object_agg(key, value) FROM jsonb_each(doc) WHERE key LIKE 'nw%'), '{}')";
        String sql = "UPDATE " + bdmType.getRecordsTable() + " SET doc = " + base + " || ?::jsonb WHERE "
                + NwDbFilterTranslator.where(table, nwId, filter, fieldTypes, skipTenancy ? null : ctx.getTenant(),
                        binds);
        return new NwDbUpdateStatement(sql, binds);
    }
}
