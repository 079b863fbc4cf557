package net.sysaza.authentication;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.emaildomainmanagement.MailHandler;
import net.sysaza.emaildomainmanagement.SmsGateway;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * User records (CLOUDAUTH table {@value #USERS_TABLE}, key field UserName), passwords (PBKDF2 hashes in
 * PasswordHash), log-in failures and lockout, and multi-factor set-up (a TOTP secret per user, RFC 6238).
 * <p>Properties: AuthAllowedFailures (failed log-ins before a lockout, default 5), AuthLockoutMinutes (default 15),
 * AuthAllowedPasswordResets (password resets without a log-in before the account is disabled, default 10),
 * AuthPasswordMinLength (default 8), MfaCodeWindowSteps (30-second steps a code sent by SMS or mail stays valid,
 * default 10; authenticator app codes: one step either side).
 */
public final class AuthenticationHandler
{
    /** Table of the user records. */
    public static final String USERS_TABLE = "Users";
    private static final Map.Entry<String, BdmType> USERS = Map.entry(USERS_TABLE, BdmType.CLOUDAUTH);
    private static final Map<String, NwDataFieldType> USER_TYPES = Map.of("UserName", NwDataFieldType.TEXT);
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String HASH_ALGORITHM = "PBKDF2WithHmacSHA256";
    /**
     * Each hash stores its own iteration count, so changing this affects only new hashes.
     */
    private static final int HASH_ITERATIONS = 120_000;
    /**
     * The letters I, O, l, o and the digits 0, 1 are left out: 56 characters.
     */
    private static final String PASSWORD_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
    private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    private static final long TOTP_STEP_MILLIS = 30_000L;

    private AuthenticationHandler() {
    }

    /**
     * @param userName the user name.
     * @return the record of the active user.
     * @throws NwSysAuthenticationException BadUserCredentials when there is no such active user.
     */
    public static Document getUserRecord(String userName) throws NwException {
        return getUserRecord(userName, null, true);
    }

    /**
     * @param userName the user name.
     * @param tenant the tenant, null for any.
     * @param checkActive true to refuse an inactive user.
     * @return the user's record.
     * @throws NwSysAuthenticationException BadUserCredentials when there is no such (active) user.
     */
    public static Document getUserRecord(String userName, String tenant, boolean checkActive) throws NwException {
        // The filter never holds null, and an empty name is not queried at all.
        Document filter = new Document("UserName", StringUtils.defaultString(userName));
        if (tenant != null) {
            filter.append("nwTenantStripe", tenant);
        }
        Document userDoc = StringUtils.isEmpty(userName) ? null : readUser(filter, null);
        // An inactive user gets the same error as an unknown one.
        if (userDoc == null || (checkActive && !userDoc.getBoolean("Active", true))) {
            throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.BAD_USER_CREDENTIALS);
        }
        return userDoc;
    }

    /**
     * @param nwId the nwId of the user record.
     * @return the user's record.
     * @throws NwSysAuthenticationException UserDocNull when there is none.
     */
    public static Document getUserRecordById(String nwId) throws NwException {
        Document userDoc = StringUtils.isEmpty(nwId) ? null : readUser(null, nwId);
        if (userDoc == null) {
            throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.USER_DOC_NULL);
        }
        return userDoc;
    }

    private static @Nullable Document readUser(@Nullable Document filter, @Nullable String nwId) throws NwException {
        try (NwContext ctx = NwSystemContext.getBootStrapCtx();
             NwDbConnection conn = NwDbConnection.getConnection(ctx, BdmType.CLOUDAUTH);
             NwDbQueryResultSet rs = new NwDbQueryStatementLowLevelBuilder(ctx, USERS)
                 .setFilterCriteria(filter)
                 .setNwIdFilterCriteria(nwId)
                 .setFieldTypeMap(USER_TYPES)
                 .setSkipTenancy(true)
                 .build()
                 .execute(conn)) {
            // Only the first match is used.
            return rs.hasNext() ? rs.next() : null;
        } catch (NwException ex) {
            throw new NwSysAuthenticationException(ex, true, NwSysAuthenticationErrorCode.ERROR_GETTING_USER_FROM_DB);
        }
    }

    /** Saves the fields into the user record (merged; a null value clears a field) and into {@code userDoc}. */
    public static void saveUserFields(Document userDoc, Document fields) throws NwException {
        try (NwContext ctx = NwSystemContext.getBootStrapCtx();
             NwDbConnection conn = NwDbConnection.getConnection(ctx, BdmType.CLOUDAUTH)) {
            new NwDbUpdateStatementLowLevelBuilder(ctx, USERS, fields)
                .setNwIdFilterCriteria(userDoc.getString("nwId"))
                .setPatchMode(true)
                .setSkipTenancy(true)
                .build()
                .execute(conn);
            conn.commit();
        } catch (NwException ex) {
            throw new NwSysAuthenticationException(ex, true, NwSysAuthenticationErrorCode.UPDATING_USER_RECORD_FAILED);
        }
        // The in-memory record is updated only after the commit succeeds.
        userDoc.putAll(fields);
    }

    /**
     * @param twoFactorSecret the stored secret of the user record.
     * @return the secret in the form an authenticator app is set up with (base32).
     * @throws NwSysAuthenticationException InvalidCodeRequestSecretEmpty when there is none.
     */
    public static String getMFASecretValue(Object twoFactorSecret) throws NwException {
        // A missing value, a value that is not text, or an empty value is refused.
        if (!(twoFactorSecret instanceof String) || ((String) twoFactorSecret).isEmpty()) {
            throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.INVALID_CODE_REQUEST_SECRET_EMPTY);
        }
        return (String) twoFactorSecret;
    }

    /**
     * Clears the user's multi-factor set-up: the secret, the mobile number and the confirmed devices. A new secret
     * is made at the next multi-factor log-in.
     *
     * @param userDoc the user record.
     * @param save true to save the record.
     */
    public static void resetMfaSecret(Document userDoc, boolean save) throws NwException {
        Document fields = new Document("TwoFactorSecret", null).append("Mobile", null).append("MfaPendingMobile", null)
            .append("MfaDevices", List.of());
        if (save) {
            saveUserFields(userDoc, fields);
        } else {
            userDoc.putAll(fields);
        }
    }

    /**
     * Counts a failed log-in or a password reset, or clears the counts after a log-in. The AuthAllowedFailures-th
     * failure in a row locks the user out for AuthLockoutMinutes (LockoutUntil); more than
     * AuthAllowedPasswordResets resets without a log-in in between disable the user (Active false).
     *
     * @param user the user name.
     * @param userDoc the user record.
     * @param reset true for a password reset, false for a failed log-in.
     * @param count true to count it.
     * @param clear true to clear the counts and the lockout.
     */
    public static void setFailures(String user, Document userDoc, boolean reset, boolean count, boolean clear)
        throws NwException {
        Document fields = new Document();
        if (clear) {
            // Nothing is written when there is nothing to clear, which spares a write on most
            // log-ins.
            if (intValue(userDoc, "PasswordFailures") != 0 || intValue(userDoc, "PasswordResets") != 0
                || userDoc.get("LockoutUntil") != null) {
                fields.append("PasswordFailures", 0).append("PasswordResets", 0).append("LockoutUntil", null);
            }
        } else if (count && reset) {
            // With the default of 10, the 11th reset without a log-in in between disables the
            // user.
            int resets = intValue(userDoc, "PasswordResets") + 1;
            fields.append("PasswordResets", resets);
            if (resets > ConfigProperties.getProperty(Integer.class, "AuthAllowedPasswordResets", 10)) {
                NwServerLogger.warning(() -> "User " + user + " disabled after " + resets + " password resets");
                fields.append("Active", false);
            }
        } else if (count) {
            int failures = intValue(userDoc, "PasswordFailures") + 1;
            // With the default of 5, the 5th failure in a row locks the user out. The count then
            // restarts at 0, so another 5 failures are needed for the next lockout.
            if (failures >= ConfigProperties.getProperty(Integer.class, "AuthAllowedFailures", 5)) {
                int minutes = ConfigProperties.getProperty(Integer.class, "AuthLockoutMinutes", 15);
                NwServerLogger.warning(() -> "User " + user + " locked out for " + minutes + " minutes");
                fields.append("PasswordFailures", 0)
                    .append("LockoutUntil", NwDateUtils.toISODateTime(System.currentTimeMillis() + minutes * 60_000L));
            } else {
                fields.append("PasswordFailures", failures);
            }
        }
        if (!fields.isEmpty()) {
            saveUserFields(userDoc, fields);
        }
    }

    /** @throws NwSysAuthenticationException LoginNotPermittedDuringLockout while the user is locked out. */
    static void checkLockout(Document userDoc) throws NwException {
        // A missing LockoutUntil means no lockout.
        String until = DataUtils.getDocString(userDoc, "LockoutUntil", "");
        try {
            if (!until.isEmpty() && Instant.parse(until).isAfter(Instant.now())) {
                throw new NwSysAuthenticationException(
                    NwSysAuthenticationErrorCode.LOGIN_NOT_PERMITTED_DURING_LOCKOUT, until);
            }
        } catch (DateTimeParseException ex) {
            // An unreadable value is logged and does not block the log-in.
            NwServerLogger.warning(() -> "Unreadable LockoutUntil of user " + userDoc.get("UserName") + ": " + until);
        }
    }

    private static int intValue(Document doc, String key) {
        Object value = doc.get(key);
        // A missing value, or one that is not a number, counts as 0.
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    /**
     * Sets a new password. A given one must have AuthPasswordMinLength characters and ends a forced password change;
     * without one a random password is made and kept pending (PendingPasswordHash): the old password stays valid
     * until the first log-in with the new one replaces it.
     *
     * @param user the user name.
     * @param newPassword the new password, null to generate one.
     * @return the new password.
     * @throws NwSysAuthenticationException InvalidPassword when the given password is too short.
     */
    public static String resetPassword(String user, String newPassword) throws NwException {
        // An inactive user can still get a new password.
        Document userDoc = getUserRecord(user, null, false);
        Document fields = new Document();
        String password = newPassword;
        if (password == null) {
            StringBuilder generated = new StringBuilder();
            // 16 characters from 56 give about 93 random bits.
            for (int i = 0; i < 16; i++) {
                generated.append(PASSWORD_CHARS.charAt(RANDOM.nextInt(PASSWORD_CHARS.length())));
            }
            password = generated.toString();
        } else {
            int minLength = ConfigProperties.getProperty(Integer.class, "AuthPasswordMinLength", 8);
            if (password.length() < minLength) {
                throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.INVALID_PASSWORD,
                    String.valueOf(minLength));
            }
            // A given password drops any pending generated one, so that one no longer logs in.
            fields.append("ForcePasswordChange", false).append("PendingPasswordHash", null);
        }
        // A generated password is only pending; PasswordHash keeps the old one.
        fields.append(newPassword == null ? "PendingPasswordHash" : "PasswordHash", hashPassword(password))
            .append("PasswordChangedDate", NwDateUtils.toISODateTimeNow());
        saveUserFields(userDoc, fields);
        return password;
    }

    /** @return "PBKDF2WithHmacSHA256:iterations:salt:hash" (salt and hash in base64) of the password. */
    static String hashPassword(String password) throws NwException {
        // A fresh 16-byte salt per hash makes equal passwords hash differently.
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        return HASH_ALGORITHM + ":" + HASH_ITERATIONS + ":" + Base64.getEncoder().encodeToString(salt) + ":"
            + Base64.getEncoder().encodeToString(pbkdf2(password, salt, HASH_ITERATIONS));
    }

    /** @return true when the password matches the stored hash (false when there is none). */
    static boolean checkPassword(String password, Object storedHash) throws NwException {
        // Base64 never contains ':', so a valid hash splits into exactly four parts.
        String[] parts = storedHash instanceof String ? ((String) storedHash).split(":") : new String[0];
        if (parts.length != 4 || !HASH_ALGORITHM.equals(parts[0])) {
            return false;
        }
        byte[] expected = Base64.getDecoder().decode(parts[3]);
        // The salt and iteration count come from the stored hash, not from the constants.
        byte[] actual = pbkdf2(password, Base64.getDecoder().decode(parts[2]), Integer.parseInt(parts[1]));
        // The comparison takes the same time whether or not the bytes match.
        return MessageDigest.isEqual(expected, actual);
    }

    private static byte[] pbkdf2(String password, byte[] salt, int iterations) throws NwException {
        try {
            return SecretKeyFactory.getInstance(HASH_ALGORITHM)
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, iterations, 256)).getEncoded();
        } catch (GeneralSecurityException ex) {
            throw new NwException("Password hashing failed: " + ex.getMessage(), ex);
        }
    }

    /**
     * Registers a phone for multi-factor codes, or confirms it with the received code. Without a code, a code is
     * sent to the mobile number (or by mail with forceEmail; nothing is sent for an app-only set-up). With a code,
     * the code is checked (BadMFACode), the mobile number and device are saved, and the token is issued anew: full,
     * unless a password change is still pending.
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
        Document userDoc = getUserRecord(jwt.getUser());
        // The secret is made and saved before any code is sent or checked.
        String secret = ensureMfaSecret(userDoc);
        if (StringUtils.isEmpty(code)) {
            if (!mfaAppOnly) {
                sendMfaCode(userDoc, secret, mobile, forceEmail);
            }
            // The pending mobile is saved even for an app-only set-up. Confirmation falls back to
            // it when no mobile is passed.
            saveUserFields(userDoc, new Document("MfaPendingMobile", mobile));
            return;
        }
        if (!verifyMfaCode(secret, code, mfaAppOnly)) {
            throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.BAD_MFA_CODE);
        }
        Document fields = new Document("MfaAppOnly", mfaAppOnly).append("MfaPendingMobile", null);
        if (!mfaAppOnly) {
            fields.append("Mobile", StringUtils.defaultIfEmpty(mobile, userDoc.getString("MfaPendingMobile")));
        }
        saveUserFields(userDoc, fields);
        trustDevice(userDoc, StringUtils.defaultIfEmpty(device, jwt.getDevice()));
        // The token stays limited only while a password change is pending.
        jwt.setType(jwt.getPwdChange());
        AccessHandler.instance.refreshTokenPassReset(jwt, null);
    }

    /** The user's TOTP secret (base32), made and saved when the user has none. */
    static String ensureMfaSecret(Document userDoc) throws NwException {
        String secret = userDoc.getString("TwoFactorSecret");
        if (StringUtils.isEmpty(secret)) {
            // 20 random bytes (160 bits) encode to exactly 32 base32 characters.
            byte[] key = new byte[20];
            RANDOM.nextBytes(key);
            secret = base32(key);
            saveUserFields(userDoc, new Document("TwoFactorSecret", secret));
        }
        return secret;
    }

    /** Adds the device to the user's confirmed devices (MfaDevices). */
    static void trustDevice(Document userDoc, @Nullable String device) throws NwException {
        List<String> devices = new ArrayList<>(userDoc.getList("MfaDevices", String.class, List.of()));
        if (StringUtils.isNotEmpty(device) && !devices.contains(device)) {
            devices.add(device);
            saveUserFields(userDoc, new Document("MfaDevices", devices));
        }
    }

    /**
     * Sends the current code of the secret by SMS to the mobile number, or by mail to the user's address.
     *
     * @throws NwSysAuthenticationException UnableToSendCode without a mobile number, FailedToSendSMS or
     *     CodeSendFailed when sending fails.
     */
    static void sendMfaCode(Document userDoc, String secret, @Nullable String mobile, boolean byEmail)
        throws NwException {
        // With the default window of 10, a sent code is accepted for 10 steps of 30 s, that is 300
        // s, either side of now.
        String text = "Your Acme verification code is " + totp(secret, System.currentTimeMillis() / TOTP_STEP_MILLIS);
        if (byEmail) {
            try {
                MailHandler.sendAuthEmail(DataUtils.getDocString(userDoc, "EmailAddress", ""),
                    "Acme Verification Code", text);
            } catch (NwException ex) {
                throw new NwSysAuthenticationException(ex, true, NwSysAuthenticationErrorCode.CODE_SEND_FAILED);
            }
        } else if (StringUtils.isBlank(mobile)) {
            throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.UNABLE_TO_SEND_CODE);
        } else {
            try {
                SmsGateway.send(mobile, text);
            } catch (NwException ex) {
                throw new NwSysAuthenticationException(ex, true, NwSysAuthenticationErrorCode.FAILED_TO_SEND_SMS);
            }
        }
    }

    /** Checks a code now: app codes one 30-second step either side, sent codes MfaCodeWindowSteps steps. */
    static boolean verifyMfaCode(String secret, String code, boolean appOnly) throws NwException {
        int window = appOnly ? 1 : ConfigProperties.getProperty(Integer.class, "MfaCodeWindowSteps", 10);
        return verifyTotp(secret, code, System.currentTimeMillis(), window);
    }

    /** @return true when the code is the TOTP of the secret at a step within {@code window} steps of the time. */
    static boolean verifyTotp(String secret, String code, long epochMillis, int window) throws NwException {
        long step = epochMillis / TOTP_STEP_MILLIS;
        // A window of w tries 2w+1 codes: 3 for app codes, 21 by default for sent codes.
        for (int i = -window; i <= window; i++) {
            // Spaces around the code are ignored. A null code becomes empty and never matches.
            if (totp(secret, step + i).equals(StringUtils.trimToEmpty(code))) {
                return true;
            }
        }
        return false;
    }

    /** The 6-digit TOTP (RFC 6238, HMAC-SHA1) of the base32 secret at the 30-second step. */
    static String totp(String secret, long step) throws NwException {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(unbase32(secret), "HmacSHA1"));
            // The step is the 8-byte big-endian counter that the HMAC is computed over.
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
            // The low 4 bits of the last byte pick an offset from 0 to 15. 15 + 4 fits within the
            // 20-byte SHA-1 hash.
            int offset = hash[hash.length - 1] & 0x0f;
            // The mask drops the sign bit, so the value is never negative.
            int binary = ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff;
            // Leading zeros are kept: 42 becomes "000042".
            return String.format("%06d", binary % 1_000_000);
        } catch (GeneralSecurityException ex) {
            throw new NwException("TOTP computation failed: " + ex.getMessage(), ex);
        }
    }

    private static String base32(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        int buffer = 0;
        int bits = 0;
        for (byte b : bytes) {
            // bits stays below 13 and only those low bits are read, so high bits shifted out of
            // the int do not matter.
            buffer = (buffer << 8) | (b & 0xff);
            bits += 8;
            while (bits >= 5) {
                out.append(BASE32.charAt((buffer >> (bits - 5)) & 31));
                bits -= 5;
            }
        }
        // Leftover bits are padded with zeros and no '=' is added. For 20 bytes, 160 bits leave no
        // leftover.
        if (bits > 0) {
            out.append(BASE32.charAt((buffer << (5 - bits)) & 31));
        }
        return out.toString();
    }

    private static byte[] unbase32(String text) {
        // The capacity is floor(length*5/8): 32 characters give 20 bytes.
        ByteBuffer out = ByteBuffer.allocate(text.length() * 5 / 8);
        int buffer = 0;
        int bits = 0;
        // Lowercase letters are accepted, and characters outside the alphabet, such as spaces or
        // '=', are skipped.
        for (char c : text.toUpperCase().toCharArray()) {
            int value = BASE32.indexOf(c);
            if (value < 0) {
                continue;
            }
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                out.put((byte) (buffer >> (bits - 8)));
                bits -= 8;
            }
        }
        // The result keeps only the bytes written. Trailing bits fewer than 8 are dropped.
        return Arrays.copyOf(out.array(), out.position());
    }
}
