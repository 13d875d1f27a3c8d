/*
 * Checks DesCipher: encrypt gives text that differs from its input and that decrypt turns back
 * into the input, for a value with a space, a path with a non-ASCII letter and a single character,
 * while decrypt refuses the plain values tried here with IllegalBlockSizeException.
 */
package com.evdevel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.crypto.IllegalBlockSizeException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class DesCipherTest
{
	@Test
	void storedSecretsRoundTrip() throws Exception
	{
		String[] secrets = { "s3cret pass", "/public_html/reports/ü", "x" };
		for (int i = 0; i < secrets.length; i++)
		{
			String stored = DesCipher.encrypt(secrets[i]);
			assertNotEquals(secrets[i], stored);
			assertEquals(secrets[i], DesCipher.decrypt(stored));
		}
		// An empty stored value decrypts to an empty string rather than failing.
		assertEquals("", DesCipher.decrypt(""));
	}

	@Test
	void textThatIsNotAStoredValueIsRefusedAsABadBlock()
	{
		// ProxySettings and FtpSettings keep such values as clear text on this exception
		String[] clearTexts = { "password", "0123456789ABCDEZ" };
		// Each value must fail on decrypt, the short word as well as the sixteen-character one.
		for (int i = 0; i < clearTexts.length; i++)
		{
			final String clearText = clearTexts[i];
			assertThrows(IllegalBlockSizeException.class, new Executable()
			{
				public void execute() throws Throwable
				{
					DesCipher.decrypt(clearText);
				}
			});
		}
	}
}
