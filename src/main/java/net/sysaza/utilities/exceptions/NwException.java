package net.sysaza.utilities.exceptions;

import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The checked exception of the server. It holds an ordered list of messages, each an error code (a key of the
 * resource bundle "NwMessages") with its arguments, or a plain text; they are formatted per locale.
 */
public class NwException extends Exception
{
    private final MessageEntries entries = new MessageEntries();

    /**
     * @param message a plain message text.
     */
    public NwException(final @Nullable String message) {
        super(message);
        entries.addText(message);
    }

    /**
     * @param message a plain message text.
     * @param cause the cause.
     */
    public NwException(final @Nullable String message, final @Nullable Throwable cause) {
        super(message, cause);
        entries.addText(message);
    }

    /**
     * @param errorCode the error code.
     * @param args the message arguments.
     */
    public NwException(final @NonNull ErrorCodeBase errorCode, final @Nullable String... args) {
        entries.add(errorCode, args);
    }

    /**
     * @param cause the cause (kept as the cause; its messages are not shown).
     * @param errorCode the error code.
     * @param args the message arguments.
     */
    public NwException(final @Nullable Throwable cause, final @NonNull ErrorCodeBase errorCode,
        final @Nullable String... args) {
        this(cause, false, errorCode, args);
    }

    /**
     * @param cause the cause.
     * @param originalFirst when true the cause's messages (or its message text) come first, then this one.
     * @param errorCode the error code.
     * @param args the message arguments.
     */
    public NwException(final @Nullable Throwable cause, final boolean originalFirst,
        final @NonNull ErrorCodeBase errorCode, final @Nullable String... args) {
        super(cause);
        if (originalFirst) {
            entries.addCause(cause);
        }
        entries.add(errorCode, args);
    }

    private NwException(final @NonNull MessageEntries from, final @NonNull Throwable cause) {
        super(cause);
        entries.addAll(from);
    }

    @NonNull MessageEntries entries() {
        return entries;
    }

    /**
     * Returns the throwable as an NwException: itself, the messages of an NwRuntimeException, or a wrapper carrying
     * the throwable's message text.
     *
     * @param ex any throwable, or null.
     * @return an NwException.
     */
    public static @NonNull NwException checkException(final @Nullable Throwable ex) {
        if (ex instanceof NwException) {
            return (NwException) ex;
        }
        if (ex instanceof NwRuntimeException) {
            return new NwException(((NwRuntimeException) ex).entries(), ex);
        }
        if (ex == null) {
            return new NwException(NwExceptionErrorCode.DEFAULT);
        }
        return new NwException(ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName(), ex);
    }

    /**
     * Returns the throwable as an NwException: itself, the messages of an NwRuntimeException, or a new one with the
     * given code and the throwable as its cause.
     *
     * @param ex any throwable, or null.
     * @param errorCode the code used when the throwable is not one of ours.
     * @return an NwException.
     */
    public static @NonNull NwException checkException(final @Nullable Throwable ex,
        final @NonNull ErrorCodeBase errorCode) {
        if (ex instanceof NwException || ex instanceof NwRuntimeException) {
            return checkException(ex);
        }
        return new NwException(ex, false, errorCode);
    }

    /**
     * Logs a throwable with its messages at the highest log severity of its messages.
     *
     * @param ex the throwable.
     */
    public static void logError(final @Nullable Throwable ex) {
        final NwException nwEx = checkException(ex);
        final Supplier<String> text = () -> nwEx.getTranslatedMessage(NwConstants.DEFAULT_LOCALE);
        final Throwable logged = ex == null ? nwEx : ex;
        switch (nwEx.entries.severity()) {
            case INFO -> NwServerLogger.info(text, logged);
            case WARNING -> NwServerLogger.warning(text, logged);
            default -> NwServerLogger.error(text, logged);
        }
    }

    /**
     * Adds a message after the existing ones.
     *
     * @param errorCode the error code.
     * @param args the message arguments.
     * @return this exception.
     */
    public @NonNull NwException addFormattedErrorMessage(final @NonNull ErrorCodeBase errorCode,
        final @Nullable String[] args) {
        entries.add(errorCode, args);
        return this;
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

    /**
     * @param locale the locale of the texts.
     * @return a JSON array of the messages' endpoint documents.
     */
    public @NonNull String getJsonMessages(final @Nullable Locale locale) {
        return getMessageList(locale).stream().map(FormattedErrorMessage::toEndpointContractDocument)
            .map(Document::toJson).collect(Collectors.joining(",", "[", "]"));
    }

    @Override
    public String getMessage() {
        return getTranslatedMessage(NwConstants.DEFAULT_LOCALE);
    }
}
