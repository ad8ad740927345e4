package com.milerio.license.codec;

import com.milerio.commons.datetime.Base64;
import com.milerio.commons.datetime.FormatException;

/**
 * Turns the text of a software key (base 64, blanks and dashes allowed between groups) into
 * its bytes.
 */
public class Decoder {

	public static byte[] decode(String key) throws DecodeException {
		try {
			// Only dashes are stripped here; blanks reach Base64.decode as they are. A null key
			// throws NullPointerException.
			return Base64.decode(key.replace("-", ""));
		} catch (FormatException e) {
			throw new DecodeException("Invalid key: " + e.getMessage());
		}
	}
}
