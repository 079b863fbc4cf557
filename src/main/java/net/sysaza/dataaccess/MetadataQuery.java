package net.sysaza.dataaccess;

import java.util.List;
import java.util.Map;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * A query of metadata records, read one by one; close it when done. Metadata records of a BdmType other than TENANT
 * are the same for every tenant; with a lifecycle, a record whose {@code Lifecycle} is another one is left out.
 */
public class MetadataQuery implements AutoCloseable
{
    private NwDbQueryResultSet rows;

    /**
     * Runs the query for the records whose field has the value.
     *
     * @param ctx the context.
     * @param lifecycle the lifecycle.
     * @param table the metadata table.
     * @param field the field.
     * @param value the value.
     * @param bdmType the table's BdmType.
     * @param fieldTypes the field types of the table.
     */
    public void loadSingleData(NwContext ctx, String lifecycle, String table, String field, String value,
        BdmType bdmType, Map<String, NwDataFieldType> fieldTypes) throws NwException {
        Document filter = new Document(field, value);
        if (StringUtils.isNotEmpty(lifecycle)) {
            filter = new Document("$and", List.of(filter, new Document("$or", List.of(
                new Document("Lifecycle", lifecycle), new Document("Lifecycle", new Document("$empty", true))))));
        }
        close();
        rows = new NwDbQueryStatementLowLevelBuilder(ctx, Map.entry(table, bdmType))
            .setFilterCriteria(filter)
            .setFieldTypeMap(fieldTypes)
            .setSortOrder(List.of("nwId"))
            .setSkipTenancy(bdmType != BdmType.TENANT)
            .build().execute(ctx.getDbConnection());
    }

    /** @return true when a record is left. */
    public boolean hasNext() throws NwException {
        return rows != null && rows.hasNext();
    }

    /** @return the next record. */
    public Document getNextDocument() throws NwException {
        if (!hasNext()) {
            throw new NwException("No more metadata records");
        }
        return rows.next();
    }

    /** Releases the query. */
    @Override
    public void close() throws NwException {
        if (rows != null) {
            rows.close();
            rows = null;
        }
    }
}
