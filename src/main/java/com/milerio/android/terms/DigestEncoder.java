package com.milerio.android.terms;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Wrapper which encapsulates the digest of a string (with Base64 encoding).
 */
public class DigestEncoder {

	private final String algorithm;
	private final String charset;

	private DigestEncoder(String usedAlgorithm) {

		this.algorithm = usedAlgorithm;
		this.charset = "UTF8";
	}

	public static DigestEncoder create() {
		return new DigestEncoder("SHA-256");
	}

	/** Create digest of a string (Base64-encoded). */
	public String digest(String originText) throws NoSuchAlgorithmException {
		
		try {
			// apply UTF8 encoding
			byte[] fromBytes = originText.getBytes(this.charset);
			
			// internal work (if the algorithm is not supported, this is our fault!)
			MessageDigest digester = MessageDigest.getInstance(this.algorithm);
			byte[] digest = digester.digest(fromBytes);
			// DEFAULT appends a newline. A SHA-256 digest is 32 bytes, giving 44 Base64 characters
			// plus "\n".
			String digestText = Base64.encodeToString(digest, Base64.DEFAULT);
			
			// return digest
			return digestText;
		}
		catch (UnsupportedEncodingException ex) {
			// this will never happen, since we use a pre-configured constant only
			throw new NullPointerException(String.format("Internal error: encoding '%s' not supported", this.charset));
		}
	}

}
