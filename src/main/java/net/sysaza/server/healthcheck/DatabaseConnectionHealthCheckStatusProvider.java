package net.sysaza.server.healthcheck;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.jdbc.NwDbJDBCConnection;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwExceptionUtils;

import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Reports on current DB connection health.
 */
public class DatabaseConnectionHealthCheckStatusProvider implements HealthCheckStatusProvider {

    @Override
    public @NonNull String getName() {
        return "Database Connections";
    }

    @Override
    public @NonNull Pair<HealthCheckStatus, String> getHealthCheckStatus() {
        /* try to get a new uncached connection. If that fails, the thrown exception is reported as unhealthy.
         */
        try (NwContext nwCtx = NwSystemContext.getBootStrapCtx();
             NwDbConnection conn = NwDbConnection.getUncachedConnection(nwCtx, BdmType.CLOUDAUTH)) {
            NwServerLogger.trace(() -> "Obtained healthcheck connection: " + conn.getCacheName());
        } catch (Exception e) {
            // A failed connection returns UNHEALTHY before any pool counts are read. Pool usage
            // alone can raise the status only as far as WARNING.
            return Pair.of(HealthCheckStatus.UNHEALTHY, String.format("%s. Stack Trace: %s", e.getMessage(),
                    NwExceptionUtils.prettyStackTrace(e)));
        }

        // get the current count of active connections and compare it against the MAX # of available
        int currentConnectionCount = NwDbJDBCConnection.getConnectionCount();
        int maxConnections = NwDbJDBCConnection.getMaxAvailableConnections();
        // The counts are cast to double so the ratio is fractional. For example, 19 of 20
        // connections gives 0.95, which is not above the 0.95 default, so it stays HEALTHY; 20 of
        // 20 gives 1.0 and reports WARNING. With a max of 0, a non-zero count gives Infinity,
        // which warns, and 0/0 gives NaN, which never compares greater.
        double percentUsed = (double) currentConnectionCount / maxConnections;
        // report if the system is running within close to the max threshold.
        double maxPercent = ConfigProperties.getProperty(Double.class, "DatabaseActiveVsMaxConnectionsWarningPercent", 0.95);
        String description = String.format("Current connection count: %d. Max available connections: %d.", currentConnectionCount, maxConnections);

        HealthCheckStatus status = percentUsed > maxPercent ? HealthCheckStatus.WARNING : HealthCheckStatus.HEALTHY;
        return Pair.of(status, description);
    }
}
