// Stand-in for the ActiveMQ connection-pool settings (broker URLs, credentials): only the cluster name is kept.
package net.sysaza.managedStructures.activeMQ;

/**
 * ActiveMQ connection-pool settings (stand-in).
 */
public final class NwActiveMQConnectionPoolConfig {

    private final String clusterName;

    /**
     * @param clusterName the cluster the pool connects to
     */
    public NwActiveMQConnectionPoolConfig(String clusterName) {
        this.clusterName = clusterName;
    }

    /**
     * @return the cluster the pool connects to
     */
    public String getClusterName() {
        return clusterName;
    }
}
