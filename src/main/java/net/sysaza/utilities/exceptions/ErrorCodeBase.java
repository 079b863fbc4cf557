package net.sysaza.utilities.exceptions;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * An error code: a key into the message bundle {@value #BUNDLE_NAME}, a log severity and the type (the owning
 * exception class).
 */
public interface ErrorCodeBase
{
    /** Base name of the resource bundle that holds the message texts. */
    String BUNDLE_NAME = "NwMessages";

    /**
     * @return the key of the message in the resource bundle.
     */
    @NonNull String getResourceBundleKey();

    /**
     * @return the severity used to log the error, null for the default.
     */
    @Nullable ErrorLogSeverity getErrorLogSeverity();

    /**
     * @return the name of the class family the error code belongs to.
     */
    @NonNull String getErrorType();

    /**
     * Formats the message of this code for a locale with {@link MessageFormat}. A key missing from the bundle gives
     * the key followed by the arguments.
     *
     * @param locale the locale of the text.
     * @param args the message arguments ({0}, {1}, ...).
     * @return the formatted text.
     */
    default @NonNull String getErrorMessage(@Nullable Locale locale, @Nullable String... args) {
        final Locale loc = locale == null ? Locale.US : locale;
        final Object[] params = args == null ? new Object[0] : args;
        final String key = getResourceBundleKey();
        String pattern;
        try {
            pattern = ResourceBundle.getBundle(BUNDLE_NAME, loc).getString(key);
        } catch (MissingResourceException ex) {
            final StringBuilder sb = new StringBuilder(key);
            for (Object arg : params) {
                sb.append(' ').append(arg);
            }
            return sb.toString();
        }
        return new MessageFormat(pattern, loc).format(params);
    }
}
