package net.sysaza.server.endpoints;

/**
 * Marker for the REST endpoint classes that {@code Startup} registers on API servers; each implementation is
 * listed in {@code META-INF/services/net.sysaza.server.endpoints.NwApiRestEndpoint}.
 */
public interface NwApiRestEndpoint {
}
