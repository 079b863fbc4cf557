package net.sysaza.messaging.models;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

/**
 * A mail provider's status event for one sent mail: the message record it concerns (tenant, zone, user and message
 * id) and the event type (Send, Delivery, Bounce, Complaint, Reject, Open, Click).
 */
@NwDataEnabled
public class EmailNotification {

    @NwDataField(key = "TenantID")
    private String tenant;

    @NwDataField(key = "Zone")
    private String zone;

    @NwDataField(key = "UserName")
    private String user;

    @NwDataField(key = "MessageId")
    private String messageId;

    @NwDataField(key = "NotificationType")
    private String type;

    @NwDataField(key = "Timestamp", nullable = true)
    private String timestamp;

    /** @return the tenant of the message record. */
    public String getTenant() {
        return tenant;
    }

    /** @return the zone of the message record. */
    public String getZone() {
        return zone;
    }

    /** @return the user who sent the mail. */
    public String getUser() {
        return user;
    }

    /** @return the provider's message id. */
    public String getMessageId() {
        return messageId;
    }

    /** @return the event type. */
    public String getType() {
        return type;
    }

    /** @return the time of the event (ISO), null when not given. */
    public String getTimestamp() {
        return timestamp;
    }
}
