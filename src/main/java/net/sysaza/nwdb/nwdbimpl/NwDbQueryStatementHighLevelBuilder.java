package net.sysaza.nwdb.nwdbimpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbFilterTranslator;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Builds a query on a table named as clients name it: the BdmType, field types, join and header-detail shape come
 * from the table's TableSchemas record ({@link BdmProcessor}); the context's tenancy applies. What is read:
 * <ul>
 * <li>a plain table: its records;</li>
 * <li>audit ({@link #setIsAudit(boolean)}): the audit records of the table, stored as table {@code <table>_Audit};
 * there {@code nwId} names the live record and {@code AuditNwId} the audit record;</li>
 * <li>template ({@link #setIsTemplate(boolean)}): the template records, stored as table {@code <table>_Template};</li>
 * <li>a join table: the primary table's records, each with the fields of the secondary tables' records that have
 * the same JoinKey value (left join), named {@code <SecondaryTable>$<field>}.</li>
 * </ul>
 * {@link #build()} gives the records: filter, sort (then nwId, so that pages are stable), projection (the fields
 * asked for, with nwId and nwLastModifiedDate, the version), distinct (one document of the distinct fields per
 * combination), paging, row locks; its result set also counts the matching records
 * ({@link NwDbQueryResultSet#getTotalRecordCount()}). {@link #buildAggregate()} groups the records (see there).
 */
public class NwDbQueryStatementHighLevelBuilder {

    /** Suffix of the stored table name of a table's audit records. */
    public static final String AUDIT_SUFFIX = "_Audit";
    /** Suffix of the stored table name of a table's template records. */
    public static final String TEMPLATE_SUFFIX = "_Template";
    /** Suffix of the stored table name of the pending records of NATE containers (see {@link #setNateIds}). */
    public static final String NATE_SUFFIX = "_Nate";

    /**
     * Rows fetched per batch when stream mode is on; otherwise 0 is passed as the fetch size.
     */
    private static final int STREAM_FETCH_SIZE = 500;
    /**
     * Whole item must match, e.g. "sum(Amount)": group 1 is the function, group 2 the field or
     * "*". A name with a blank or other character is not a function.
     */
    private static final Pattern FUNCTION = Pattern.compile("(count|sum|avg|min|max)\\((\\*|[A-Za-z0-9_$.-]+)\\)");

    private final NwContext ctx;
    private final String table;
    private Document filter;
    private List<String> sortOrder;
    private List<String> fields;
    private List<String> distinct;
    private List<String> groupBy;
    private Paging paging;
    private boolean streamMode;
    private boolean forUpdate;
    private boolean isAudit;
    private boolean isTemplate;
    private boolean skipTenancy;
    private List<String> nateIds;

    /** A query on {@code table} for {@code ctx}. */
    public NwDbQueryStatementHighLevelBuilder(final @NonNull NwContext ctx, final @NonNull String table) {
        this.ctx = ctx;
        this.table = table;
    }

    /** Mongo-style filter (see {@link NwDbFilterTranslator}). */
    public NwDbQueryStatementHighLevelBuilder setFilterCriteria(final @Nullable Document filterCriteria) {
        this.filter = filterCriteria;
        return this;
    }

    /** Field names to sort by; a leading '-' sorts descending. */
    public NwDbQueryStatementHighLevelBuilder setSortOrder(final @Nullable List<String> sort) {
        this.sortOrder = sort;
        return this;
    }

    /** The fields to return (null: all); for {@link #buildAggregate()} the values to compute. */
    public NwDbQueryStatementHighLevelBuilder setFields(final @Nullable List<String> fieldList) {
        this.fields = fieldList;
        return this;
    }

    /** Returns one document of these fields per distinct combination of their values. */
    public NwDbQueryStatementHighLevelBuilder setDistinct(final @Nullable List<String> distinctFields) {
        this.distinct = distinctFields;
        return this;
    }

    /** The fields {@link #buildAggregate()} groups by. */
    public NwDbQueryStatementHighLevelBuilder setGroupBy(final @Nullable List<String> groupFields) {
        this.groupBy = groupFields;
        return this;
    }

    /** Limit and offset. */
    public NwDbQueryStatementHighLevelBuilder setPaging(final @Nullable Paging page) {
        this.paging = page;
        return this;
    }

    /** Fetches the rows from the database in batches while iterating instead of all at once. */
    public NwDbQueryStatementHighLevelBuilder setStreamMode(final boolean stream) {
        this.streamMode = stream;
        return this;
    }

    /** Locks the selected records until the transaction ends (not with distinct or a join). */
    public NwDbQueryStatementHighLevelBuilder setForUpdate(final boolean lock) {
        this.forUpdate = lock;
        return this;
    }

    /** Reads the table's audit records. */
    public NwDbQueryStatementHighLevelBuilder setIsAudit(final boolean audit) {
        this.isAudit = audit;
        return this;
    }

    /** Reads the table's template records. */
    public NwDbQueryStatementHighLevelBuilder setIsTemplate(final boolean template) {
        this.isTemplate = template;
        return this;
    }

    /** Sees the records of every tenant. */
    public NwDbQueryStatementHighLevelBuilder setSkipTenancy(final boolean skip) {
        this.skipTenancy = skip;
        return this;
    }

    /**
     * Reads the records as NATE containers see them: {@code ids} names a container and those it is nested in,
     * nearest first. A record's pending version (stored as table {@code <table>_Nate}, row id
     * {@code <container id>:<nwId>}, its nwNateId the container's, nateDisposition INSERTED, UPDATED or DELETED) of
     * the nearest container stands in for the live record; DELETED ones are left out. No row locks are taken.
     */
    public NwDbQueryStatementHighLevelBuilder setNateIds(final @Nullable List<String> ids) {
        this.nateIds = ids;
        return this;
    }

    /** Runs the query of {@link #build()} on {@code conn}. */
    public @NonNull NwDbQueryResultSet execute(final @NonNull NwDbConnection conn) throws NwException {
        return build().execute(conn);
    }

    /** The query returning the records (see the class comment). */
    public @NonNull NwDbQueryStatement build() throws NwException {
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(ctx, table);
        Map<String, NwDataFieldType> types = new HashMap<>();
        List<Object> binds = new ArrayList<>();
        String from = from(bdm, types, binds);
        // A copy, so adding the tie-break key never changes the caller's list.
        List<String> sort = new ArrayList<>(sortOrder == null ? List.of() : sortOrder);
        final String sql;
        final String countSql;
        if (distinct != null && !distinct.isEmpty()) {
            String inner = "(SELECT DISTINCT " + object(distinct) + " AS doc" + from + ") d";
            sql = "SELECT doc FROM " + inner + NwDbFilterTranslator.orderBy(sort, types);
            // Counts the distinct combinations, not the matching records.
            countSql = "SELECT jsonb_build_object('count', count(*)) FROM " + inner;
        } else {
            // Audit records share the nwId of their live record, so only AuditNwId is unique
            // enough to make page order stable.
            String key = isAudit ? "AuditNwId" : "nwId";
            // The key is added only if the caller does not already sort by it in either direction.
            if (!sort.contains(key) && !sort.contains("-" + key)) {
                sort.add(key);
            }
            sql = "SELECT " + projection() + from + NwDbFilterTranslator.orderBy(sort, types);
            countSql = "SELECT jsonb_build_object('count', count(*))" + from;
        }
        NwDbQueryStatement count = new NwDbQueryStatement(countSql, binds, 0);
        // Distinct rows, NATE overlays and joins come from derived tables, so no lock is requested
        // for them.
        return new NwDbQueryStatement(page(sql, binds)
                + (forUpdate && (distinct == null || distinct.isEmpty()) && nateIds == null && !bdm.isJoin()
                ? " FOR UPDATE" : ""), binds, streamMode ? STREAM_FETCH_SIZE : 0, count, paging);
    }

    /**
     * The query grouping the records: one document per group of the group-by fields (and the distinct ones), with
     * their values and the values the fields ask for: {@code count(*)} (key {@code count}), {@code count(F)}
     * (records with a value of F, key {@code count_F}), {@code sum(F)}, {@code avg(F)} (as numbers, keys
     * {@code sum_F}, {@code avg_F}), {@code min(F)}, {@code max(F)} (as text for text, id and date-time fields,
     * else as numbers; keys {@code min_F}, {@code max_F}); a plain field name in the fields must be a group-by
     * field. Without fields a group gives its count. Without group-by fields there is one group of all matching
     * records. Sort items name group-by fields or result keys (or the functions); paging pages the groups, whose
     * number {@link NwDbQueryResultSet#getTotalRecordCount()} gives.
     */
    public @NonNull NwDbQueryStatement buildAggregate() throws NwException {
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(ctx, table);
        Map<String, NwDataFieldType> types = new HashMap<>();
        List<Object> binds = new ArrayList<>();
        String from = from(bdm, types, binds);
        // Distinct fields join the group-by fields, each only once.
        List<String> groups = new ArrayList<>(groupBy == null ? List.of() : groupBy);
        if (distinct != null) {
            distinct.stream().filter(f -> !groups.contains(f)).forEach(groups::add);
        }
        // Keeps key order: group fields first, then the computed values; a repeated key keeps its
        // first place but takes the last expression.
        Map<String, String> values = new LinkedHashMap<>();
        List<String> groupExprs = new ArrayList<>();
        for (String group : groups) {
            String expr = NwDbFilterTranslator.fieldPath(group, false);
            values.put(group, expr);
            groupExprs.add(expr);
        }
        // With no fields, each group gives only its count, under key "count".
        for (String item : fields == null || fields.isEmpty() ? List.of("count(*)") : fields) {
            String field = item.trim();
            Matcher m = FUNCTION.matcher(field);
            if (m.matches()) {
                values.put(resultKey(m), aggregate(m.group(1), m.group(2), types));
            } else if (!groups.contains(field)) {
                throw new NwException("Field " + field + " is neither a group-by field nor an aggregate function");
            }
        }
        List<String> sort = new ArrayList<>();
        // A function in a sort item becomes its result key: "-sum(Amount)" sorts by "-sum_Amount";
        // other items pass unchanged.
        for (String item : sortOrder == null ? List.<String>of() : sortOrder) {
            boolean desc = item.startsWith("-");
            Matcher m = FUNCTION.matcher(desc ? item.substring(1) : item);
            sort.add(m.matches() ? (desc ? "-" : "") + resultKey(m) : item);
        }
        // With no group fields there is no GROUP BY, so the aggregate gives a single row.
        String grouping = groupExprs.isEmpty() ? "" : " GROUP BY " + String.join(", ", groupExprs);
        List<String> parts = new ArrayList<>();
        values.forEach((key, expr) -> parts.add("'" + key + "', " + expr));
        String sql = "SELECT doc FROM (SELECT jsonb_build_object(" + String.join(", ", parts) + ") AS doc" + from
                + grouping + ") g"
                + NwDbFilterTranslator.orderBy(sort, types);
        String countSql = "SELECT jsonb_build_object('count', count(*)) FROM (SELECT 1" + from + grouping + ") g";
        NwDbQueryStatement count = new NwDbQueryStatement(countSql, binds, 0);
        // Aggregates are never streamed or locked.
        return new NwDbQueryStatement(page(sql, binds), binds, 0, count, paging);
    }

    /** The FROM and WHERE clauses (with a leading blank); adds the field types and the bind values. */
    private String from(final BdmProcessor bdm, final Map<String, NwDataFieldType> types, final List<Object> binds)
            throws NwException {
        String records = bdm.getBdmType().getRecordsTable();
        String storedTable = table;
        String source = records;
        // Field types are those of the named table even for audit and template reads.
        types.putAll(bdm.getFieldTypeMap());
        if (isAudit) {
            storedTable = table + AUDIT_SUFFIX;
            // Audit records are read straight from the records table; NATE ids do not apply here.
            source = "(SELECT table_name, doc->>'nwId' AS nw_id, doc FROM " + records + ") a";
        } else if (isTemplate) {
            storedTable = table + TEMPLATE_SUFFIX;
            source = overlay(records, storedTable, binds, "o");
        } else if (bdm.isJoin()) {
            // The WHERE clause below then filters on the primary table's name.
            storedTable = bdm.getPrimaryJoinTable();
            String primary = overlay(records, storedTable, binds, "p");
            String key = NwDbFilterTranslator.fieldPath(bdm.getJoinKey(), false);
            StringBuilder doc = new StringBuilder("p.doc");
            StringBuilder joins = new StringBuilder();
            List<String> joinTables = bdm.getJoinTables();
            // Starts at 1, so the first entry of the join tables is never joined as a secondary.
            for (int i = 1; i < joinTables.size(); i++) {
                String secondary = joinTables.get(i);
                // The result is unused; the call only lets fieldPath reject the name before it is
                // written into the SQL text.
                NwDbFilterTranslator.fieldPath(secondary, false);
                String alias = "s" + i;
                // Each key of a secondary record gets the prefix: key Amount of table Lines
                // becomes "Lines$Amount". COALESCE gives '{}' when no row matched, since
                // concatenating NULL would make the whole document NULL.
                doc.append(" || COALESCE((SELECT jsonb_object_agg('").append(secondary).append("$' || e.key, e.value)")
                        .append(" FROM jsonb_each(").append(alias)
                        .append(".doc - 'nateDisposition' - 'nateBaseVersion') e), '{}')");
                // The overlay's binds are added inside this call, before the ON clause's table
                // name below; that order must match the placeholders. IS NOT DISTINCT FROM lets
                // two missing tenant stripes match. A primary record matched by several secondary
                // records appears once per match.
                joins.append(" LEFT JOIN ").append(overlay(records, secondary, binds, alias)).append(" ON ")
                        .append(alias)
                        .append(".table_name = ? AND ").append(alias).append('.').append(key).append(" = p.")
                        .append(key).append(" AND ").append(alias)
                        .append(".doc->'nwTenantStripe' IS NOT DISTINCT FROM p.doc->'nwTenantStripe'");
                binds.add(secondary);
                // Types are stored under the prefixed names, so filters and sorts on
                // "Lines$Amount" use the secondary field's type.
                BdmProcessor.createBdmProcessor(ctx, secondary).getFieldTypeMap()
                        .forEach((field, type) -> types.put(secondary + "$" + field, type));
            }
            source = "(SELECT p.table_name, p.nw_id, " + doc + " AS doc FROM " + primary + joins + ") j";
        } else {
            source = overlay(records, storedTable, binds, "o");
        }
        // A null tenant drops the tenancy condition.
        return " FROM " + source + " WHERE " + NwDbFilterTranslator.where(storedTable, null, filter, types,
                skipTenancy ? null : ctx.getTenant(), binds);
    }

    /** The records of {@code storedTable} as the NATE containers see them (see {@link #setNateIds}). */
    private String overlay(final String records, final String storedTable, final List<Object> binds,
                           final String alias) {
        if (nateIds == null) {
            return records + " " + alias;
        }
        // All container ids go in one bind, split again by string_to_array, so an id must not
        // contain a comma.
        String ids = String.join(",", nateIds);
        // Order follows the placeholders: reported table name, live table, ids for rank, pending
        // table, ids for the match.
        binds.addAll(List.of(storedTable, storedTable, ids, storedTable + NATE_SUFFIX, ids));
        // Live rows get rank NULL, pending rows the 1-based position of their container in the
        // list. DISTINCT ON keeps the first row per nw_id, and NULLs sort last, so with ids
        // "c2,c1" a version of c2 (rank 1) wins over c1 (rank 2), and both win over the live row.
        // DELETED versions are dropped only after this choice, so they hide the live record.
        // Pending rows are reported under the live table's name so the WHERE clause finds them.
        return "(SELECT table_name, nw_id, doc FROM (SELECT DISTINCT ON (nw_id) ?::text AS table_name, nw_id, doc"
                + " FROM (SELECT nw_id, doc, NULL::int AS rank FROM " + records + " WHERE table_name = ?"
                + " UNION ALL SELECT doc->>'nwId', doc, array_position(string_to_array(?, ','), doc->>'nwNateId')"
                + " FROM " + records + " WHERE table_name = ? AND doc->>'nwNateId' = ANY(string_to_array(?, ',')))"
                + " u ORDER BY nw_id, rank) v WHERE doc->>'nateDisposition' IS DISTINCT FROM 'DELETED') " + alias;
    }

    /** The select expression of the records: the whole document, or the fields asked for. */
    private String projection() throws NwException {
        if (fields == null || fields.isEmpty()) {
            return "doc";
        }
        // The id and version are always returned so a record can be updated.
        List<String> keys = new ArrayList<>(List.of("'nwId'", "'nwLastModifiedDate'"));
        if (isAudit) {
            keys.add("'AuditNwId'");
        }
        if (nateIds != null) {
            keys.addAll(List.of("'nateDisposition'", "'nateBaseVersion'"));
        }
        for (String field : fields) {
            NwDbFilterTranslator.fieldPath(field, false);
            // Only the top-level key is kept: "Address.City" returns the whole Address value.
            keys.add("'" + field.split("\\.")[0] + "'");
        }
        return "(SELECT jsonb_object_agg(e.key, e.value) FROM jsonb_each(doc) e WHERE e.key IN ("
                + String.join(", ", keys) + "))";
    }

    /** A jsonb object of the given fields' values. */
    private static String object(final List<String> keys) throws NwException {
        List<String> parts = new ArrayList<>();
        for (String key : keys) {
            // The key is the field name as given, e.g. 'Address.City', not nested.
            parts.add("'" + key + "', " + NwDbFilterTranslator.fieldPath(key, false));
        }
        return "jsonb_build_object(" + String.join(", ", parts) + ")";
    }

    private String page(final String sql, final List<Object> binds) {
        if (paging == null) {
            return sql;
        }
        // Added last and in this order, matching "LIMIT ? OFFSET ?" at the end of the SQL.
        binds.add(paging.getLimit());
        binds.add(paging.getOffset());
        return sql + " LIMIT ? OFFSET ?";
    }

    private static String resultKey(final Matcher m) {
        // count(*) gives "count"; sum(Amount) gives "sum_Amount".
        return "*".equals(m.group(2)) ? m.group(1) : m.group(1) + "_" + m.group(2);
    }

    private static String aggregate(final String function, final String field,
                                    final Map<String, NwDataFieldType> types) throws NwException {
        if ("*".equals(field)) {
            if (!"count".equals(function)) {
                throw new NwException(function + "(*) is not an aggregate function; use " + function + "(field)");
            }
            return "count(*)";
        }
        if ("count".equals(function)) {
            // NULLIF turns a JSON null into SQL NULL, so records whose field holds null are not
            // counted, like those without the field.
            return "count(NULLIF(" + NwDbFilterTranslator.fieldPath(field, false) + ", 'null'::jsonb))";
        }
        String text = NwDbFilterTranslator.fieldPath(field, true);
        NwDataFieldType type = types.get(field);
        boolean textual = type == NwDataFieldType.TEXT || type == NwDataFieldType.TEXTAREA || type == NwDataFieldType.ID
                || type == NwDataFieldType.DATETIME || "nwId".equals(field);
        if (("min".equals(function) || "max".equals(function)) && textual) {
            return function + "(" + text + ")";
        }
        // A stored value that is not a number fails the cast when the query runs.
        return function + "((" + text + ")::numeric)";
    }
}
