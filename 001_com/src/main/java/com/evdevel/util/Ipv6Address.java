package com.evdevel.util;

/**
 * An IPv6 address, based on a byte array.
 */
public final class Ipv6Address
{
	//-------------------------------------------------------------------
	// Types

	/** The number of bytes in a raw IPv6 address */
	static final int IPV6_BYTES = 16;

	//-------------------------------------------------------------------
	// Instance variables

	/** Byte representation of IP address */
	byte[] bytes;

	//-------------------------------------------------------------------
	// Class variables

	private final static int BYTES_PER_GROUP = 2;

	/** Return true if this is a IPv4-mapped address */
	static boolean isIpv4Mapped(byte[] b)
	{
		// Mapped form is ten zero bytes, then 0xff 0xff, then the four IPv4 bytes, as in
		// ::ffff:a.b.c.d.
		if (b.length < IPV6_BYTES)
		{
			return false;
		}

		if (b[0] == 0 && b[1] == 0 && b[2] == 0 && b[3] == 0 
				&& b[4] == 0 && b[5] == 0 && b[6] == 0 && b[7] == 0
				&& b[8] == 0 && b[9] == 0 && b[10] == (byte) 0xff
				&& b[11] == (byte) 0xff)
		{
			return true;
		}

		return false;
	}

	/** Extract the IPv4 address from an IPv4-mapped address */
	static byte[] extractIpv4(byte[] b)
	{
		if (isIpv4Mapped(b))
		{
			// Bytes 12 to 15 hold the embedded IPv4 address.
			byte[] ipv4 = new byte[4];
			System.arraycopy(b, 12, ipv4, 0, 4);
			return ipv4;
		}
		else
		{
			return null;
		}
	}

	//----------------------------------------------------------------------
	// Public API

	/** 
	  * Return true if the first twelve bytes of this address are zero. 
	  */
	public boolean isZero()
	{
		if (bytes[0] == 0 && bytes[1] == 0 && bytes[2] == 0 && bytes[3] == 0 
				&& bytes[4] == 0 && bytes[5] == 0 && bytes[6] == 0 
				&& bytes[7] == 0 && bytes[8] == 0 && bytes[9] == 0 
				&& bytes[10] == 0 && bytes[11] == 0)
		{
			return true;
		}

		return false;
	}

	/**
	 * Parse a string representation of an IP address and
	 * return a byte array specifying how the IP address would
	 * be stored in a network packet.
	 *
	 * @return A byte array representation of the address,
	 *         or null if <code>addrString</code> doesn't
	 *         specify a valid IP address.	  
	 */
	public static byte[] parse(String addrString)
	{
		// Checked first because the leading "::" test below reads ac[0].
		if (addrString.length() == 0)
		{
			return null;
		}

		char c;
		char[] ac = addrString.toCharArray();
		byte[] b = new byte[IPV6_BYTES];
		int i = -1;              // the byte index of "::" (not there = -1)
		int j = 0;               // the current index in the address
		int pos = 0;             // the current index in the byte array
		int k = 0;               // the start of the current group
		boolean seenDigit = false;  // we've seen a digit in current group
		int group = 0;           // the address group we're working on

		// Start by checking for leading "::" 
		if (ac[j] == ':')
		{
			// Only the first colon is consumed, so the loop sees the second one with no digit and
			// records the "::" position.
			j++;
			if (j >= ac.length || ac[j] != ':')
			{
				return null;
			}
		}

		k = j;

		while (j < ac.length)
		{
			c = ac[j++];
			int value = Character.digit(c, 16);
			if (value != -1)
			{
				// Each hex digit shifts the group left by 4 bits; a fifth digit or any value above
				// 0xffff rejects the address.
				group = (group << 4) | value;
				if (group > 0xffff)
				{
					return null;
				}
				seenDigit = true;
			}
			else if (c == ':')
			{
				k = j;
				if (seenDigit == false)
				{
					if (i != -1)
					{
						// already found double colon
						return null;
					}
					// i is the byte offset where the zero run of "::" will be inserted.
					i = pos;
				}
				else
				{
					// End of group. Check that we can add to IP address
					if (j == ac.length)
					{
						// Colon at end of string!
						return null;
					}
					if (pos + BYTES_PER_GROUP > IPV6_BYTES)
					{
						// too many groups
						return null;
					}
					b[pos++] = (byte) ((group >> 8) & 0xff);
					b[pos++] = (byte) (group & 0xff);
					group = 0;
					seenDigit = false;
				}
			}
			else if (c == '.' && pos + 4 <= IPV6_BYTES)
			{
				// possibly IPv4?
				byte[] ipv4 = IpAddressParser.parseIpAddress(addrString.substring(k));
				if (ipv4 == null)
				{
					// no, it's really not IPv4
					return null;
				}
				// Yup, tack it on the end
				for (int l = 0; l < 4; l++)
				{
					b[pos++] = ipv4[l];
				}
				seenDigit = false;
				break;
			}
			else              // illegal character
			{
				return null;
			}
		}

		if (seenDigit)
		{
			// Finish off the last group
			if (pos + BYTES_PER_GROUP > IPV6_BYTES)
			{
				// too many groups
				return null;
			}
			b[pos++] = (byte) ((group >> 8) & 0xff);
			b[pos++] = (byte) (group & 0xff);
		}

		// Check disposition of double colon
		if (i != -1)
		{
			// k2 is the number of bytes written after "::". For "1::2" with i = 2 and pos = 4,
			// bytes 2 and 3 move to 14 and 15 and bytes 2 to 13 become zero.
			int k2 = pos - i;
			if (pos == IPV6_BYTES)
			{
				// "::" expanded to nothing 
				return null;
			}
			// Open the gap for the "::", and 0-fill it
			for (int k1 = 1; k1 <= k2; k1++)
			{
				b[IPV6_BYTES - k1] = b[i + k2 - k1];
				b[i + k2 - k1] = 0;
			}
			pos = IPV6_BYTES;
		}

		// Check that we've accounted for exactly IPV6_BYTES bytes
		if (pos != IPV6_BYTES)
		{
			return null;
		}

		// Check for IPv4-mapped address
		byte[] ipv4 = extractIpv4(b);
		if (ipv4 != null)
		{
			return ipv4;
		}
		else
		{
			return b;
		}
	}
}
