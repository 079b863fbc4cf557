package net.sysaza.dataaccess.nate;

/**
 * Kinds of NATE record: live data, or pending changes of a NATE container.
 */
public final class NateRecordType
{
    /** The nwNateId of live records (not in a container). */
    public static final String LIVE_NATE_ID = "LIVE";

    private NateRecordType() {
    }
}
