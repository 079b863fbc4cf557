package net.sysaza.websockets;

/**
 * Payload types of notification messages that {@link WebSocketLifecycleListener}s handle (a message's
 * "PayloadType"). No listener is registered yet, so there are none.
 */
public enum WebSocketMessagePayloadType
{
}
