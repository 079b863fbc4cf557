package net.sysaza.server.lifecycle;

import net.sysaza.utilities.exceptions.NwException;

/**
 * Told of each server state change; implementations are found by {@code ServiceLoader}.
 */
public interface ServerLifecycleListener {

    /**
     * Called when the server moves from one state to the next.
     * @param oldState the state being left
     * @param newState the state being entered
     * @throws NwException to stop the server start
     */
    void transition(ServerLifecycleState oldState, ServerLifecycleState newState) throws NwException;
}
