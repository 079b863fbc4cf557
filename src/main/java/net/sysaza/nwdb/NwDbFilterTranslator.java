package net.sysaza.nwdb;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Translates Mongo-style filter documents and sort lists into SQL over the {@code records} table of a BdmType
 * schema ({@code table_name, nw_id, doc jsonb}), with bind parameters.
 * <ul>
 * <li>{@code {"f": v}} equality ({@code v} null: missing or null); several keys are ANDed;
 * {@code "$and"}/{@code "$or"} take a list of filters;</li>
 * <li>{@code {"f": {"$in": [..]}}}, {@code $lt}, {@code $lte}, {@code $gt}, {@code $gte};
 * {@code {"f": {"$empty": x}}}: f missing, null or "" ({@code x == false}: the opposite);</li>
 * <li>{@code a.b} addresses a nested key; {@code nwId} is the {@code nw_id} column.</li>
 * </ul>
 * The field type decides the comparison: TEXT, TEXTAREA and ID compare as text, DATETIME as timestamps, anything
 * else (untyped, TRUEFALSE, numbers) as jsonb values, so numbers compare numerically and booleans as booleans.
 */
public final class NwDbFilterTranslator {

    private static final Pattern FIELD = Pattern.compile("[A-Za-z0-9_$-]+(\\.[A-Za-z0-9_$-]+)*");
    private static final Map<String, String> COMPARISONS = Map.of("$lt", "<", "$lte", "<=", "$gt", ">", "$gte", ">=");
    private static final Map<String, NwDataFieldType> SYSTEM_TYPES = Map.of(
            "nwTenantStripe", NwDataFieldType.TEXT, "nwNateId", NwDataFieldType.TEXT,
            "nwHeaderId", NwDataFieldType.ID, "nwCreatedByUser", NwDataFieldType.TEXT,
            "nwLastModifiedByUser", NwDataFieldType.TEXT, "nwCreatedDate", NwDataFieldType.DATETIME,
            "nwLastModifiedDate", NwDataFieldType.DATETIME);

    private NwDbFilterTranslator() {
    }

    /**
     * The WHERE condition selecting the records of {@code table}: by nwId when given, of {@code tenant} when
     * non-empty, matching {@code filter} when given. Adds the bind values to {@code binds}.
     */
    public static @NonNull String where(final @NonNull String table, final @Nullable String nwId,
                                        final @Nullable Document filter,
                                        final @NonNull Map<String, NwDataFieldType> types,
                                        final @Nullable String tenant, final @NonNull List<Object> binds)
            throws NwException {
        StringBuilder sql = new StringBuilder("table_name = ?");
        binds.add(table);
        if (nwId != null) {
            sql.append(" AND nw_id = ?");
            binds.add(nwId);
        }
        if (tenant != null && !tenant.isEmpty()) {
            sql.append(" AND doc->>'nwTenantStripe' = ?");
            binds.add(tenant);
        }
        if (filter != null && !filter.isEmpty()) {
            sql.append(" AND ").append(filter(filter, types, binds));
        }
        return sql.toString();
    }

    /** The SQL condition of {@code filter} ({@code TRUE} when empty). */
    public static @NonNull String filter(final @NonNull Document filter,
                                         final @NonNull Map<String, NwDataFieldType> types,
                                         final @NonNull List<Object> binds) throws NwException {
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, Object> entry : filter.entrySet()) {
            String key = entry.getKey();
            if ("$and".equals(key) || "$or".equals(key)) {
                parts.add(logical("$and".equals(key), entry.getValue(), types, binds));
            } else if (key.startsWith("$")) {
                throw new NwException("Unsupported filter operator " + key);
            } else {
                parts.add(field(key, entry.getValue(), types, binds));
            }
        }
        return join(parts, " AND ", "TRUE");
    }

    /** The ORDER BY clause (with a leading blank) of {@code sort}; a leading '-' sorts descending. */
    public static @NonNull String orderBy(final @Nullable List<String> sort,
                                          final @NonNull Map<String, NwDataFieldType> types) throws NwException {
        if (sort == null || sort.isEmpty()) {
            return "";
        }
        List<String> parts = new ArrayList<>();
        for (String item : sort) {
            boolean desc = item.startsWith("-");
            String key = desc ? item.substring(1) : item;
            parts.add(expr(key, typeOf(key, types)) + (desc ? " DESC" : ""));
        }
        return " ORDER BY " + String.join(", ", parts);
    }

    /**
     * The SQL expression of a field: its jsonb value ({@code doc->'a'->'b'}), or its text ({@code doc->'a'->>'b'},
     * {@code nw_id} for nwId) when {@code asText}. Field names as in filters.
     */
    public static @NonNull String fieldPath(final @NonNull String key, final boolean asText) throws NwException {
        return path(key, asText);
    }

    private static String logical(final boolean and, final Object value, final Map<String, NwDataFieldType> types,
                                  final List<Object> binds) throws NwException {
        if (!(value instanceof List)) {
            throw new NwException((and ? "$and" : "$or") + " needs a list of filters");
        }
        List<String> parts = new ArrayList<>();
        for (Object sub : (List<?>) value) {
            if (!(sub instanceof Document)) {
                throw new NwException((and ? "$and" : "$or") + " needs a list of filters");
            }
            parts.add(filter((Document) sub, types, binds));
        }
        return join(parts, and ? " AND " : " OR ", and ? "TRUE" : "FALSE");
    }

    private static String field(final String key, final Object value, final Map<String, NwDataFieldType> types,
                                final List<Object> binds) throws NwException {
        if (!(value instanceof Document)) {
            return compare(key, "=", value, types, binds);
        }
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, Object> op : ((Document) value).entrySet()) {
            String sqlOp = COMPARISONS.get(op.getKey());
            if (sqlOp != null) {
                parts.add(compare(key, sqlOp, op.getValue(), types, binds));
            } else if ("$in".equals(op.getKey()) && op.getValue() instanceof List) {
                List<String> alternatives = new ArrayList<>();
                for (Object item : (List<?>) op.getValue()) {
                    alternatives.add(compare(key, "=", item, types, binds));
                }
                parts.add(join(alternatives, " OR ", "FALSE"));
            } else if ("$empty".equals(op.getKey())) {
                parts.add("COALESCE(" + path(key, true) + ", '') " + (Boolean.FALSE.equals(op.getValue()) ? "<>" : "=")
                        + " ''");
            } else {
                throw new NwException("Unsupported filter operator " + op.getKey() + " on " + key);
            }
        }
        return join(parts, " AND ", null);
    }

    private static String compare(final String key, final String op, final Object rawValue,
                                  final Map<String, NwDataFieldType> types, final List<Object> binds)
            throws NwException {
        NwDataFieldType type = typeOf(key, types);
        if (rawValue == null) {
            if (!"=".equals(op)) {
                throw new NwException("Cannot compare " + key + " " + op + " null");
            }
            return path(key, true) + " IS NULL";
        }
        Object value = rawValue instanceof Date ? ((Date) rawValue).toInstant().toString() : rawValue;
        String param;
        if (isText(key, type) || type == NwDataFieldType.DATETIME) {
            value = value.toString();
            param = type == NwDataFieldType.DATETIME ? "?::timestamptz" : "?";
        } else if (value instanceof String) {
            param = "to_jsonb(?::text)";
        } else if (value instanceof Boolean) {
            param = "to_jsonb(?::boolean)";
        } else if (value instanceof Number) {
            param = "to_jsonb(?::numeric)";
        } else {
            throw new NwException("Unsupported filter value for " + key + ": " + value);
        }
        binds.add(value);
        return expr(key, type) + " " + op + " " + param;
    }

    /** The SQL expression of a field, in the form its type compares in. */
    private static String expr(final String key, final @Nullable NwDataFieldType type) throws NwException {
        if (type == NwDataFieldType.DATETIME) {
            return "(" + path(key, true) + ")::timestamptz";
        }
        return path(key, isText(key, type));
    }

    /** The field as jsonb ({@code doc->'a'->'b'}) or as text ({@code doc->'a'->>'b'}). */
    private static String path(final String key, final boolean asText) throws NwException {
        if (!FIELD.matcher(key).matches()) {
            throw new NwException("Invalid field name in filter: " + key);
        }
        if (asText && "nwId".equals(key)) {
            return "nw_id";
        }
        String[] parts = key.split("\\.");
        StringBuilder sql = new StringBuilder("doc");
        for (int i = 0; i < parts.length; i++) {
            sql.append(asText && i == parts.length - 1 ? "->>'" : "->'").append(parts[i]).append('\'');
        }
        return sql.toString();
    }

    private static boolean isText(final String key, final @Nullable NwDataFieldType type) {
        return "nwId".equals(key) || type == NwDataFieldType.TEXT || type == NwDataFieldType.TEXTAREA
                || type == NwDataFieldType.ID;
    }

    private static @Nullable NwDataFieldType typeOf(final String key, final Map<String, NwDataFieldType> types) {
        NwDataFieldType type = types.get(key);
        return type != null ? type : SYSTEM_TYPES.get(key);
    }

    private static String join(final List<String> parts, final String separator, final @Nullable String empty)
            throws NwException {
        if (parts.isEmpty()) {
            if (empty == null) {
                throw new NwException("Empty filter operator document");
            }
            return empty;
        }
        return parts.size() == 1 ? parts.get(0) : "(" + String.join(separator, parts) + ")";
    }
}
