package com.evdevel.ui.util;

import com.evdevel.util.TextEscaper;

import gnu.inet.encoding.IDNA;
import gnu.inet.encoding.IDNAException;

/**
 * Utility for converting DNS domain names to Unicode.
 */
public final class IdnUtil
{

    /**
     * Converts the domain name of an URL into Unicode.
     * @param urlString  url to convert, non <code>null</code>
     * @return given string with the domain name converted to Unicode.
     *         Returns the original string, if it holds no "xn--" label.
     */
    public static String toUnicodeUrl( String urlString )
    {
        // Any "xn--" marks an ACE label, meaning the string contains a Punycode part.
        int uniPos1 = urlString.indexOf( "xn--" );
        if ( 0 > uniPos1 )
        {
            return urlString;
        }
        // The string starts with a label and has no protocol, so it is decoded as is.
        if ( 0 == uniPos1 )
        {
            return IDNA.toUnicode( urlString );
        }
        // The protocol is removed first because IDNA decoding expects host labels, not a scheme.
        String s = TextEscaper.stripProtocol(urlString);
        String protocol = TextEscaper.extractProtocol(urlString);
        // The protocol is put back with "://"; when none is found, only the decoded rest is
        // returned.
        return (protocol != null ? protocol + "://" : "") +
            IDNA.toUnicode(s);
    }

    /**
     * @param unicodeDomain
     * @return  The ASCII form of the domain, or the given string if it cannot be converted.
     */
    public static String toAsciiDomain( String unicodeDomain)
    {
        try
        {
            return IDNA.toASCII(unicodeDomain);
        }
        catch (IDNAException e)
        {
            // Falls back to the input so callers never see IDNAException.
            return unicodeDomain;
        }
    } // toAsciiDomain
}
