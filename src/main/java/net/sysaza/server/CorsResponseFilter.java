/*
 * Registered as a JAX-RS provider, this filter runs after resource processing and sets four CORS
 * headers on the outgoing response, using the request-id header name from RequestFilter in two of
 * them.
 */
package net.sysaza.server;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.ext.Provider;

/**
 * Adds the CORS headers to every response so browser clients on other origins can call the API.
 */
@Provider
public class CorsResponseFilter implements ContainerResponseFilter {

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
        // The map is the response's live header map, and putSingle replaces any value already
        // there, so these values override any CORS header a resource set itself.
        MultivaluedMap<String, Object> headers = responseContext.getHeaders();
        headers.putSingle("Access-Control-Allow-Origin", "*");
        headers.putSingle("Access-Control-Allow-Methods", "GET, POST, PUT, PATCH, DELETE, OPTIONS, HEAD");
        headers.putSingle("Access-Control-Allow-Headers", "Authorization, Content-Type, Accept, Origin, "
            + RequestFilter.REQUEST_ID + ", Application, If-Unmodified-Since, NwPerformanceTrackingSessionId");
        // Browsers hide response headers outside a small default set from scripts, so the request
        // id and Content-Disposition must be listed here to be readable by the client.
        headers.putSingle("Access-Control-Expose-Headers", RequestFilter.REQUEST_ID + ", Content-Disposition");
    }
}
