package net.sysaza.websockets;

import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.glassfish.grizzly.websockets.WebSocket;

/**
 * Hooks into the notification web socket (loaded with ServiceLoader): validates the messages of its payload types
 * and is told of connections.
 */
public interface WebSocketLifecycleListener
{
    /** @return the payload types this listener validates. */
    Iterable<WebSocketMessagePayloadType> getTypes();

    /**
     * @param message a notification message of one of {@link #getTypes()}.
     */
    void validate(Document message) throws NwException;

    /**
     * Called on the first connection of a user and tenant.
     *
     * @param user the user name (lower case).
     * @param tenant the tenant (lower case).
     * @param zone the zone.
     * @param socket the socket.
     */
    void onConnect(String user, String tenant, String zone, WebSocket socket);

    /**
     * Called on every connection.
     *
     * @param user the user name (lower case).
     * @param recipientId the nwId of the user record.
     * @param tenant the tenant (lower case).
     * @param zone the zone.
     * @param socket the socket.
     */
    void onEveryConnect(String user, String recipientId, String tenant, String zone, WebSocket socket);
}
