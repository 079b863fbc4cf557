package net.sysaza.utilities;

import java.util.Locale;

/**
 * Constants shared by the server.
 */
public final class NwConstants
{
    /** Locale of log texts and of messages when a request names none. */
    public static final Locale DEFAULT_LOCALE = Locale.US;

    private NwConstants() { }
}
