/*
 * Wraps commons-codec to turn bytes into a Base64 string.
 */
package com.evdevel.util.seo;

import org.apache.commons.codec.binary.Base64;

class Base64Util {

	public static String encode(byte[] bytes) {
		return new String(Base64.encodeBase64(bytes));
	}
}
