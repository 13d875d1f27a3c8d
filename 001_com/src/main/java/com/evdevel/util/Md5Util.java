/*
 * Computes the MD5 digest of a string's UTF-8 bytes and returns it as lowercase hex, two
 * characters per byte. Failures are logged and never thrown.
 */
package com.evdevel.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Md5Util
{

	public static String md5(String message)
	{
		String s = new String();
        StringBuffer sb = new StringBuffer();
        Logger logger = Logger.getLogger("com.evdevel.project.Project");

		try
		{
			MessageDigest digest = MessageDigest.getInstance("MD5");
            try
            {
                digest.update(message.getBytes("UTF-8"));
            }
            catch (UnsupportedEncodingException e)
            {
                logger.log(Level.SEVERE, "UnsupportedEncodingException", e);
            }

            byte[] m = digest.digest();

            for (int i = 0; i < m.length; i++)
			{
				// Masking with 0xff turns a negative byte into 0 to 255, and the leading zero
				// keeps every byte at two characters. For example, byte -1 gives "ff" and byte 10
				// gives "0a".
				String hex = Integer.toHexString(0xff & m[i]);
				if (hex.length() < 2)
				{
					hex = "0" + hex;
				}
                sb.append(hex);
			}

		}
		catch (NoSuchAlgorithmException ex)
		{
            logger.log(Level.SEVERE, "NoSuchAlgorithmException", ex);
		}

        return sb.toString();
        
	}
}
