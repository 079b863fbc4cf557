package net.sysaza.dataaccess;

import java.util.Map;

import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.cloudadmin.CloudServers;
import net.sysaza.cloudadmin.CloudTenants;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Clears this server's local caches: the context cache and the server, tenant and database (zone) records.
 */
public final class CacheManagement {

    @FunctionalInterface
    private interface Clear {
        void run() throws NwException;
    }

    /** The caches a cache message may name in its "Cache" field; any other name (or none) clears every cache. */
    private static final Map<String, Clear> CACHES = Map.of(
        "Context", NwContext::resetCache,
        "Servers", CloudServers::resetCache,
        "Tenants", CloudTenants::resetCache,
        "Databases", CloudDatabases::resetCache);

    private CacheManagement() {
    }

    /**
     * Handles a cache message such as {"Cache":"Tenants"}; a message without a known cache name clears all.
     * Never throws: failures are logged.
     * @param message the JSON message
     */
    public static void handleMessage(String message) {
        try {
            String cache = Document.parse(message).getString("Cache");
            Clear clear = cache == null ? null : CACHES.get(cache);
            if (clear == null) {
                clearAll();
            } else {
                clear.run();
            }
            NwServerLogger.debug(() -> "Cache message handled: " + message);
        } catch (Exception ex) {
            NwServerLogger.error("Cache message failed: " + message, ex);
        }
    }

    /**
     * Clears every local cache.
     * @param ctx the caller's context
     * @param type why the caches are cleared (e.g. "Cloud", "ShutdownNotify")
     * @param serverName the server the change concerns, if any
     * @param details unused detail of the change
     * @throws NwException when a cache cannot be cleared
     */
    public static void comprehensiveCacheClear(NwContext ctx, String type, String serverName, Object details)
        throws NwException {
        NwServerLogger.info(() -> "Clearing local caches: " + type + (serverName == null ? "" : " for " + serverName));
        clearAll();
    }

    /**
     * Releases the local caches at shutdown; never throws.
     */
    public static void terminate() {
        try {
            clearAll();
        } catch (Exception ex) {
            NwServerLogger.warning(() -> "Clearing caches at shutdown failed: " + ex.getMessage(), ex);
        }
    }

    private static void clearAll() throws NwException {
        for (Clear clear : CACHES.values()) {
            clear.run();
        }
    }
}
