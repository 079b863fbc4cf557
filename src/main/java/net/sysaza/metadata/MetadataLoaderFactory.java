package net.sysaza.metadata;

import net.sysaza.metadata.catalog.MetadataTypeCatalog;
import net.sysaza.metadata.catalog.MetadataTypeInfo;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.utilities.exceptions.NwException;

/**
 * Gives the loader of a metadata type of the catalog ({@link MetadataTypeCatalog}).
 */
public final class MetadataLoaderFactory {

    private MetadataLoaderFactory() {
    }

    /**
     * @param metadataType the type's name, e.g. LogicBlock
     * @return the type's loader
     * @throws NwSysMetadataLoaderException when the catalog has no such type
     */
    public static MetadataLoader getLoader(final String metadataType) throws NwException {
        MetadataTypeInfo type = MetadataTypeCatalog.getCatalog().getMetadataType(NwSystemContext.getSysCtx(),
            metadataType);
        if (type == null) {
            throw new NwSysMetadataLoaderException(NwSysMetadataLoaderException.ErrorCode.UNKNOWN_METADATA_TYPE,
                metadataType);
        }
        return new MetadataLoader(type);
    }
}
