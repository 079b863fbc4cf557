/*
 * Runs RequestFilter on two hand-built Jersey requests and reads the NwRestRequest it stores under
 * NW_REST_REQUEST_KEY. One request carries the REQUEST_ID header, whose value must come back
 * unchanged along with the full URI; the other has no header and must get a generated UUID.
 */
package net.sysaza.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.net.URI;
import java.util.UUID;

import net.sysaza.context.NwRestRequest;

import org.glassfish.jersey.server.ContainerRequest;
import org.junit.jupiter.api.Test;

/**
 * Every request carries an NwRequestId: the client's header when sent, else a new UUID.
 */
class RequestFilterTest {

    @Test
    void takesTheHeaderOrMakesAnId() {
        ContainerRequest withHeader = request();
        withHeader.header(RequestFilter.REQUEST_ID, "client-id-1");
        new RequestFilter().filter(withHeader);
        NwRestRequest sent = (NwRestRequest) withHeader.getProperty(NwRestRequest.NW_REST_REQUEST_KEY);
        assertEquals("client-id-1", sent.getRequestId());
        assertEquals("http://localhost/v2/data/Things", sent.getRequestUri());

        ContainerRequest without = request();
        new RequestFilter().filter(without);
        String made = ((NwRestRequest) without.getProperty(NwRestRequest.NW_REST_REQUEST_KEY)).getRequestId();
        // Parsing the id and printing it again gives the same string only when the id is a UUID in
        // canonical lower-case form.
        assertEquals(made, UUID.fromString(made).toString());
        assertNotEquals(made, sent.getRequestId());
    }

    /**
     * Both a base URI and a request URI are given, so getRequestUri reports the full path; the
     * MapPropertiesDelegate is the store that the filter writes to and getProperty reads from.
     */
    private static ContainerRequest request() {
        return new ContainerRequest(URI.create("http://localhost/"), URI.create("http://localhost/v2/data/Things"),
            "GET", null, new org.glassfish.jersey.internal.MapPropertiesDelegate(), null);
    }
}
