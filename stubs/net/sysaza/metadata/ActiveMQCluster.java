// Stand-in for the ActiveMQ cluster definition (a metadata record naming the broker hosts): no broker is
// reachable here, so the definition carries only its name.
package net.sysaza.metadata;

import net.sysaza.managedStructures.activeMQ.NwActiveMQConnectionPoolConfig;
import net.sysaza.nwcontext.NwContext;

/**
 * An ActiveMQ cluster definition (stand-in).
 */
public final class ActiveMQCluster {

    private final String name;

    private ActiveMQCluster(String name) {
        this.name = name;
    }

    /**
     * @param ctx the caller's context
     * @param name the cluster name
     * @return the definition of that name
     */
    public static ActiveMQCluster loadViaName(NwContext ctx, String name) {
        return new ActiveMQCluster(name);
    }

    /**
     * @return the connection pool settings of this cluster
     */
    public NwActiveMQConnectionPoolConfig generateConnectionPoolConfig() {
        return new NwActiveMQConnectionPoolConfig(name);
    }
}
