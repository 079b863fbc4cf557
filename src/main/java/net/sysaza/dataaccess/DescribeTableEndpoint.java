package net.sysaza.dataaccess;

import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.metadata.framework.MetadataService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Reads a table's definition, its TableSchemas record, as a record of table TableSchemas.
 */
public final class DescribeTableEndpoint {

    private DescribeTableEndpoint() {
    }

    /**
     * @param ctx the caller's context
     * @param table the table's name
     * @return the table's TableSchemas record, null when the table is not defined
     */
    public static @Nullable NateRecord getTableInfo(final NwContext ctx, final String table) throws NwException {
        Document record = MetadataService.getFetchingService().getRecord(ctx, BdmProcessor.TABLE_SCHEMAS.getKey(),
            "TableName", table);
        if (record == null) {
            return null;
        }
        return new NateRecord.Builder().table(BdmProcessor.TABLE_SCHEMAS.getKey()).nwId(record.getString("nwId"))
            .dataDocument(record).baseVersion(record.getString("nwLastModifiedDate")).build();
    }
}
