package net.sysaza.dataaccess;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.UriInfo;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwDocumentUtils;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Reads records of a table in the context's transaction: one by nwId, or those selected by the query
 * parameters the v2 fetch reads: {@code nwFilter} (a Mongo-style JSON filter), {@code nwSort}, {@code nwFields},
 * {@code nwDistinct} (comma-separated fields, '-' for descending), {@code nwPaging} ({@code {"limit", "offset"}}),
 * {@code isTemplate}; every other parameter {@code field=value} selects the records whose field has that value
 * (a number or true/false for a field that is not text, ID or date-time). At most MaxFetchRecordCount records.
 */
public class NwFetch {

    /** The query parameters the v2 fetch reads: not field equalities. */
    private static final Set<String> V2_KEYS = Set.of("nwFilter", "nwSort", "nwGroupBy", "nwFields", "nwDistinct",
            "nwPaging", "nwSparse", "nwExpand", "isTemplate", "nwNateId");

    private final NwContext ctx;
    private final String table;
    private String nwId;
    private Document filter;
    private final Document equalities = new Document();
    private List<String> sortOrder = List.of();
    private List<String> fields;
    private List<String> distinct;
    private boolean template;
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
        if (params.getFirst("nwFields") != null) {
            fields = Arrays.asList(params.getFirst("nwFields").split(","));
        }
        if (params.getFirst("nwDistinct") != null) {
            distinct = Arrays.asList(params.getFirst("nwDistinct").split(","));
        }
        template = Boolean.parseBoolean(params.getFirst("isTemplate"));
        params.forEach((key, values) -> {
            if (!V2_KEYS.contains(key) && !values.isEmpty()) {
                equalities.put(key, values.get(0));
            }
        });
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
        if (addNwIdToSort && !order.contains("nwId")) {
            order.add("nwId");
        }
        List<Document> criteria = new ArrayList<>();
        if (filter != null) {
            criteria.add(filter);
        }
        if (nwId != null) {
            criteria.add(new Document("nwId", nwId));
        }
        Map<String, NwDataFieldType> types = bdm.getFieldTypeMap();
        equalities.forEach((key, value) -> criteria.add(new Document(key, typed((String) value, types.get(key)))));
        int max = ConfigProperties.getProperty(Integer.class, "MaxFetchRecordCount", 10000);
        Paging page = paging == null ? new Paging(max, 0)
                : new Paging(Math.min(paging.getLimit(), max), paging.getOffset());
        List<Document> rows = new ArrayList<>();
        try (NwDbQueryResultSet rs = new NwDbQueryStatementHighLevelBuilder(ctx, table)
                .setFilterCriteria(criteria.isEmpty() ? null
                        : criteria.size() == 1 ? criteria.get(0) : new Document("$and", criteria))
                .setSortOrder(order)
                .setFields(fields)
                .setDistinct(distinct)
                .setIsTemplate(template)
                .setPaging(page)
                .execute(ctx.getDbConnection())) {
            while (rs.hasNext()) {
                rows.add(rs.next());
            }
            data = rows;
            offset = page.getOffset();
            resultSize = getResultSize ? rs.getTotalRecordCount() : offset + rows.size();
        }
        return this;
    }

    /** A query parameter's value as the field's type compares it. */
    private static Object typed(final String value, final @Nullable NwDataFieldType type) {
        if (type == NwDataFieldType.TEXT || type == NwDataFieldType.TEXTAREA || type == NwDataFieldType.ID
                || type == NwDataFieldType.DATETIME) {
            return value;
        }
        if ("true".equals(value) || "false".equals(value)) {
            return Boolean.valueOf(value);
        }
        try {
            return new BigDecimal(value);
        } catch (NumberFormatException ex) {
            return value;
        }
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
