package com.evdevel.util;

/**
 * Provides a method to escape ampersands, less-than signs and double and single quotes in XML attributes
 */

public class XmlAttributeEscaper {
	public static String escapeAttribute(String value) {
		if (value == null)
			return null;
		// Ampersands, less-than signs and quotes are escaped, as are the other markup characters.
		return TextEscaper.escapeXml(value);
	}
}
