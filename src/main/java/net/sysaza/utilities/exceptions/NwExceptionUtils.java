package net.sysaza.utilities.exceptions;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Helpers for exceptions.
 */
public final class NwExceptionUtils
{
    private NwExceptionUtils() { }

    /**
     * @param t a throwable, or null.
     * @return its stack trace with all causes, as printed by the JVM ("" for null).
     */
    public static String prettyStackTrace(final @Nullable Throwable t) {
        if (t == null) {
            return "";
        }
        final StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out, true));
        return out.toString();
    }
}
