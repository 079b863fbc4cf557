package net.sysaza.metadata.framework;

import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.metadata.catalog.MetadataTypeCatalog;
import net.sysaza.metadata.catalog.MetadataTypeInfo;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Reads metadata records as typed objects. Metadata records are records of TENANTCORE tables, the same for every
 * tenant; a metadata class names its type in the catalog ({@link MetadataTypeCatalog}: TypeName = the class's
 * simple name), which gives its table and the field holding the object's name.
 */
public class MetadataFetchingService
{
    MetadataFetchingService() {
    }

    /**
     * @param ctx the context.
     * @param type the metadata class.
     * @param name the object's name.
     * @return the metadata object.
     * @throws NwRuntimeException when the type is not in the catalog, the object does not exist or cannot be read
     */
    public <T> T getObjectByName(NwContext ctx, Class<T> type, String name) {
        // Every checked failure is rethrown as NwRuntimeException, so callers declare nothing.
        try {
            // Looked up by simple name, so metadata classes sharing a simple name share one
            // catalog entry.
            MetadataTypeInfo info = MetadataTypeCatalog.getCatalog().getMetadataType(ctx, type.getSimpleName());
            if (info == null) {
                throw new NwException("The metadata type " + type.getSimpleName() + " is not in the catalog");
            }
            Document record = getRecord(ctx, info.getTableName(), info.getUniqueKey(), name);
            if (record == null) {
                throw new NwException("The " + type.getSimpleName() + " " + name + " does not exist");
            }
            return NwDataUtils.documentToObject(type, record);
        } catch (NwException ex) {
            throw new NwRuntimeException(ex.getMessage(), ex);
        }
    }

    /**
     * @param ctx the context.
     * @param table the TENANTCORE metadata table.
     * @param field the field to match.
     * @param value its value.
     * @return the first record of the table whose field has the value, null when none has.
     */
    public @Nullable Document getRecord(NwContext ctx, String table, String field, String value) throws NwException {
        // Tenancy is skipped because TENANTCORE records are the same for every tenant. The value
        // is matched as TEXT.
        try (NwDbQueryResultSet rs = new NwDbQueryStatementLowLevelBuilder(ctx, Map.entry(table, BdmType.TENANTCORE))
                .setFilterCriteria(new Document(field, value))
                .setFieldTypeMap(Map.of(field, NwDataFieldType.TEXT))
                .setSkipTenancy(true)
                .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                .build().execute(ctx.getDbConnection())) {
            // At most one row is read, and with duplicates no sort decides which one. The result
            // set is closed by the try.
            return rs.hasNext() ? rs.next() : null;
        }
    }
}
