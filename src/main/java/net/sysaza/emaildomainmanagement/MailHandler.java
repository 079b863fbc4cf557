package net.sysaza.emaildomainmanagement;

import net.sysaza.utilities.exceptions.NwException;

/**
 * Sends the mails of the log-in flows (password reset, account disabled, password changed).
 */
public final class MailHandler
{
    private MailHandler() {
    }

    /**
     * @param to the recipient's address.
     * @param subject the subject.
     * @param body the text.
     */
    public static void sendAuthEmail(String to, String subject, String body) throws NwException {
        throw new NwException("Not available before [AUTH]");
    }
}
