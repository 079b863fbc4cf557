package net.sysaza.debugging;

import net.sysaza.utilities.exceptions.NwRuntimeException;

/**
 * Handles the messages of the interactive logic-block debugger (Redis channel nw_debug).
 */
public final class DebugMessageHandler {

    private DebugMessageHandler() {
    }

    /**
     * Handles one debugger message.
     * @param message the JSON message
     */
    public static void handleMessage(String message) {
        throw new NwRuntimeException("Not available before [LB]");
    }
}
