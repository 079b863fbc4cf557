package net.sysaza.utilities.pubsub;

import io.lettuce.core.RedisClient;
import io.lettuce.core.api.StatefulRedisConnection;

import net.sysaza.utilities.ConfigProperties;

/**
 * Publishes messages (lettuce) on the Redis server at {@link ConfigProperties#getDistCachePath()}.
 */
public class RedisPubHandler {

    private RedisClient client;
    private StatefulRedisConnection<String, String> connection;

    /**
     * Connects on first use and publishes the message.
     * @param channel the channel name
     * @param message the message
     */
    public synchronized void publish(String channel, String message) {
        // Connects lazily under the lock. If connect() throws, the client is kept and the next
        // publish retries with it.
        if (connection == null) {
            if (client == null) {
                client = RedisClient.create(ConfigProperties.getDistCachePath());
            }
            connection = client.connect();
        }
        // Blocks until the server replies, and a failure reaches the caller.
        connection.sync().publish(channel, message);
    }

    /**
     * Closes the connection; does nothing when never connected.
     */
    public synchronized void close() {
        if (connection != null) {
            // Both are dropped, so a later publish creates a new client and connection.
            connection.close();
            connection = null;
        }
        if (client != null) {
            client.shutdown();
            client = null;
        }
    }
}
