// Stand-in for the pool of ActiveMQ broker connections: it opens no connection.
package net.sysaza.managedStructures.activeMQ;

import net.sysaza.utilities.NwServerLogger;

/**
 * A pool of ActiveMQ connections (stand-in).
 */
public final class NwActiveMQConnectionPool {

    private final NwActiveMQConnectionPoolConfig config;

    private NwActiveMQConnectionPool(NwActiveMQConnectionPoolConfig config) {
        this.config = config;
    }

    /**
     * Logs the close; there are no connections.
     */
    public void close() {
        NwServerLogger.info(() -> "NwActiveMQConnectionPool stand-in: closed pool of " + config.getClusterName());
    }

    /**
     * Builds a pool (stand-in).
     */
    public static final class Builder {

        private final NwActiveMQConnectionPoolConfig config;
        private final int maxConnections;

        /**
         * @param config the pool settings
         * @param maxConnections the most connections
         */
        public Builder(NwActiveMQConnectionPoolConfig config, int maxConnections) {
            this.config = config;
            this.maxConnections = maxConnections;
        }

        /**
         * @return the pool; it opens no connection
         */
        public NwActiveMQConnectionPool build() {
            NwServerLogger.info(() -> "NwActiveMQConnectionPool stand-in: pool of " + maxConnections
                + " for cluster " + config.getClusterName() + "; no broker is connected.");
            return new NwActiveMQConnectionPool(config);
        }
    }
}
