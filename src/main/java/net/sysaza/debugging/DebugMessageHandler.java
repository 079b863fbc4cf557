package net.sysaza.debugging;

import net.sysaza.debugging.batch.DebuggerBatchJob;
import net.sysaza.utilities.NwServerLogger;

import org.bson.Document;

/**
 * Handles the messages of the interactive logic-block debugger (Redis channel nw_debug):
 * {@code {"DebugSession": id, "Command": ...}} goes to the session when it runs on this server.
 */
public final class DebugMessageHandler {

    private DebugMessageHandler() {
    }

    /**
     * Handles one debugger message.
     * @param message the JSON message
     */
    public static void handleMessage(String message) {
        Document command = Document.parse(message);
        // Every server on the channel gets each message. Only the server running the session finds
        // it here; the others just trace it.
        DebuggerBatchJob job = DebuggerBatchJob.getRunning(command.getString("DebugSession"));
        if (job != null) {
            job.handleCommand(command);
        } else {
            NwServerLogger.trace(() -> "Debug message for a session not running here: " + message);
        }
    }
}
