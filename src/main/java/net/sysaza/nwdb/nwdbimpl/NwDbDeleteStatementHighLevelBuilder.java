package net.sysaza.nwdb.nwdbimpl;

import java.util.Map;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbUpdateStatement;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Builds a delete of the records of a table named as clients name it (BdmType and field types from its
 * TableSchemas record), of the context's tenant, matching a filter.
 */
public class NwDbDeleteStatementHighLevelBuilder {

    private final NwContext ctx;
    private final String table;
    private Document filter;

    /** A delete on {@code table} for {@code ctx}. */
    public NwDbDeleteStatementHighLevelBuilder(final @NonNull NwContext ctx, final @NonNull String table) {
        this.ctx = ctx;
        this.table = table;
    }

    /** Mongo-style filter of the records to delete. */
    public NwDbDeleteStatementHighLevelBuilder setFilterCriteria(final @Nullable Document filterCriteria) {
        this.filter = filterCriteria;
        return this;
    }

    /** The delete statement. */
    public @NonNull NwDbUpdateStatement build() throws NwException {
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(ctx, table);
        return new NwDbDeleteStatementLowLevelBuilder(ctx, Map.entry(table, bdm.getBdmType()))
                .setFilterCriteria(filter).setFieldTypeMap(bdm.getFieldTypeMap()).build();
    }
}
