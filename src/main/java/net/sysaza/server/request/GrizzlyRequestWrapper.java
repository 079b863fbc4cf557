/*
 * Adapts a Grizzly HTTP server request to the application's own Request interface, so callers read
 * the locale, headers, client address and port without depending on Grizzly types; each method
 * forwards directly to the wrapped request.
 */
package net.sysaza.server.request;

import java.util.Locale;

public class GrizzlyRequestWrapper implements Request {

    private final org.glassfish.grizzly.http.server.Request grizzlyRequest;

    public GrizzlyRequestWrapper(org.glassfish.grizzly.http.server.Request grizzlyRequest) {
        this.grizzlyRequest = grizzlyRequest;
    }

    @Override
    public Locale getLocale() {
        return grizzlyRequest.getLocale();
    }

    @Override
    public String getHeader(String name) {
        return grizzlyRequest.getHeader(name);
    }

    @Override
    public String getRemoteAddr() {
        return grizzlyRequest.getRemoteAddr();
    }

    @Override
    public int getServerPort() {
        return grizzlyRequest.getServerPort();
    }

}
