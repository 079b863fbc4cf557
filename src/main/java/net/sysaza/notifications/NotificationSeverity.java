package net.sysaza.notifications;

/**
 * Severities of inbox notifications (field NotificationInboxPayload_NotificationSeverity); {@link #toString()}
 * gives the stored value.
 */
public enum NotificationSeverity {
    SUCCESS("Success"),
    FAILED("Failed"),
    INFO("Info"),
    WARNING("Warning");

    private final String value;

    NotificationSeverity(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
