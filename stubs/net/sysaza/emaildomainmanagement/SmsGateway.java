// Stand-in for the SMS gateway that sends multi-factor codes: the message is not delivered but written to the log
// and to the folder NW_MAIL_DIR (see StandInOutbox).
package net.sysaza.emaildomainmanagement;

import net.sysaza.utilities.exceptions.NwException;

/**
 * The SMS gateway (stand-in).
 */
public final class SmsGateway {

    private SmsGateway() {
    }

    /**
     * Sends one text message.
     *
     * @param mobile the phone number.
     * @param text the text.
     */
    public static void send(String mobile, String text) throws NwException {
        StandInOutbox.write("sms", "To: " + mobile + "\n\n" + text + "\n");
    }
}
