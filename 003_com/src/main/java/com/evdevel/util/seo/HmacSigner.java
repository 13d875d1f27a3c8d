package com.evdevel.util.seo;

import java.security.SignatureException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stateless helper that returns a Base64 HMAC-SHA1 of a message.
 */
class HmacSigner
{
	private static final String ALGORITHM = "HmacSHA1";

	/**
	 * Sign a message with SHA digest using the provided key.
	 * <p>
	 * Takes a message string, uses the given key to compute its HMAC-SHA1
	 * message digest, and encodes the digest 
	 * @param msg - The message to be signed/hashed
	 * @param key - A key to use to sign the message digest
	 * @return - Returns the message digest encoded as Base64 String
	 * @throws SignatureException - An exception is thrown if message digest fails.
	 */
	public static String sign(String msg, String key)
		throws SignatureException
	{
		try
		{
			// getBytes() uses the platform default charset. Non-ASCII keys or messages can
			// therefore give different signatures on different platforms.
			SecretKeySpec sks = new SecretKeySpec(key.getBytes(), ALGORITHM);
			Mac mac = Mac.getInstance(ALGORITHM);
			mac.init(sks);
			byte[]  digest = mac.doFinal(msg.getBytes());
		
			return Base64Util.encode(digest);
		}
		catch (Exception e)
		{
			// Every failure becomes a SignatureException that carries only the message text,
			// without the original cause.
			throw new SignatureException("Failed to generate HMAC : " + e.getMessage());
		}
	}
}
