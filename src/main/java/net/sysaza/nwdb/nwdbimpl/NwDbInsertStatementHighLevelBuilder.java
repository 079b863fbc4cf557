package net.sysaza.nwdb.nwdbimpl;

import java.util.Map;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbInsertStatement;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Builds an insert of a record into a table named as clients name it (its BdmType from its TableSchemas record),
 * stamped for the context as {@link NwDbInsertStatement} does.
 */
public class NwDbInsertStatementHighLevelBuilder {

    private final NwContext ctx;
    private final String table;
    private final Document doc;

    /** An insert of {@code doc} into {@code table} for {@code ctx}. */
    public NwDbInsertStatementHighLevelBuilder(final @NonNull NwContext ctx, final @NonNull String table,
                                               final @NonNull Document doc) {
        this.ctx = ctx;
        this.table = table;
        this.doc = doc;
    }

    /** The insert statement. */
    public @NonNull NwDbInsertStatement build() throws NwException {
        return new NwDbInsertStatement(ctx, Map.entry(table, BdmProcessor.createBdmProcessor(ctx, table).getBdmType()),
                doc);
    }
}
