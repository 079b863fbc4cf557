package net.sysaza.dataaccess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.UriInfo;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwDocumentUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Reads records of a table in the context's transaction: one by nwId, or those selected by the query
 * parameters {@code nwFilter} (a Mongo-style JSON filter), {@code nwSort} (comma-separated fields, '-' for
 * descending) and {@code nwPaging} ({@code {"limit", "offset"}}); at most MaxFetchRecordCount records.
 */
public class NwFetch {

    private final NwContext ctx;
    private final String table;
    private String nwId;
    private Document filter;
    private List<String> sortOrder = List.of();
    private Paging paging;
    private boolean getResultSize;
    private boolean addNwIdToSort;
    private List<Document> data = List.of();
    private long offset;
    private long resultSize;

    /** A read of {@code table}; the application ({@code app}) plays no part in reading the table's records. */
    public NwFetch(final @NonNull NwContext ctx, final @NonNull String table, final @Nullable ApplicationProcessor app) {
        this.ctx = ctx;
        this.table = table;
    }

    /** Reads the record with this nwId. */
    public @NonNull NwFetch setQuery(final @NonNull String id) {
        this.nwId = id;
        return this;
    }

    /** Reads the records the query parameters select. */
    public @NonNull NwFetch setQuery(final @NonNull UriInfo uriInfo) throws NwException {
        MultivaluedMap<String, String> params = uriInfo.getQueryParameters();
        filter = filterOf(uriInfo);
        if (params.getFirst("nwSort") != null) {
            sortOrder = Arrays.asList(params.getFirst("nwSort").split(","));
        }
        if (params.getFirst("nwPaging") != null) {
            Document page = parse(params.getFirst("nwPaging"));
            paging = new Paging(page.get("limit", Integer.MAX_VALUE), page.get("offset", 0));
        }
        return this;
    }

    /** Also counts all matching records (see {@link #getResultSize()}). */
    public void setGetResultSize(final boolean count) {
        this.getResultSize = count;
    }

    /** Sorts by nwId last, so that pages are stable. */
    public void setAddNwIdToSort(final boolean add) {
        this.addNwIdToSort = add;
    }

    /** Reads the records. */
    public @NonNull NwFetch fetch() throws NwException {
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(ctx, table);
        List<String> order = new ArrayList<>(sortOrder);
        if (addNwIdToSort) {
            order.add("nwId");
        }
        int max = ConfigProperties.getProperty(Integer.class, "MaxFetchRecordCount", 10000);
        Paging page = paging == null ? new Paging(max, 0)
                : new Paging(Math.min(paging.getLimit(), max), paging.getOffset());
        NwDbQueryStatementLowLevelBuilder builder = new NwDbQueryStatementLowLevelBuilder(ctx,
                Map.entry(table, bdm.getBdmType()))
                .setFieldTypeMap(bdm.getFieldTypeMap())
                .setFilterCriteria(filter)
                .setNwIdFilterCriteria(nwId)
                .setSortOrder(order)
                .setPaging(page);
        NwDbConnection conn = ctx.getDbConnection();
        List<Document> rows = new ArrayList<>();
        try (NwDbQueryResultSet rs = builder.build().execute(conn)) {
            while (rs.hasNext()) {
                rows.add(rs.next());
            }
        }
        data = rows;
        offset = page.getOffset();
        resultSize = offset + rows.size();
        if (getResultSize) {
            try (NwDbQueryResultSet rs = builder.buildCount().execute(conn)) {
                resultSize = rs.hasNext() ? rs.next().get("count", Number.class).longValue() : 0;
            }
        }
        return this;
    }

    /** Number of records read. */
    public long getRows() {
        return data.size();
    }

    /** The records read, as a JSON array. */
    public @NonNull String getData() {
        return NwDocumentUtils.docListToJson(data);
    }

    /** The first record read, or null. */
    public @Nullable Document getjsonData() {
        return data.isEmpty() ? null : data.get(0);
    }

    /** Position of the first record read among all matching records (from 0). */
    public long getResultFrom() {
        return offset;
    }

    /** Position of the last record read. */
    public long getResultTo() {
        return offset + data.size() - 1;
    }

    /** Number of matching records (counted when {@link #setGetResultSize(boolean)} was set). */
    public long getResultSize() {
        return resultSize;
    }

    /** The {@code nwFilter} query parameter as a filter, or null. */
    static @Nullable Document filterOf(final @Nullable UriInfo uriInfo) throws NwException {
        String json = uriInfo == null ? null : uriInfo.getQueryParameters().getFirst("nwFilter");
        return json == null ? null : parse(json);
    }

    private static Document parse(final String json) throws NwException {
        try {
            return Document.parse(json);
        } catch (RuntimeException ex) {
            throw new NwException("Invalid JSON query parameter: " + json, ex);
        }
    }
}
