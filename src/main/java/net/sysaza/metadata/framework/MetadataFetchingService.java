package net.sysaza.metadata.framework;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwRuntimeException;

/**
 * Reads metadata records as typed objects.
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
     */
    public <T> T getObjectByName(NwContext ctx, Class<T> type, String name) {
        throw new NwRuntimeException("Not available before [META]");
    }
}
