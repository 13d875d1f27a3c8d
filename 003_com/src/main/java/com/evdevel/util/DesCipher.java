package com.evdevel.util;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Encrypts the secrets the program keeps in its settings (passwords, FTP paths and keys) with DES
 * and writes them as hexadecimal text, so they can be stored wherever plain strings go.
 * Decrypting text that is not such a value throws IllegalBlockSizeException, which callers take
 * as "stored in clear".
 */
public class DesCipher {

    private static final String ALGORITHM = "DES";

    private static final String TRANSFORMATION = "DES/ECB/PKCS5Padding";

    private static final String CHARSET = "UTF-8";

    private static final byte[] KEY = { 0x22, 0x08, 0x62, 0x36, 0x1A, 0x55, 0x50, 0x21 };

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private static SecretKey key;

    /**
     * Synchronized so the key is built once even with several threads; later calls reuse it.
     */
    private static synchronized SecretKey getKey() throws Exception {
        if (key == null) {
            key = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(new DESKeySpec(KEY));
        }
        return key;
    }

    /**
     * @return the encrypted text as upper-case hexadecimal digits
     */
    public static String encrypt(String plain) throws Exception {
        if (plain == null) {
            return null;
        }
        // A new Cipher on each call, since Cipher instances are not thread-safe.
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, getKey());
        // UTF-8 both ways, so non-ASCII text comes back unchanged.
        byte[] bytes = cipher.doFinal(plain.getBytes(CHARSET));
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Two hex digits per byte, high nibble first; the & 0x0f undoes sign extension, so
            // byte -1 gives "FF".
            out[2 * i] = HEX[(bytes[i] >> 4) & 0x0f];
            out[2 * i + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(out);
    }

    /**
     * @param encrypted text written by encrypt
     * @return the plain text; an empty text stays empty
     * @throws IllegalBlockSizeException when the text is not hexadecimal of whole DES blocks
     */
    public static String decrypt(String encrypted) throws Exception {
        if (encrypted == null) {
            return null;
        }
        // Whitespace around a stored value is ignored.
        encrypted = encrypted.trim();
        // Encrypting "" gives 16 digits (one padding block), so an empty value is always clear
        // text.
        if (encrypted.length() == 0) {
            return encrypted;
        }
        // PKCS5 padding makes every result whole 8-byte blocks, 16 hex digits each, e.g. 5 bytes
        // of text give 16 digits; other lengths cannot come from encrypt.
        if (encrypted.length() % 16 != 0) {
            throw new IllegalBlockSizeException("not an encrypted value");
        }
        byte[] bytes = new byte[encrypted.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(encrypted.charAt(2 * i), 16);
            int low = Character.digit(encrypted.charAt(2 * i + 1), 16);
            // Character.digit gives -1 for a non-hex character, reported with the same exception
            // so callers treat the value as clear text.
            if (high < 0 || low < 0) {
                throw new IllegalBlockSizeException("not an encrypted value");
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, getKey());
        return new String(cipher.doFinal(bytes), CHARSET);
    }
}
