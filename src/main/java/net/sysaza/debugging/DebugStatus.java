package net.sysaza.debugging;

/**
 * The states of a debug session as the debugger endpoint reports them.
 */
public enum DebugStatus {
    RUNNING("RUNNING"),
    COMPLETED("COMPLETED"),
    FAILED("FAILED");

    /**
     * The string sent as "Status". processRequest reports only COMPLETED and FAILED.
     */
    private final String value;

    DebugStatus(String value) {
        this.value = value;
    }

    /** @return the value in responses ("Status"). */
    public String getValue() {
        return value;
    }
}
