/*
 * Lists metadata declarations with one SQL query over the TENANTCORE records table: a SELECT for
 * each catalog type, joined with UNION ALL, then wrapped with the data API's filter, a field
 * projection or distinct group-by, the sort and optional paging. All values go into one positional
 * bind list, so they must be added in the order their placeholders appear in the SQL text. Each
 * result row is mapped to a Declaration and handed to the consumer while the result set is still
 * open.
 */
package net.sysaza.index.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.index.api.access.IndexFetchSpec;
import net.sysaza.metadata.catalog.MetadataTypeCatalog;
import net.sysaza.metadata.catalog.MetadataTypeInfo;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbFilterTranslator;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * The index of metadata declarations: one {@link Declaration} per record of each catalog type's table
 * ({@link MetadataTypeCatalog}), queried with the data API's filter, sort (then by nwId), paging, fields and
 * group-by (one declaration per distinct combination of those fields).
 */
public final class MetadataIndexService {

    private static final MetadataIndexService SERVICE = new MetadataIndexService();
    /**
     * Field types the filter and sort translators use for the declaration fields;
     * nwLastModifiedDate is compared as a date-time, the others as text.
     */
    private static final Map<String, NwDataFieldType> TYPES = Map.of("DeclarationType", NwDataFieldType.TEXT,
        "DeclarationName", NwDataFieldType.TEXT, "TableName", NwDataFieldType.TEXT, "nwLastModifiedDate",
        NwDataFieldType.DATETIME);

    private MetadataIndexService() {
    }

    /** @return the service. */
    public static MetadataIndexService getService() {
        return SERVICE;
    }

    /**
     * Hands each declaration matching the spec to {@code consumer}, in order.
     *
     * @param ctx the caller's context
     * @param spec the query
     * @param consumer receives the declarations
     */
    public void queryArtifacts(final NwContext ctx, final IndexFetchSpec spec, final Consumer<Declaration> consumer)
        throws NwException {
        List<Object> binds = new ArrayList<>();
        List<String> selects = new ArrayList<>();
        for (MetadataTypeInfo type : MetadataTypeCatalog.getCatalog().getAllMetadataTypes(ctx)) {
            // The four placeholders are filled by the four values added just below, in this order:
            // type name, the record field holding the unique key (read as the declaration name),
            // table name shown, and table name matched.
            selects.add("SELECT 'Declarations' AS table_name, nw_id, jsonb_build_object('nwId', nw_id,"
                + " 'DeclarationType', ?::text, 'DeclarationName', doc->>?, 'TableName', ?::text,"
                + " 'nwLastModifiedDate', doc->'nwLastModifiedDate') AS doc FROM "
                + BdmType.TENANTCORE.getRecordsTable() + " WHERE table_name = ?");
            binds.addAll(List.of(type.getTypeName(), type.getUniqueKey(), type.getTableName(), type.getTableName()));
        }
        // With no catalog types there is nothing to union, so the consumer is never called.
        if (selects.isEmpty()) {
            return;
        }
        String from = " FROM (" + String.join(" UNION ALL ", selects) + ") d WHERE "
            + NwDbFilterTranslator.where("Declarations", null, spec.getArtifactFilterCriteria(), TYPES, null, binds);
        List<String> sort = new ArrayList<>(spec.getArtifactSortOrder());
        String sql;
        // Without group-by, nwId is added as the last sort key so rows with equal sort values keep
        // a fixed order across pages. With group-by the rows carry no nwId, so DISTINCT over the
        // grouped fields gives one row per combination and the sort stays as given.
        if (spec.getArtifactGroupBy().isEmpty()) {
            sort.add("nwId");
            sql = "SELECT " + object(spec.getArtifactFields(), true) + " AS doc" + from;
        } else {
            sql = "SELECT doc FROM (SELECT DISTINCT " + object(spec.getArtifactGroupBy(), false) + " AS doc" + from
                + ") g";
        }
        sql += NwDbFilterTranslator.orderBy(sort, TYPES);
        Document paging = spec.getArtifactPagingData();
        if (paging != null) {
            sql += " LIMIT ? OFFSET ?";
            // A paging document without limit gets Integer.MAX_VALUE and one without offset gets
            // 0; for example {"offset": 20} yields LIMIT 2147483647 OFFSET 20.
            binds.add(paging.get("limit", Number.class) == null ? Integer.MAX_VALUE
                : paging.get("limit", Number.class).intValue());
            binds.add(paging.get("offset", Number.class) == null ? 0 : paging.get("offset", Number.class).intValue());
        }
        try (NwDbQueryResultSet rs = new NwDbQueryStatement(sql, binds, 0).execute(ctx.getDbConnection())) {
            while (rs.hasNext()) {
                consumer.accept(NwDataUtils.documentToObject(Declaration.class, rs.next()));
            }
        }
    }

    /** The select expression of the fields (all when none; with nwId when {@code withId}). */
    private static String object(final List<String> fields, final boolean withId) throws NwException {
        // For fields ["DeclarationName"] with withId this yields jsonb_build_object('nwId',
        // doc->'nwId', 'DeclarationName', <path>), the path coming from fieldPath; each name is
        // trimmed first.
        if (fields.isEmpty()) {
            return "doc";
        }
        List<String> parts = new ArrayList<>(withId ? List.of("'nwId', doc->'nwId'") : List.of());
        for (String field : fields) {
            parts.add("'" + field.trim() + "', " + NwDbFilterTranslator.fieldPath(field.trim(), false));
        }
        return "jsonb_build_object(" + String.join(", ", parts) + ")";
    }
}
