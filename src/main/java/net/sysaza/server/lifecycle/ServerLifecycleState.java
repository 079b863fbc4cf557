package net.sysaza.server.lifecycle;

/**
 * The states a server passes through between start and stop.
 */
public enum ServerLifecycleState {
    START,
    INITIALIZING,
    ACTIVE,
    STOPPING
}
