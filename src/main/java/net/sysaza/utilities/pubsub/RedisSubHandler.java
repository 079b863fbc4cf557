package net.sysaza.utilities.pubsub;

import io.lettuce.core.RedisClient;
import io.lettuce.core.pubsub.RedisPubSubListener;
import io.lettuce.core.pubsub.StatefulRedisPubSubConnection;

import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;

/**
 * A Redis subscription (lettuce) on the server at {@link ConfigProperties#getDistCachePath()}.
 */
public class RedisSubHandler {

    private RedisClient client;
    private StatefulRedisPubSubConnection<String, String> connection;

    /**
     * Connects (on first use) and subscribes the listener to the channel.
     * @param channel the channel name
     * @param listener receives the channel's messages
     */
    public synchronized void subscribe(String channel, RedisPubSubListener<String, String> listener) {
        if (connection == null) {
            if (client == null) {
                client = RedisClient.create(ConfigProperties.getDistCachePath());
            }
            // Subscriptions need a pub/sub connection, separate from any publishing connection.
            connection = client.connectPubSub();
        }
        // Listeners attach to the connection, not to the channel. Each one receives messages of
        // every channel subscribed here and is added again on every call.
        connection.addListener(listener);
        connection.sync().subscribe(channel);
        NwServerLogger.info(() -> "Subscribed to Redis channel " + channel);
    }

    /**
     * Closes the connection; does nothing when never connected.
     */
    public synchronized void close() {
        if (connection != null) {
            // Closing drops all subscriptions and listeners. A later subscribe reconnects but
            // restores none of them.
            connection.close();
            connection = null;
        }
        if (client != null) {
            client.shutdown();
            client = null;
        }
    }
}
