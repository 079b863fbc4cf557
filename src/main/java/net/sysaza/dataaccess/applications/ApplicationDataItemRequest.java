package net.sysaza.dataaccess.applications;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The data items (fields) of an application. Applications are metadata records of the TENANTCORE table
 * {@code Applications}, the same for every tenant: {@code {"ApplicationName", "Table"}}; the application's data items
 * are the fields of its table's TableSchemas record, each listed as
 * {@code {"DataItem": FieldName, "FieldType", "TableSchema": table}}.
 * <ul>
 * <li>with {@code includeEntireSynonym} an item carries the field's entire definition (every key of its TableSchemas
 * entry, e.g. Translatable, LookupTable);</li>
 * <li>with {@code includeTLU} a table-lookup field (one whose definition names a {@code LookupTable}) is followed by
 * the fields of the looked-up table, as data items {@code <Field>_<LookupField>}.</li>
 * </ul>
 */
public class ApplicationDataItemRequest {

    /** The metadata table of applications. */
    public static final Map.Entry<String, BdmType> APPLICATIONS = Map.entry("Applications", BdmType.TENANTCORE);

    private final NwContext ctx;
    private final String table;

    /**
     * @param ctx the caller's context
     * @param application the application name
     * @throws NwException when the application has no Applications record
     */
    public ApplicationDataItemRequest(@NonNull NwContext ctx, String application) throws NwException {
        this.ctx = ctx;
        // The lookup runs in the constructor, so an unknown application, or one with an empty
        // Table, fails before any field list is asked for.
        Document app = findOne(APPLICATIONS, "ApplicationName", application);
        if (app == null || StringUtils.isEmpty(app.getString("Table"))) {
            throw new NwException("Application " + application + " is not defined (no Applications record with Table)");
        }
        this.table = app.getString("Table");
    }

    /**
     * @param includeEntireSynonym true to give each data item its entire field definition
     * @param includeTLU true to add the fields of the tables that lookup fields refer to
     * @return the application's data items, in the order of the table's fields
     */
    public List<Document> getApplicationFieldList(boolean includeEntireSynonym, boolean includeTLU) throws NwException {
        List<Document> items = new ArrayList<>();
        for (Document field : fields(table)) {
            items.add(item(field, field.getString("FieldName"), table, includeEntireSynonym));
            String lookupTable = field.getString("LookupTable");
            // Lookups expand one level only: fields of the looked-up table are not expanded again.
            // E.g. field Customer with LookupTable Customers holding Name gives the item
            // Customer_Name.
            if (includeTLU && !StringUtils.isEmpty(lookupTable)) {
                for (Document lookupField : fields(lookupTable)) {
                    items.add(item(lookupField, field.getString("FieldName") + "_" + lookupField.getString("FieldName"),
                            lookupTable, includeEntireSynonym));
                }
            }
        }
        return items;
    }

    private static Document item(Document field, String name, String schema, boolean entire) {
        Document item = new Document("DataItem", name).append("TableSchema", schema);
        if (entire) {
            // putIfAbsent keeps the DataItem and TableSchema set above even if the definition has
            // keys of those names; FieldName is dropped since DataItem carries the name, prefixed
            // for lookup items.
            field.forEach((key, value) -> item.putIfAbsent(key, value));
            item.remove("FieldName");
        } else {
            // Only FieldType is copied, and it is null when the definition has none.
            item.put("FieldType", field.get("FieldType"));
        }
        return item;
    }

    private List<Document> fields(String schemaTable) throws NwException {
        Document schema = findOne(BdmProcessor.TABLE_SCHEMAS, "TableName", schemaTable);
        if (schema == null) {
            throw new NwException("Table " + schemaTable + " is not defined (no TableSchemas record)");
        }
        // A record without Fields gives an empty list, so the table contributes no items.
        List<Document> fields = schema.getList("Fields", Document.class);
        return fields == null ? List.of() : fields;
    }

    private Document findOne(Map.Entry<String, BdmType> metadataTable, String key, String value) throws NwException {
        // Tenancy is skipped because both metadata tables are TENANTCORE; only the first match is
        // read, with the key field typed TEXT.
        try (NwDbQueryResultSet rs = new NwDbQueryStatementLowLevelBuilder(ctx, metadataTable)
                .setFilterCriteria(new Document(key, value))
                .setFieldTypeMap(Map.of(key, NwDataFieldType.TEXT))
                .setSkipTenancy(true)
                .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                .build().execute(ctx.getDbConnection())) {
            return rs.hasNext() ? rs.next() : null;
        }
    }
}
