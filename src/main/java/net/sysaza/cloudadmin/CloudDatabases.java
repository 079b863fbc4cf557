package net.sysaza.cloudadmin;

/**
 * Database records of the cloud administration. This build keeps every BdmType in the one PostgreSQL database
 * named by {@code ConfigProperties.getDb()} (DESIGN.md "Storage"), so there are no per-zone database records to read
 * or cache.
 */
public final class CloudDatabases {

    private CloudDatabases() {
    }

    /** Part of Startup's cache reset after loading the server record; with a single database nothing is cached. */
    public static void resetCache() {
        // one database for all zones: no database records are cached
    }
}
