package net.sysaza.authentication;

import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * User records, passwords, log-in failures and multi-factor set-up.
 */
public final class AuthenticationHandler
{
    private AuthenticationHandler() {
    }

    /**
     * @param userName the user name.
     * @return the user's record.
     */
    public static Document getUserRecord(String userName) throws NwException {
        throw new NwException("Not available before [AUTH]");
    }

    /**
     * @param userName the user name.
     * @param tenant the tenant, null for any.
     * @param checkActive true to refuse an inactive user.
     * @return the user's record.
     */
    public static Document getUserRecord(String userName, String tenant, boolean checkActive) throws NwException {
        throw new NwException("Not available before [AUTH]");
    }

    /**
     * @param nwId the nwId of the user record.
     * @return the user's record.
     */
    public static Document getUserRecordById(String nwId) throws NwException {
        throw new NwException("Not available before [AUTH]");
    }

    /**
     * @param twoFactorSecret the stored secret of the user record.
     * @return the secret in the form an authenticator app is set up with.
     */
    public static String getMFASecretValue(Object twoFactorSecret) throws NwException {
        throw new NwException("Not available before [AUTH]");
    }

    /**
     * @param userDoc the user record.
     * @param save true to save the record.
     */
    public static void resetMfaSecret(Document userDoc, boolean save) throws NwException {
        throw new NwException("Not available before [AUTH]");
    }

    /**
     * Counts a failure or a reset and disables the user past the limit.
     *
     * @param user the user name.
     * @param userDoc the user record.
     * @param reset true for a password reset.
     * @param count true to count it.
     * @param clear true to clear the count.
     */
    public static void setFailures(String user, Document userDoc, boolean reset, boolean count, boolean clear)
        throws NwException {
        throw new NwException("Not available before [AUTH]");
    }

    /**
     * @param user the user name.
     * @param newPassword the new password, null to generate one.
     * @return the new password.
     */
    public static String resetPassword(String user, String newPassword) throws NwException {
        throw new NwException("Not available before [AUTH]");
    }

    /**
     * Registers a phone for multi-factor codes, or confirms it with the received code.
     *
     * @param jwt the caller's token.
     * @param mobile the phone number.
     * @param code the received code.
     * @param device the device fingerprint.
     * @param mfaAppOnly true to use an authenticator app only.
     * @param forceEmail true to send the code by email.
     */
    public static void setupNewPhone(JwtTokenHandler jwt, String mobile, String code, String device,
        boolean mfaAppOnly, boolean forceEmail) throws NwException {
        throw new NwException("Not available before [AUTH]");
    }
}
