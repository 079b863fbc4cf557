package net.sysaza.emaildomainmanagement;

import net.sysaza.authentication.NwSysAuthenticationErrorCode;
import net.sysaza.authentication.NwSysAuthenticationException;
import net.sysaza.server.endpoints.NwEndpointException;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;

/**
 * Sends the mails of the log-in flows (password reset, account disabled, password changed, verification codes)
 * through the SMTP server, from the address of property AuthMailFrom (default noreply@localhost).
 */
public final class MailHandler
{
    private MailHandler() {
    }

    /**
     * @param to the recipient's address.
     * @param subject the subject.
     * @param body the text.
     * @throws NwEndpointException EmailAddressMissing when there is no recipient.
     * @throws NwSysAuthenticationException NoMailServerForZone when the mail server refuses the mail.
     */
    public static void sendAuthEmail(String to, String subject, String body) throws NwException {
        // Null, empty and whitespace-only addresses fail here, before any mail is sent.
        if (StringUtils.isBlank(to)) {
            throw new NwEndpointException(NwEndpointException.ErrorCode.EMAIL_ADDRESS_MISSING);
        }
        try {
            // The sender is noreply@localhost when AuthMailFrom is not set.
            SmtpServer.send(ConfigProperties.getProperty(String.class, "AuthMailFrom", "noreply@localhost"), to,
                subject, body);
        } catch (NwException ex) {
            NwServerLogger.error("Sending mail '" + subject + "' failed: " + ex.getMessage(), ex);
            // Every send failure surfaces as NO_MAIL_SERVER_FOR_ZONE, with the original exception
            // as cause.
            throw new NwSysAuthenticationException(ex, true, NwSysAuthenticationErrorCode.NO_MAIL_SERVER_FOR_ZONE);
        }
        // Logged only after a successful send. The body, which can hold a verification code, is
        // not logged.
        NwServerLogger.info(() -> "Mail '" + subject + "' sent to " + to);
    }
}
