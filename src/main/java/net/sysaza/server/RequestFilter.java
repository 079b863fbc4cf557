/*
 * Runs before each JAX-RS request. It builds an NwRestRequest from the HTTP method and absolute
 * path and gives it the first NwRequestId header value, or a random UUID when that value is absent
 * or empty. It then stores the request under NW_REST_REQUEST_KEY and starts it.
 */
package net.sysaza.server;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.ext.Provider;

import java.util.List;
import java.util.UUID;

import net.sysaza.context.NwRestRequest;

import org.apache.commons.lang3.StringUtils;

@Provider
public class RequestFilter implements ContainerRequestFilter {

    public static final String REQUEST_ID = "NwRequestId";

    @Override
    public void filter(ContainerRequestContext requestContext) { 
        NwRestRequest nwRequest = new NwRestRequest(requestContext.getMethod(), requestContext.getUriInfo().getAbsolutePath().toString());

        MultivaluedMap<String, String> headers = requestContext.getHeaders();

        // When the header is repeated, only its first value counts.
        List<String> headerList = headers.get(REQUEST_ID);
        String requestId = null;
        if (headerList != null && !headerList.isEmpty()) {
            requestId = headerList.get(0);
        }

        if (StringUtils.isEmpty(requestId)) {
            requestId = UUID.randomUUID().toString();
        }

        nwRequest.setRequestId(requestId);
        requestContext.setProperty(NwRestRequest.NW_REST_REQUEST_KEY, nwRequest);

        nwRequest.startRequest();
    } 
}
