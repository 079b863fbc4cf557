package net.sysaza.cloudadmin;

import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Reads one cloud administration record (server, tenant, zone) by its key field, under a bootstrap system context.
 */
final class CloudRecords {

    private CloudRecords() {
    }

    /** The first CLOUDAUTH record of {@code table} whose text field {@code keyField} equals {@code key}, or null. */
    static @Nullable Document read(String table, String keyField, String key) throws NwException {
        try (NwContext ctx = NwSystemContext.getBootStrapCtx();
             NwDbConnection conn = NwDbConnection.getConnection(ctx, BdmType.CLOUDAUTH);
             NwDbQueryResultSet rs = new NwDbQueryStatementLowLevelBuilder(ctx, Map.entry(table, BdmType.CLOUDAUTH))
                 .setFilterCriteria(new Document(keyField, key))
                 .setFieldTypeMap(Map.of(keyField, NwDataFieldType.TEXT))
                 .setSkipTenancy(true)
                 .build()
                 .execute(conn)) {
            return rs.hasNext() ? rs.next() : null;
        }
    }

    /** The value of {@code key} as a boolean (Boolean or "true"); false when absent. */
    static boolean bool(Document doc, String key) {
        Object value = doc.get(key);
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }

    /** The value of {@code key} as an int (number or numeric text); 0 when absent or not numeric. */
    static int integer(Document doc, String key) {
        Object value = doc.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value == null ? 0 : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /** The value of {@code key} as text (numbers are rendered), or null when absent. */
    static @Nullable String text(Document doc, String key) {
        Object value = doc.get(key);
        return value == null ? null : value.toString();
    }
}
