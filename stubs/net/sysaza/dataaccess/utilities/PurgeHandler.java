// Stand-in for the hourly purge of expired data, which only Startup's async scheduler calls: it logs that it
// was asked to purge.
package net.sysaza.dataaccess.utilities;

import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

/**
 * Data purge (stand-in).
 */
public final class PurgeHandler {

    private PurgeHandler() {
    }

    /**
     * Logs the purge request.
     * @throws NwException never (the real purge may fail)
     */
    public static void purgeData() throws NwException {
        NwServerLogger.info(() -> "PurgeHandler stand-in: asked to purge expired data.");
    }
}
