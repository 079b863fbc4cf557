package net.sysaza.utilities;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Encryption of values with AES/GCM under a key derived from a passphrase (PBKDF2).
 */
public final class EncryptData
{
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int SALT_LEN = 16;
    private static final int IV_LEN = 12;

    private EncryptData() { }

    /**
     * Encrypts a value.
     *
     * @param value the plain text.
     * @param passphrase the passphrase the key is derived from.
     * @return Base64 of salt, IV and cipher text.
     * @throws NwException when the JDK's crypto policy does not allow AES-256/GCM.
     */
    public static @NonNull String genEncryptedValue(final @NonNull String value, final @NonNull String passphrase)
        throws NwException {
        try {
            final byte[] salt = new byte[SALT_LEN];
            final byte[] iv = new byte[IV_LEN];
            RANDOM.nextBytes(salt);
            RANDOM.nextBytes(iv);
            final byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(passphrase.toCharArray(), salt, 10000, 256)).getEncoded();
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            final byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(
                ByteBuffer.allocate(SALT_LEN + IV_LEN + encrypted.length).put(salt).put(iv).put(encrypted).array());
        } catch (GeneralSecurityException ex) {
            throw new NwException("Encryption failed: " + ex.getMessage(), ex);
        }
    }
}
