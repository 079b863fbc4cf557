package net.sysaza.metadata.framework;

import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.logicblocks.lbcaller.metadataobjects.LogicBlock;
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
 * Reads metadata records as typed objects: each metadata class is read from its TENANTCORE table, by its name field.
 */
public class MetadataFetchingService
{
    /** Metadata class: its table and name field. */
    private static final Map<Class<?>, Map.Entry<String, String>> TABLES =
        Map.of(LogicBlock.class, Map.entry("LogicBlocks", "LogicBlock"));

    MetadataFetchingService() {
    }

    /**
     * @param ctx the context.
     * @param type the metadata class.
     * @param name the object's name.
     * @return the metadata object, null when there is no record of that name.
     */
    public <T> @Nullable T getObjectByName(NwContext ctx, Class<T> type, String name) {
        Map.Entry<String, String> table = TABLES.get(type);
        if (table == null) {
            throw new NwRuntimeException("No metadata table for " + type.getName());
        }
        try (NwDbQueryResultSet rs = new NwDbQueryStatementLowLevelBuilder(ctx,
            Map.entry(table.getKey(), BdmType.TENANTCORE))
            .setFilterCriteria(new Document(table.getValue(), name))
            .setFieldTypeMap(Map.of(table.getValue(), NwDataFieldType.TEXT))
            .setSkipTenancy(true).setPaging(new Paging(1, 0)).build().execute(ctx.getDbConnection())) {
            return rs.hasNext() ? NwDataUtils.documentToObject(type, rs.next()) : null;
        } catch (NwException ex) {
            throw new NwRuntimeException("Reading " + table.getKey() + " " + name + " failed: " + ex.getMessage(), ex);
        }
    }
}
