package net.sysaza.metadata.framework;

/**
 * Entry point of the metadata framework.
 */
public final class MetadataService
{
    private static final MetadataFetchingService FETCHING_SERVICE = new MetadataFetchingService();

    private MetadataService() {
    }

    /** @return the service that reads metadata objects. */
    public static MetadataFetchingService getFetchingService() {
        return FETCHING_SERVICE;
    }
}
