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
 * Builds an update of the records of a table named as clients name it (BdmType and field types from its
 * TableSchemas record), of the context's tenant, matching a filter: the fields given replace those of the records,
 * the other fields stay.
 */
public class NwDbUpdateStatementHighLevelBuilder {

    private final NwContext ctx;
    private final String table;
    private final Document doc;
    private Document filter;

    /** An update of {@code table} with the fields of {@code doc}, for {@code ctx}. */
    public NwDbUpdateStatementHighLevelBuilder(final @NonNull NwContext ctx, final @NonNull String table,
                                               final @NonNull Document doc) {
        this.ctx = ctx;
        this.table = table;
        this.doc = doc;
    }

    /** Mongo-style filter of the records to update. */
    public NwDbUpdateStatementHighLevelBuilder setFilterCriteria(final @Nullable Document filterCriteria) {
        this.filter = filterCriteria;
        return this;
    }

    /** The update statement. */
    public @NonNull NwDbUpdateStatement build() throws NwException {
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(ctx, table);
        return new NwDbUpdateStatementLowLevelBuilder(ctx, Map.entry(table, bdm.getBdmType()), doc)
                .setFilterCriteria(filter).setFieldTypeMap(bdm.getFieldTypeMap()).setPatchMode(true).build();
    }
}
