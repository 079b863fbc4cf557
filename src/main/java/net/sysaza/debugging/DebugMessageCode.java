package net.sysaza.debugging;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The texts of debugger notifications (resource bundle NwMessages).
 */
public enum DebugMessageCode {
    LOGIC_BLOCK_NOTIFICATION_MESSAGE("DBG-00000"),
    LOGIC_BLOCK_SUMMARY("DBG-00001"),
    NATE_COMMIT_NOTIFICATION_MESSAGE("DBG-00002"),
    NATE_COMMIT_SUMMARY("DBG-00003"),
    COPY_NOTIFICATION_MESSAGE("DBG-00004"),
    COPY_SUMMARY("DBG-00005");

    private final String key;

    DebugMessageCode(String key) {
        this.key = key;
    }

    /** @return the text in the locale, with the arguments filled in. */
    public String getMessage(Locale locale, Object... args) {
        // Arguments fill {0}, {1}, … of the bundle text in order, e.g. COPY_SUMMARY gets the table
        // as {0} and the nwId as {1}. A missing key throws MissingResourceException.
        return new MessageFormat(ResourceBundle.getBundle("NwMessages", locale).getString(key), locale).format(args);
    }
}
