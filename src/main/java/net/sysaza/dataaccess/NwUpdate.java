package net.sysaza.dataaccess;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Map;

import jakarta.ws.rs.core.UriInfo;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Merges fields into records of a table in the context's transaction: the record with an nwId, or those the
 * {@code nwFilter} query parameter selects. With an If-Unmodified-Since date (RFC 1123), records modified after
 * it are left alone.
 */
public class NwUpdate {

    private final NwContext ctx;
    private final String table;
    private final String nwId;
    private final UriInfo uriInfo;
    private final Document doc;
    private final String ifUnmodifiedSince;
    private final BdmProcessor bdm;
    private Document updateDoc;
    private long updatedRows;

    /** An update of the record {@code id} of {@code table} with the fields of {@code doc}. */
    public NwUpdate(final @NonNull NwContext ctx, final @NonNull String table, final @NonNull String id,
                    final @NonNull Document doc, final @Nullable String ifUnmodifiedSince,
                    final @Nullable BdmProcessor bdm) {
        this(ctx, table, id, null, doc, ifUnmodifiedSince, bdm);
    }

    /** An update of the records of {@code table} that the query parameters select. */
    public NwUpdate(final @NonNull NwContext ctx, final @NonNull String table, final @NonNull UriInfo uriInfo,
                    final @NonNull Document doc, final @Nullable String ifUnmodifiedSince,
                    final @Nullable BdmProcessor bdm) {
        this(ctx, table, null, uriInfo, doc, ifUnmodifiedSince, bdm);
    }

    private NwUpdate(final NwContext ctx, final String table, final String nwId, final UriInfo uriInfo,
                     final Document doc, final String ifUnmodifiedSince, final BdmProcessor bdm) {
        this.ctx = ctx;
        this.table = table;
        this.nwId = nwId;
        this.uriInfo = uriInfo;
        this.doc = doc;
        this.ifUnmodifiedSince = ifUnmodifiedSince;
        this.bdm = bdm;
        this.updateDoc = doc;
    }

    /** Updates the records. */
    public @NonNull NwUpdate update() throws NwException {
        BdmProcessor meta = bdm != null ? bdm : BdmProcessor.createBdmProcessor(ctx, table);
        Map.Entry<String, BdmType> entry = Map.entry(table, meta.getBdmType());
        Document filter = NwFetch.filterOf(uriInfo);
        if (ifUnmodifiedSince != null && !ifUnmodifiedSince.isEmpty()) {
            final ZonedDateTime since;
            try {
                since = ZonedDateTime.parse(ifUnmodifiedSince, DateTimeFormatter.RFC_1123_DATE_TIME);
            } catch (DateTimeParseException ex) {
                throw new NwException("Invalid If-Unmodified-Since date: " + ifUnmodifiedSince, ex);
            }
            // the header has whole seconds: a record modified within that second is not newer
            Document unmodified = new Document("nwLastModifiedDate",
                    new Document("$lt", since.plusSeconds(1).toInstant().toString()));
            filter = filter == null ? unmodified : new Document("$and", List.of(filter, unmodified));
        }
        NwDbConnection conn = ctx.getDbConnection();
        updatedRows = new NwDbUpdateStatementLowLevelBuilder(ctx, entry, doc)
                .setPatchMode(true)
                .setFieldTypeMap(meta.getFieldTypeMap())
                .setNwIdFilterCriteria(nwId)
                .setFilterCriteria(filter)
                .build().execute(conn);
        if (nwId != null && updatedRows > 0) {
            try (NwDbQueryResultSet rs = new NwDbQueryStatementLowLevelBuilder(ctx, entry)
                    .setNwIdFilterCriteria(nwId).build().execute(conn)) {
                if (rs.hasNext()) {
                    updateDoc = rs.next();
                }
            }
        }
        return this;
    }

    /** Number of records updated. */
    public long getUpdatedRows() {
        return updatedRows;
    }

    /** The updated record (by nwId), else the given fields. */
    public @NonNull Document getUpdateDoc() {
        return updateDoc;
    }
}
