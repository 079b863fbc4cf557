package net.sysaza.utilities.exceptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The ordered messages of an {@link NwException} or {@link NwRuntimeException}: error codes with their arguments, or
 * plain texts.
 */
final class MessageEntries
{
    /** One message: a code with arguments, or (code DEFAULT) a plain text. */
    private record Entry(@NonNull ErrorCodeBase code, @NonNull String[] args, @Nullable String text) { }

    private final List<Entry> entries = new ArrayList<>();

    void add(final @Nullable ErrorCodeBase code, final @Nullable String... args) {
        entries.add(new Entry(code == null ? NwExceptionErrorCode.DEFAULT : code,
            args == null ? new String[0] : args.clone(), null));
    }

    void addText(final @Nullable String text) {
        entries.add(new Entry(NwExceptionErrorCode.DEFAULT, new String[0], text == null ? "" : text));
    }

    /** Adds the messages of a cause: those of an NwException/NwRuntimeException, else its message text if any. */
    void addCause(final @Nullable Throwable cause) {
        final MessageEntries other = of(cause);
        if (other != null) {
            entries.addAll(other.entries);
        } else if (cause != null && cause.getMessage() != null) {
            addText(cause.getMessage());
        }
    }

    void addAll(final @NonNull MessageEntries other) {
        entries.addAll(other.entries);
    }

    static @Nullable MessageEntries of(final @Nullable Throwable t) {
        if (t instanceof NwException) {
            return ((NwException) t).entries();
        }
        if (t instanceof NwRuntimeException) {
            return ((NwRuntimeException) t).entries();
        }
        return null;
    }

    @NonNull List<FormattedErrorMessage> format(final @Nullable Locale locale) {
        final List<FormattedErrorMessage> list = new ArrayList<>(entries.size());
        for (Entry e : entries) {
            final String text = e.text() != null ? e.text() : e.code().getErrorMessage(locale, e.args());
            list.add(new FormattedErrorMessage(e.code(), text));
        }
        return list;
    }

    /** All messages in one line: "KEY: text; KEY: text" (plain texts without key). */
    @NonNull String text(final @Nullable Locale locale) {
        return format(locale).stream().map(FormattedErrorMessage::toString).collect(Collectors.joining("; "));
    }

    /** Highest log severity among the messages (an unset severity counts as ERROR). */
    @NonNull ErrorLogSeverity severity() {
        ErrorLogSeverity max = ErrorLogSeverity.INFO;
        for (Entry e : entries) {
            final ErrorLogSeverity s = e.code().getErrorLogSeverity() == null ? ErrorLogSeverity.ERROR
                : e.code().getErrorLogSeverity();
            if (s.compareTo(max) > 0) {
                max = s;
            }
        }
        return max;
    }
}
