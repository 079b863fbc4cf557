// Stand-in for the builder of ActiveMQ queues: it keeps the default connection pool and closes it on cleanup.
package net.sysaza.managedStructures;

import net.sysaza.managedStructures.activeMQ.NwActiveMQConnectionPool;

/**
 * ActiveMQ queues (stand-in).
 */
public final class NwQueueBuilder {

    private static NwActiveMQConnectionPool defaultPool;

    private NwQueueBuilder() {
    }

    /**
     * @param pool the pool queues use, or null when there is no ActiveMQ cluster
     */
    public static synchronized void setDefaultActiveMQConnectionPool(NwActiveMQConnectionPool pool) {
        defaultPool = pool;
    }

    /**
     * Closes the default pool, if any.
     */
    public static synchronized void cleanup() {
        if (defaultPool != null) {
            defaultPool.close();
            defaultPool = null;
        }
    }
}
