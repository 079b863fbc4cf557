package net.sysaza.notifications;

import java.util.Map;

import net.sysaza.dataaccess.BdmType;

/**
 * Tables of the notification area.
 */
public final class NotificationConstants {

    /** The users' notification inbox (tenant data; one row per notification and recipient). */
    public static final Map.Entry<String, BdmType> TABLE_ENTRY_INBOX = Map.entry("NotificationInbox", BdmType.TENANT);

    private NotificationConstants() {
    }
}
