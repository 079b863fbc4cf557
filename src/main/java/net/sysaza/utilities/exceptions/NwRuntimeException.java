package net.sysaza.utilities.exceptions;

import java.util.List;
import java.util.Locale;

import net.sysaza.utilities.NwConstants;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The unchecked exception of the server; it holds messages like {@link NwException}, which
 * {@link NwException#checkException(Throwable)} takes over.
 */
public class NwRuntimeException extends RuntimeException
{
    private final MessageEntries entries = new MessageEntries();

    /**
     * @param message a plain message text.
     */
    public NwRuntimeException(final @Nullable String message) {
        super(message);
        entries.addText(message);
    }

    /**
     * @param message a plain message text.
     * @param cause the cause.
     */
    public NwRuntimeException(final @Nullable String message, final @Nullable Throwable cause) {
        super(message, cause);
        entries.addText(message);
    }

    /**
     * @param errorCode the error code.
     * @param args the message arguments.
     */
    public NwRuntimeException(final @NonNull ErrorCodeBase errorCode, final @Nullable String... args) {
        entries.add(errorCode, args);
    }

    /**
     * @param cause the cause (its messages are not shown).
     * @param errorCode the error code.
     * @param args the message arguments.
     */
    public NwRuntimeException(final @Nullable Throwable cause, final @NonNull ErrorCodeBase errorCode,
        final @Nullable String... args) {
        this(cause, false, errorCode, args);
    }

    /**
     * @param cause the cause.
     * @param originalFirst when true the cause's messages come first, then this one.
     * @param errorCode the error code.
     * @param args the message arguments.
     */
    public NwRuntimeException(final @Nullable Throwable cause, final boolean originalFirst,
        final @NonNull ErrorCodeBase errorCode, final @Nullable String... args) {
        super(cause);
        if (originalFirst) {
            entries.addCause(cause);
        }
        entries.add(errorCode, args);
    }

    @NonNull MessageEntries entries() {
        return entries;
    }

    /**
     * @param locale the locale of the texts.
     * @return the messages, formatted, in order.
     */
    public @NonNull List<FormattedErrorMessage> getMessageList(final @Nullable Locale locale) {
        return entries.format(locale);
    }

    /**
     * @param locale the locale of the texts.
     * @return all messages in one line, "KEY: text; KEY: text".
     */
    public @NonNull String getTranslatedMessage(final @Nullable Locale locale) {
        return entries.text(locale);
    }

    @Override
    public String getMessage() {
        return entries.text(NwConstants.DEFAULT_LOCALE);
    }
}
