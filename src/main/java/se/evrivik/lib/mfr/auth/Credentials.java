/*
 * Holds a login and password and packs them into one Base64 string: the login, a colon, then the
 * password, which is either plain or AES-encrypted. decode reverses that packing. Encryption uses
 * AES/CBC/PKCS5Padding, with the key and the IV both built from the same token. The login is the
 * salt and is put in front of the password before encryption, so the same login is needed to
 * decrypt. Any encryption or decryption failure is logged and leaves the password text as it was.
 */
package se.evrivik.lib.mfr.auth;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import se.evrivik.lib.common.log.Logger;

public class Credentials implements Formatter {

    public String login;

    public String password;

    public Credentials() {}

    /**
     * Builds a fresh cipher on each call, in encrypt or decrypt mode. A round trip only works
     * because both modes derive the same key and IV.
     */
    private Cipher buildCipher(final boolean encrypt)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
                   NoSuchPaddingException {
        final SecretKeySpec key = makeKey("android_id");
        final IvParameterSpec iv = makeIv("android_id");
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key, iv);
        return cipher;
    }

    /**
     * Returns null when the login is null or empty or the password is null; an empty password is
     * still accepted. Example with isMfr false: login "ann" and password "pw" give "ann:pw", whose
     * UTF-8 bytes encode to "YW5uOnB3".
     */
    @Override
    public String format(final boolean isMfr) {
        if (login == null || login.length() == 0 || password == null) {
            return null;
        }
        final String self = login + separator() +
                transform(password, login, isMfr);
        byte[] bytes;
        try {
            bytes = self.getBytes("UTF-8");
        } catch (final UnsupportedEncodingException e) {
            Logger.error("UTF-8 not available?!", e);
            bytes = self.getBytes();
        }
        // NO_WRAP keeps the encoded result on a single line.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    protected String scramble(String password, final String salt) {
        // Encrypts salt + password with AES; the original password is returned on failure.
        try {
            byte[] input;
            try {
                // The salt goes first, so unscramble can strip it by length alone.
                input = (salt + password).getBytes("UTF-8");
            } catch (final UnsupportedEncodingException e) {
                Logger.error("UTF-8 not available?!", e);
                input = (salt + password).getBytes();
            }
            final Cipher cipher = buildCipher(true);
            final byte[] output = cipher.doFinal(input);
            // The ciphertext is stored as Base64, which has no colon, so it cannot clash with the
            // separator that decode searches for.
            password = Base64.encodeToString(output, Base64.NO_WRAP);
        } catch (final Exception e) {
            Logger.error("Error scrambling password", e);
        }
        return password;
    }

    /**
     * Splits at the last colon, so a login may itself contain colons. With no colon, lastIndexOf
     * gives -1 and substring throws; the warning is logged and login and password stay as they
     * were. The password always goes through unscramble, whatever mode produced the string.
     */
    @Override
    public void decode(final String authData) {
        if (authData == null) {
            return;
        }
        try {
            final String combined;
            // Flag 0 is Base64.DEFAULT, which also reads the NO_WRAP output of format.
            combined = new String(Base64.decode(authData, 0), "UTF-8");
            final int index = combined.lastIndexOf(separator());
            // The login is set before unscramble runs, so it can serve as the salt.
            login = combined.substring(0, index);
            password = unscramble(combined.substring(index + 1), login);
        } catch (final Exception e) {
            Logger.warn("Error decoding credentials", e);
        }
    }

    public Credentials(final String login, final String password) {
        this.login = login;
        this.password = password;
    }

    /**
     * Only isMfr decides whether the password is scrambled; the login is passed in as the salt.
     */
    private String transform(final String input, final String salt, final boolean isMfr) {
        shouldScramble(isMfr);
        return isMfr ? scramble(input, salt) : input;
    }

    protected String separator() {
        return ":";
    }

    /**
     * Example: with salt "ann" and decrypted text "annpw", dropping three characters leaves "pw".
     */
    protected String unscramble(String password, final String salt) {
        // Decrypts the AES data and strips the salt; the input is returned on failure.
        try {
            final byte[] output = Base64.decode(password, 0);
            final Cipher cipher = buildCipher(false);
            final byte[] input = cipher.doFinal(output);
            String plain;
            try {
                plain = new String(input, "UTF-8");
            } catch (final UnsupportedEncodingException e) {
                Logger.error("UTF-8 not available?!", e);
                plain = new String(input);
            }
            // Drops as many leading characters as the salt has, without comparing them to the
            // salt.
            password = plain.substring(salt.length());
        } catch (final Exception e) {
            Logger.error("Error descrambling password", e);
        }
        return password;
    }

    protected boolean shouldScramble(final boolean isMrf) {
        return isMrf;
    }

    private SecretKeySpec makeKey(final String token) {
        final String key = padTo(token, 16);
        return new SecretKeySpec(key.getBytes(), "AES");
    }

    private IvParameterSpec makeIv(final String token) {
        final String iv = padTo(token, 16);
        return new IvParameterSpec(iv.getBytes());
    }

    /**
     * Repeats the token until it is at least len characters long, then cuts it to exactly len. A
     * 10-character token becomes 20 characters and is cut to 16, which is the size of an AES-128
     * key and of a CBC IV.
     */
    private String padTo(String token, final int len) {
        String padded = token;
        while (padded.length() < len) {
            padded += token;
        }
        return padded.substring(0, len);
    }

}
