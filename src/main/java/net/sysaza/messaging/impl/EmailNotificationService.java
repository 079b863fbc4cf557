/*
 * Applies one mail provider status event to the tenant EmailMessages table. process first rejects
 * an event with a blank identifying field or an unknown type, then builds a status patch. It then
 * opens a user context for the event's tenant and zone with all security skipped, and updates the
 * record matching the message id and user. The commit runs only when the update touched a row.
 */
package net.sysaza.messaging.impl;

import java.util.Map;
import java.util.Set;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.messaging.exceptions.EmailNotificationException;
import net.sysaza.messaging.models.EmailNotification;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Applies a mail provider's status events to the message records (tenant table {@code EmailMessages}: MessageId,
 * MessageUser, MessageStatus, MessageStatusDate).
 */
public final class EmailNotificationService {

    private static final Map.Entry<String, BdmType> MESSAGES = Map.entry("EmailMessages", BdmType.TENANT);
    private static final Map<String, NwDataFieldType> TYPES = Map.of("MessageId", NwDataFieldType.TEXT,
        "MessageUser", NwDataFieldType.TEXT);
    /**
     * Matching is case-sensitive, so "delivery" is rejected as unknown.
     */
    private static final Set<String> EVENT_TYPES = Set.of("Send", "Delivery", "Bounce", "Complaint", "Reject", "Open",
        "Click");

    private EmailNotificationService() {
    }

    /**
     * Sets MessageStatus (the event type) and MessageStatusDate of the message record of the notification's tenant,
     * zone, user and message id.
     *
     * @param notification the status event.
     * @throws EmailNotificationException MISSING_INFORMATION, UNKNOWN_NOTIFICATION_TYPE, MESSAGE_RECORD_NOT_FOUND.
     * @throws NwException when the database fails.
     */
    public static void process(EmailNotification notification) throws NwException {
        // isAnyBlank treats null as blank too, so a missing field fails here before any database
        // access.
        if (StringUtils.isAnyBlank(notification.getTenant(), notification.getZone(), notification.getUser(),
            notification.getMessageId(), notification.getType())) {
            throw new EmailNotificationException(EmailNotificationException.ErrorCode.MISSING_INFORMATION);
        }
        if (!EVENT_TYPES.contains(notification.getType())) {
            throw new EmailNotificationException(EmailNotificationException.ErrorCode.UNKNOWN_NOTIFICATION_TYPE,
                notification.getType());
        }
        // A blank or null timestamp falls back to the current time, so MessageStatusDate is always
        // set.
        Document status = new Document("MessageStatus", notification.getType()).append("MessageStatusDate",
            StringUtils.defaultIfBlank(notification.getTimestamp(), NwDateUtils.toISODateTimeNow()));
        try (NwContext ctx = new NwUserContextBuilder(notification.getUser()).setTenant(notification.getTenant())
                .setZone(notification.getZone()).setSkipAllSecurity(true).build();
             NwDbConnection conn = NwDbConnection.getConnection(ctx, BdmType.TENANT)) {
            // Filtering on MessageUser as well as MessageId means an event naming the right id but
            // another user matches no row.
            int updated = new NwDbUpdateStatementLowLevelBuilder(ctx, MESSAGES, status)
                .setFilterCriteria(new Document("MessageId", notification.getMessageId())
                    .append("MessageUser", notification.getUser()))
                .setFieldTypeMap(TYPES).setPatchMode(true).build().execute(conn);
            // Zero rows means no record for this id and user. Throwing skips the commit, and
            // try-with-resources still closes the connection and context.
            if (updated == 0) {
                throw new EmailNotificationException(EmailNotificationException.ErrorCode.MESSAGE_RECORD_NOT_FOUND,
                    notification.getMessageId());
            }
            conn.commit();
        }
    }
}
