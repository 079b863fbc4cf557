package net.sysaza.metadata.catalog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.metadata.framework.MetadataService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The catalog of metadata types: the records of the TENANTCORE table MetadataTypeCatalog.
 */
public final class MetadataTypeCatalog {

    /** The catalog's table. */
    public static final String CATALOG_TABLE = "MetadataTypeCatalog";

    private static final MetadataTypeCatalog CATALOG = new MetadataTypeCatalog();

    private MetadataTypeCatalog() {
    }

    /** @return the catalog. */
    public static MetadataTypeCatalog getCatalog() {
        return CATALOG;
    }

    /**
     * @param ctx the caller's context
     * @return every metadata type, by TypeName
     */
    public Collection<MetadataTypeInfo> getAllMetadataTypes(final NwContext ctx) throws NwException {
        List<MetadataTypeInfo> types = new ArrayList<>();
        try (NwDbQueryResultSet rs = new NwDbQueryStatementLowLevelBuilder(ctx, Map.entry(CATALOG_TABLE,
                BdmType.TENANTCORE)).setSortOrder(List.of("TypeName")).setSkipTenancy(true).build()
                .execute(ctx.getDbConnection())) {
            while (rs.hasNext()) {
                types.add(NwDataUtils.documentToObject(MetadataTypeInfo.class, rs.next()));
            }
        }
        return types;
    }

    /**
     * @param ctx the caller's context
     * @param typeName the type's name
     * @return the type, null when the catalog has no such type
     */
    public @Nullable MetadataTypeInfo getMetadataType(final NwContext ctx, final String typeName) throws NwException {
        Document record = MetadataService.getFetchingService().getRecord(ctx, CATALOG_TABLE, "TypeName", typeName);
        return record == null ? null : NwDataUtils.documentToObject(MetadataTypeInfo.class, record);
    }
}
