package net.sysaza.context;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * One REST request as the server sees it: method, URI, request id (header NwRequestId or a new UUID) and start time.
 * RequestFilter stores it on the JAX-RS request under {@link #NW_REST_REQUEST_KEY}; the endpoints move it into their
 * {@link NwContext} with {@link #putRequest} and read it back with {@link #getRequest}.
 */
public class NwRestRequest {

    /** Key of the request, both as a JAX-RS request property and as an NwContext property. */
    public static final String NW_REST_REQUEST_KEY = "net.sysaza.context.NwRestRequest";

    private final String method;
    private final String requestUri;
    private String requestId;
    private long startMillis;
    private boolean streamingRequest;

    /** A request with the given HTTP method and absolute URI. */
    public NwRestRequest(String method, String absUri) {
        this.method = method;
        this.requestUri = absUri;
    }

    /** The request stored in the context, or null. */
    public static @Nullable NwRestRequest getRequest(NwContext ctx) {
        return ctx.getProperty(NwRestRequest.class, NW_REST_REQUEST_KEY);
    }

    /** Stores the request in the context. */
    public static void putRequest(NwContext ctx, NwRestRequest request) {
        ctx.setProperty(NW_REST_REQUEST_KEY, request);
    }

    /** Records the start time of the request. */
    public void startRequest() {
        startMillis = System.currentTimeMillis();
        NwServerLogger.trace(() -> "Request " + requestId + " started: " + method + " " + requestUri);
    }

    /** The request id. */
    public String getRequestId() {
        return requestId;
    }

    /** Sets the request id. */
    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    /** The absolute request URI. */
    public String getRequestUri() {
        return requestUri;
    }

    /** Marks the request as one whose response is streamed. */
    public void setStreamingRequest(boolean streamingRequest) {
        this.streamingRequest = streamingRequest;
    }

    @Override
    public String toString() {
        return method + " " + requestUri + " [NwRequestId " + requestId + (streamingRequest ? ", streaming" : "")
            + ", started " + startMillis + "]";
    }
}
