package net.sysaza.utilities.exceptions;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * An error message whose text the caller has already translated and formatted (e.g. with a localized date), of an
 * explicit type ({@code ErrorType} name).
 */
public class TranslatedFormattedErrorMessage extends FormattedErrorMessage
{
    /**
     * @param errorType an ErrorType name (ERROR, WARNING, INFO).
     * @param code the error code.
     * @param translatedText the final text.
     * @param field the field the message is about, put in front of the text; null for none.
     */
    public TranslatedFormattedErrorMessage(final @NonNull String errorType, final @NonNull ErrorCodeBase code,
        final @NonNull String translatedText, final @Nullable String field) {
        super(errorType, code, field == null ? translatedText : field + ": " + translatedText);
    }
}
