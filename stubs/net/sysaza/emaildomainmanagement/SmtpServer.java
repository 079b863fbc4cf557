// Stand-in for the SMTP mail server behind MailHandler: the mail is not delivered but written to the log and to the
// folder NW_MAIL_DIR (see StandInOutbox).
package net.sysaza.emaildomainmanagement;

import net.sysaza.utilities.exceptions.NwException;

/**
 * The SMTP server (stand-in).
 */
public final class SmtpServer {

    private SmtpServer() {
    }

    /**
     * Sends one plain-text mail.
     *
     * @param from the sender's address.
     * @param to the recipient's address.
     * @param subject the subject.
     * @param body the text.
     */
    public static void send(String from, String to, String subject, String body) throws NwException {
        StandInOutbox.write("mail", "From: " + from + "\nTo: " + to + "\nSubject: " + subject + "\n\n" + body + "\n");
    }
}
