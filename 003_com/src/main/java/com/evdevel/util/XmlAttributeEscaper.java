package com.evdevel.util;

/**
 * Provides a method to escape double and single quotes in XML attributes
 */

public class XmlAttributeEscaper {
	public static String escapeAttribute(String value) {
		if (value == null)
			return null;
		// Only quotes are escaped; '&' and '<' pass through unchanged.
		return value.replace("'", "&apos;").replace("\"", "&quot;");
	}
}
