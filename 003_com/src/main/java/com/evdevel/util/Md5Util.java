/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the digest as 32 lowercase hex digits.
 */
package com.evdevel.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

    public static String md5(String input)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        String result = "";
        StringBuffer sb = new StringBuffer();
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(input.getBytes("UTF-8"));
        byte[] digest = md.digest();
        for (int i = 0; i < digest.length; i++) {
            // Masking with 0xFF stops sign extension, so the byte -1 becomes "ff" rather than
            // "ffffffff". A single digit such as "a" is then padded to "0a".
            String tmp = Integer.toHexString(0xFF & digest[i]);
            if (tmp.length() < 2) {
                tmp = "0" + tmp;
            }
            sb.append(tmp);
        }
        result = sb.toString();
        return result;
    }
}
