package net.sysaza.server;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.utilities.NwServerLogger;

import org.bson.Document;

/** This class encapsulates the request to retrieve the system messages. */
public class RetrieveSystemMessage
{
    /** Default Constructor. */
    private RetrieveSystemMessage()
    {
    }

    /**
     * This method is used to get all the system messages from the
     * SystemMessages table in cloudauth for the particular tenant, zone,
     * and user.
     * Notice that this method returns an empty list in case of errors.
     *
     * @param inShortTenantID Short Tenant ID with Global, if global should be included
     * @param inZone          Zone
     * @param inUser          The user whom we are interested in.
     * @return List of all the required system messages.
     */
    static List<Document> getSystemMessages(
        final String inShortTenantID,
        final String inZone,
        final String inUser)
    {
        // Every failure, including the one getMessages logs and rethrows, is logged here and
        // turned into an empty list, so callers never get an exception.
        try
        {
            List<SystemMessageProcessor> systemMessages = SystemMessageProcessor.getMessages(
                inShortTenantID,
                inZone,
                inUser);

            List<Document> docMsgs = new ArrayList<>();

            // A null result is treated like no messages, so the caller gets an empty list rather
            // than null.
            if (null != systemMessages)
            {
                for (SystemMessageProcessor entry : systemMessages)
                {
                    // The client key goes out under "key" so the client can tell messages apart.
                    Document msg = new Document("message", entry.getMessageContent())
                        .append("type", entry.getMessageType())
                        .append("severity", entry.getMessageSeverity())
                        .append("key", entry.getClientKey());

                    docMsgs.add(msg);
                }
            }

            return docMsgs;
        }
        catch (Exception ex)
        {
            NwServerLogger.error("Failed to retrieve system messages: " + ex.getMessage(),
                ex);
            return new ArrayList<>();
        }
    }
}
