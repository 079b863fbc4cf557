package net.sysaza.utilities;

import java.io.PrintStream;
import java.util.function.Supplier;

import net.sysaza.utilities.exceptions.NwExceptionUtils;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The server log: one line per message on standard error with time, level, thread, the thread's context
 * (tenant/user/zone/application) and the message; stack traces follow their line. Messages below the level set by
 * {@link #setLevel(NwLevel)} are dropped, unless the thread's context forces logging; startup lines always print.
 */
public final class NwServerLogger
{
    private static final PrintStream OUT = System.err;
    /**
     * Volatile so a level set by one thread is seen by all others without locking.
     */
    private static volatile NwLevel level = NwLevel.INFO;

    /** Per-thread log context. */
    private static final class Ctx
    {
        private String tenant;
        private String user;
        private String zone;
        private String app;
        private boolean force;
    }

    /**
     * Each thread has its own context, so no locking; it stays on a pooled thread until the next
     * setContext.
     */
    private static final ThreadLocal<Ctx> CONTEXT = ThreadLocal.withInitial(Ctx::new);

    private NwServerLogger() { }

    /**
     * @param newLevel the least specific level that is still logged.
     */
    public static void setLevel(final @Nullable NwLevel newLevel) {
        // Null restores the default INFO.
        level = newLevel == null ? NwLevel.INFO : newLevel;
    }

    /**
     * Sets this thread's context, clearing zone, application and forced logging.
     *
     * @param tenant the tenant (or a component name).
     * @param user the user.
     */
    public static void setContext(final @Nullable String tenant, final @Nullable String user) {
        setContext(tenant, user, null, false);
    }

    /**
     * Sets this thread's context.
     *
     * @param tenant the tenant.
     * @param user the user.
     * @param zone the zone.
     * @param forceLogging log every level for this thread.
     */
    public static void setContext(final @Nullable String tenant, final @Nullable String user,
        final @Nullable String zone, final boolean forceLogging) {
        final Ctx ctx = CONTEXT.get();
        ctx.tenant = tenant;
        ctx.user = user;
        ctx.zone = zone;
        // Cleared so an application set for earlier work on this thread does not carry over.
        ctx.app = null;
        ctx.force = forceLogging;
    }

    /**
     * @param application the application of this thread's current work.
     */
    public static void setAppContext(final @Nullable String application) {
        CONTEXT.get().app = application;
    }

    /**
     * Logs a message sent by a client, on one line (its line breaks written as \r and \n).
     *
     * @param clientLevel the client's level name ("Error", "Info", ...).
     * @param message the message.
     */
    public static void clientLogger(final @Nullable String clientLevel, final @Nullable String message) {
        // Writing line breaks as escape text keeps a client message from starting a new log line.
        // A null message prints as "null".
        log(NwLevel.parse(clientLevel), () -> "Client: "
            + (message == null ? null : message.replace("\r", "\\r").replace("\n", "\\n")), null);
    }

    /** @param message a startup line, always printed. */
    public static void startup(final String message) {
        // Goes straight to write, skipping the level check.
        write("STARTUP", message, null);
    }

    /** @param message the message. */
    public static void fatal(final String message) {
        log(NwLevel.FATAL, () -> message, null);
    }

    /**
     * @param message the message.
     * @param t the throwable.
     */
    public static void fatal(final String message, final @Nullable Throwable t) {
        log(NwLevel.FATAL, () -> message, t);
    }

    /** @param message the message. */
    public static void fatal(final Supplier<String> message) {
        log(NwLevel.FATAL, message, null);
    }

    /**
     * @param message the message.
     * @param t the throwable.
     */
    public static void fatal(final Supplier<String> message, final @Nullable Throwable t) {
        log(NwLevel.FATAL, message, t);
    }

    /** @param message the message. */
    public static void error(final String message) {
        log(NwLevel.ERROR, () -> message, null);
    }

    /**
     * @param message the message.
     * @param t the throwable.
     */
    public static void error(final String message, final @Nullable Throwable t) {
        log(NwLevel.ERROR, () -> message, t);
    }

    /** @param message the message. */
    public static void error(final Supplier<String> message) {
        log(NwLevel.ERROR, message, null);
    }

    /**
     * @param message the message.
     * @param t the throwable.
     */
    public static void error(final Supplier<String> message, final @Nullable Throwable t) {
        log(NwLevel.ERROR, message, t);
    }

    /** @param message the message. */
    public static void warning(final String message) {
        log(NwLevel.WARNING, () -> message, null);
    }

    /** @param message the message. */
    public static void warning(final Supplier<String> message) {
        log(NwLevel.WARNING, message, null);
    }

    /**
     * @param message the message.
     * @param t the throwable.
     */
    public static void warning(final Supplier<String> message, final @Nullable Throwable t) {
        log(NwLevel.WARNING, message, t);
    }

    /** @param message the message. */
    public static void info(final Supplier<String> message) {
        log(NwLevel.INFO, message, null);
    }

    /**
     * @param message the message.
     * @param t the throwable.
     */
    public static void info(final Supplier<String> message, final @Nullable Throwable t) {
        log(NwLevel.INFO, message, t);
    }

    /** @param message the message. */
    public static void debug(final Supplier<String> message) {
        log(NwLevel.DEBUG, message, null);
    }

    /** @param message the message. */
    public static void trace(final Supplier<String> message) {
        log(NwLevel.TRACE, message, null);
    }

    /**
     * @param message the message.
     * @param t the throwable.
     */
    public static void trace(final Supplier<String> message, final @Nullable Throwable t) {
        log(NwLevel.TRACE, message, t);
    }

    /** @param message a trace message of test-mode runs (logged at TRACE). */
    public static void testTrace(final Supplier<String> message) {
        log(NwLevel.TRACE, message, null);
    }

    /** @param message the message. */
    public static void verbose(final Supplier<String> message) {
        log(NwLevel.VERBOSE, message, null);
    }

    private static void log(final @NonNull NwLevel msgLevel, final @Nullable Supplier<String> message,
        final @Nullable Throwable t) {
        // The supplier is not called for dropped messages, so building their text costs nothing.
        // Forced logging passes every level.
        if (msgLevel.toInt() < level.toInt() && !CONTEXT.get().force) {
            return;
        }
        String text;
        // A failing supplier gives a placeholder text, so logging never throws from the message.
        try {
            text = message == null ? null : message.get();
        } catch (RuntimeException ex) {
            text = "(message failed: " + ex + ")";
        }
        write(msgLevel.getName(), text, t);
    }

    private static void write(final String tag, final @Nullable String text, final @Nullable Throwable t) {
        final Ctx ctx = CONTEXT.get();
        // The tag is padded to 7 characters so columns line up; "STARTUP" fills all 7. A missing
        // tenant or user prints as "-".
        final StringBuilder line = new StringBuilder(128).append(NwDateUtils.toISODateTimeNow()).append(' ')
            .append(String.format("%-7s", tag)).append(" [").append(Thread.currentThread().getName()).append("] [")
            .append(ctx.tenant == null ? "-" : ctx.tenant).append('/').append(ctx.user == null ? "-" : ctx.user);
        if (ctx.zone != null) {
            line.append('/').append(ctx.zone);
        }
        if (ctx.app != null) {
            line.append(" app=").append(ctx.app);
        }
        line.append("] ").append(text);
        if (t != null) {
            // Trailing blanks and breaks are stripped so println ends the entry with a single line
            // break.
            line.append(System.lineSeparator()).append(NwExceptionUtils.prettyStackTrace(t).stripTrailing());
        }
        // The whole entry goes out in one println, so entries from different threads do not mix.
        OUT.println(line);
    }
}
