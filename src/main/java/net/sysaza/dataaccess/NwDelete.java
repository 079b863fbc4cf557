package net.sysaza.dataaccess;

import java.util.Map;

import jakarta.ws.rs.core.UriInfo;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Deletes records of a table in the context's transaction: the record with an nwId and/or those the
 * {@code nwFilter} query parameter selects.
 */
public class NwDelete {

    private final NwContext ctx;
    private final String table;
    private final String nwId;
    private final UriInfo uriInfo;
    private final BdmProcessor bdm;
    private long deletedRows;

    /** A delete of the record {@code id} (and/or the records {@code uriInfo} selects) of {@code table}. */
    public NwDelete(final @NonNull NwContext ctx, final @NonNull String table, final @Nullable String id,
                    final @Nullable UriInfo uriInfo, final @Nullable BdmProcessor bdm) {
        this.ctx = ctx;
        this.table = table;
        this.nwId = id;
        this.uriInfo = uriInfo;
        this.bdm = bdm;
    }

    /** Deletes the records. */
    public @NonNull NwDelete delete() throws NwException {
        BdmProcessor meta = bdm != null ? bdm : BdmProcessor.createBdmProcessor(ctx, table);
        deletedRows = new NwDbDeleteStatementLowLevelBuilder(ctx, Map.entry(table, meta.getBdmType()))
                .setNwIdFilterCriteria(nwId)
                .setFilterCriteria(NwFetch.filterOf(uriInfo))
                .setFieldTypeMap(meta.getFieldTypeMap())
                .build().execute(ctx.getDbConnection());
        return this;
    }

    /** Number of records deleted. */
    public long getDeletedRows() {
        return deletedRows;
    }
}
