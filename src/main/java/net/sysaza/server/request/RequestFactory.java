/*
 * HK2 factory that builds a Request by wrapping the Grizzly request injected through the JAX-RS
 * @Context constructor parameter.
 */
package net.sysaza.server.request;

import jakarta.ws.rs.core.Context;

import org.glassfish.hk2.api.Factory;

public class RequestFactory implements Factory<Request> {

    private final org.glassfish.grizzly.http.server.Request grizzlyRequest;

    public RequestFactory(@Context org.glassfish.grizzly.http.server.Request grizzlyRequest) {
        this.grizzlyRequest = grizzlyRequest;
    }

    @Override
    public Request provide() {
        return new GrizzlyRequestWrapper(this.grizzlyRequest);
    }

    @Override
    public void dispose(Request instance) {
        // nothing to dispose
    }

}
