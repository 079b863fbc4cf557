package net.sysaza.metadata;

import net.sysaza.metadata.catalog.MetadataTypeInfo;
import net.sysaza.metadata.framework.MetadataService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Reads the objects of one metadata type by key: the nwId of the object's record, or its name (the type's
 * UniqueKey field).
 */
public class MetadataLoader {

    private final MetadataTypeInfo type;

    MetadataLoader(final MetadataTypeInfo type) {
        this.type = type;
    }

    /**
     * @param ctx the caller's context
     * @param key the object's nwId or name
     * @return the object's record, null when there is none
     */
    public @Nullable Document getObject(final NwContext ctx, final String key) throws NwException {
        Document record = MetadataService.getFetchingService().getRecord(ctx, type.getTableName(), "nwId", key);
        return record != null ? record
            : MetadataService.getFetchingService().getRecord(ctx, type.getTableName(), type.getUniqueKey(), key);
    }
}
