package net.sysaza.nwdb.nwdbimpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sysaza.cloudadmin.CloudZones;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbFilterTranslator;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Builds a query on one table (name and BdmType) for a context: filter, nwId, sort, paging, row locks. In a
 * context with a tenant the query sees only that tenant's records unless {@link #setSkipTenancy(boolean)}.
 */
public class NwDbQueryStatementLowLevelBuilder {

    private static final int STREAM_FETCH_SIZE = 500;

    private final NwContext ctx;
    private final String table;
    private final BdmType bdmType;
    private Document filter;
    private String nwId;
    private List<String> sortOrder;
    private Paging paging;
    private Map<String, NwDataFieldType> fieldTypes = Map.of();
    private boolean forUpdate;
    private boolean streamMode;
    private boolean skipTenancy;

    /** A query on {@code table} (name, BdmType) for {@code ctx}. */
    public NwDbQueryStatementLowLevelBuilder(final @NonNull NwContext ctx,
                                             final Map.@NonNull Entry<String, BdmType> table) {
        this.ctx = ctx;
        this.table = table.getKey();
        this.bdmType = table.getValue();
    }

    /** A query on {@code table} for {@code ctx}; every zone is served by the one database. */
    public NwDbQueryStatementLowLevelBuilder(final @NonNull NwContext ctx, final @Nullable CloudZones zoneData,
                                             final Map.@NonNull Entry<String, BdmType> table) {
        this(ctx, table);
    }

    /** Mongo-style filter (see {@link NwDbFilterTranslator}). */
    public NwDbQueryStatementLowLevelBuilder setFilterCriteria(final @Nullable Document filterCriteria) {
        this.filter = filterCriteria;
        return this;
    }

    /** Selects the record with this nwId (ANDed with the filter). */
    public NwDbQueryStatementLowLevelBuilder setNwIdFilterCriteria(final @Nullable String id) {
        this.nwId = id;
        return this;
    }

    /** Field names to sort by; a leading '-' sorts descending. */
    public NwDbQueryStatementLowLevelBuilder setSortOrder(final @Nullable List<String> sort) {
        this.sortOrder = sort;
        return this;
    }

    /** Limit and offset. */
    public NwDbQueryStatementLowLevelBuilder setPaging(final @Nullable Paging page) {
        this.paging = page;
        return this;
    }

    /** Data types of the filtered and sorted fields: they decide how values compare. */
    public NwDbQueryStatementLowLevelBuilder setFieldTypeMap(final @Nullable Map<String, NwDataFieldType> types) {
        this.fieldTypes = types == null ? Map.of() : types;
        return this;
    }

    /** Locks the selected records until the transaction ends (SELECT ... FOR UPDATE). */
    public NwDbQueryStatementLowLevelBuilder setForUpdate(final boolean lock) {
        this.forUpdate = lock;
        return this;
    }

    /** Fetches the rows from the database in batches while iterating instead of all at once. */
    public NwDbQueryStatementLowLevelBuilder setStreamMode(final boolean stream) {
        this.streamMode = stream;
        return this;
    }

    /** Sees the records of every tenant. */
    public NwDbQueryStatementLowLevelBuilder setSkipTenancy(final boolean skip) {
        this.skipTenancy = skip;
        return this;
    }

    /**
     * Accepted for the callers' contract: pending NATE changes are not kept in the records tables, so a query
     * on them has no NATE processing to skip.
     */
    public NwDbQueryStatementLowLevelBuilder setSkipNateProcessing(final boolean skip) {
        return this;
    }

    /** The query returning the matching records. */
    public @NonNull NwDbQueryStatement build() throws NwException {
        List<Object> binds = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT doc FROM ").append(bdmType.getRecordsTable())
                .append(" WHERE ").append(where(binds))
                .append(NwDbFilterTranslator.orderBy(sortOrder, fieldTypes));
        if (paging != null) {
            sql.append(" LIMIT ? OFFSET ?");
            binds.add(paging.getLimit());
            binds.add(paging.getOffset());
        }
        if (forUpdate) {
            sql.append(" FOR UPDATE");
        }
        return new NwDbQueryStatement(sql.toString(), binds, streamMode ? STREAM_FETCH_SIZE : 0).setContext(ctx);
    }

    /** A query returning one document {@code {"count": n}}: the number of matching records (paging ignored). */
    public @NonNull NwDbQueryStatement buildCount() throws NwException {
        List<Object> binds = new ArrayList<>();
        String sql = "SELECT jsonb_build_object('count', count(*)) FROM " + bdmType.getRecordsTable() + " WHERE "
                + where(binds);
        return new NwDbQueryStatement(sql, binds, 0);
    }

    private String where(final List<Object> binds) throws NwException {
        return NwDbFilterTranslator.where(table, nwId, filter, fieldTypes, skipTenancy ? null : ctx.getTenant(),
                binds);
    }
}
