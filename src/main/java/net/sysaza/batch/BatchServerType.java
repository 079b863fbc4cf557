package net.sysaza.batch;

/**
 * The kind of server that runs a batch job type.
 */
public enum BatchServerType {
    GEN,
    APPTEST
}
