package net.sysaza.nwdb.nwdbimpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbFilterTranslator;
import net.sysaza.nwdb.NwDbUpdateStatement;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Builds a delete of the records of one table that match an nwId and/or a filter; tenancy as in the query
 * builder.
 */
public class NwDbDeleteStatementLowLevelBuilder {

    private final NwContext ctx;
    private final String table;
    private final BdmType bdmType;
    private Document filter;
    private String nwId;
    private Map<String, NwDataFieldType> fieldTypes = Map.of();

    /** A delete on {@code table} (name, BdmType) for {@code ctx}. */
    public NwDbDeleteStatementLowLevelBuilder(final @NonNull NwContext ctx,
                                              final Map.@NonNull Entry<String, BdmType> table) {
        this.ctx = ctx;
        this.table = table.getKey();
        this.bdmType = table.getValue();
    }

    /** Deletes the record with this nwId. */
    public NwDbDeleteStatementLowLevelBuilder setNwIdFilterCriteria(final @Nullable String id) {
        this.nwId = id;
        return this;
    }

    /** Deletes the records matching this Mongo-style filter. */
    public NwDbDeleteStatementLowLevelBuilder setFilterCriteria(final @Nullable Document filterCriteria) {
        this.filter = filterCriteria;
        return this;
    }

    /** Data types of the filtered fields. */
    public NwDbDeleteStatementLowLevelBuilder setFieldTypeMap(final @Nullable Map<String, NwDataFieldType> types) {
        this.fieldTypes = types == null ? Map.of() : types;
        return this;
    }

    /** The delete statement. */
    public @NonNull NwDbUpdateStatement build() throws NwException {
        List<Object> binds = new ArrayList<>();
        String sql = "DELETE FROM " + bdmType.getRecordsTable() + " WHERE "
                + NwDbFilterTranslator.where(table, nwId, filter, fieldTypes, ctx.getTenant(), binds);
        return new NwDbUpdateStatement(sql, binds);
    }
}
