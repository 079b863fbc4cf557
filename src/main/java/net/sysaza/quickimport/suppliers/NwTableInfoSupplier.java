package net.sysaza.quickimport.suppliers;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.metadata.framework.MetadataService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * The table information a quick import needs, from the tables' TableSchemas records (each read once).
 */
public class NwTableInfoSupplier
{
    private final NwContext ctx;
    private final Map<String, Map<String, String>> fieldTypes = new HashMap<>();

    /** @param ctx the request's context. */
    public NwTableInfoSupplier(final NwContext ctx) {
        this.ctx = ctx;
    }

    /**
     * @param table the table.
     * @return the FieldType of each field of the table, by field name, in the order of its TableSchemas record
     *     (the type as the record names it, e.g. TEXT, NUMBER, TRUEFALSE, DATETIME; "" when it names none).
     */
    public Map<String, String> getFieldTypes(final String table) throws NwException {
        if (fieldTypes.containsKey(table)) {
            return fieldTypes.get(table);
        }
        Document schema = MetadataService.getFetchingService().getRecord(ctx, BdmProcessor.TABLE_SCHEMAS.getKey(),
                "TableName", table);
        if (schema == null) {
            throw new NwException("Table " + table + " is not defined (no TableSchemas record)");
        }
        Map<String, String> types = new LinkedHashMap<>();
        List<Document> fields = schema.getList("Fields", Document.class);
        for (Document field : fields == null ? List.<Document>of() : fields) {
            types.put(field.getString("FieldName"), field.get("FieldType", ""));
        }
        fieldTypes.put(table, types);
        return types;
    }

    /**
     * @param table the header table.
     * @return its detail tables (empty when it is no header-detail table).
     */
    public List<String> getDetailTables(final String table) throws NwException {
        return BdmProcessor.createBdmProcessor(ctx, table).getDetailSchemaList();
    }
}
