package com.evdevel.util;

/**
 * Parses textual IPv4 addresses.
 */
public class IpAddressParser
{
    private static final int IPV4_BYTES = 4;

    /**
     * Parses a dotted-decimal IPv4 address such as "192.168.0.1".
     *
     * @return the four address bytes, or <code>null</code> if the text is not an IPv4 address
     */
    public static byte[] parseIpAddress(String addrString)
    {
        if (addrString == null)
        {
            return null;
        }
        byte[] b = new byte[IPV4_BYTES];
        int pos = 0;
        int value = 0;
        int digits = 0;

        for (int i = 0; i < addrString.length(); i++)
        {
            char c = addrString.charAt(i);

            if (c >= '0' && c <= '9')
            {
                value = value * 10 + (c - '0');
                // Four digits reject forms such as "0001", and the value check rejects octets
                // above 255 before the byte cast wraps them.
                if (++digits > 3 || value > 255)
                {
                    return null;
                }
            }
            else if (c == '.')
            {
                // An empty octet (a leading or doubled dot) or a fourth dot fails the address.
                if (digits == 0 || pos == IPV4_BYTES - 1)
                {
                    return null;
                }
                b[pos++] = (byte) value;
                value = 0;
                digits = 0;
            }
            else
            {
                return null;
            }
        }
        // Exactly three dots and a digit after the last are needed, so "1.2.3" and "1.2.3." both
        // fail.
        if (digits == 0 || pos != IPV4_BYTES - 1)
        {
            return null;
        }
        b[pos] = (byte) value;
        return b;
    }
}
