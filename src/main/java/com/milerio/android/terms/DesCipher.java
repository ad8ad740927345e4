package com.milerio.android.terms;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Wrapper which makes DES cryptography easier to use.
 */
public class DesCipher {

	/** Supported cryptographic methods. */
	public enum EncryptionMethod {
		EM_UNKNOWN,
		EM_DES
	}

	String				algorithm;
	EncryptionMethod	method;
	SecretKey			key;
	String				passPhrase;

	/**
	 * C'tor.
	 * 
	 * @param usedMethod
	 *           Cryptographic algorithm to derive key from pass phrase
	 * @param usedPassPhrase
	 *           Used pass phrase with which the key should be derived
	 */
	private DesCipher(EncryptionMethod usedMethod, String usedPassPhrase) {
		
		this.method = usedMethod;
		this.algorithm = algorithmName(usedMethod);
		this.passPhrase = usedPassPhrase;
		
		// The constructor is private, so instances come only from create(), which sets the key.
		this.key = null; // set later, see deriveKey(...)
	}

	// factory methods

	/**
	 * Factory method. Prepares the instance and sets the key derived from the pass phrase.
	 * 
	 * @param usedMethod
	 *           Cryptographic algorithm to derive key from pass phrase
	 * @param usedPassPhrase
	 *           Used pass phrase with which the key should be derived
	 * 
	 * @return instance of DesCipher
	 * 
	 * @throws GeneralSecurityException
	 *            An exception could happen during prepare phase. However, there should be no "usual" exception during normal use of a release
	 *            version.
	 * 
	 */
	public static DesCipher create(EncryptionMethod usedMethod, String usedPassPhrase) throws GeneralSecurityException {

		DesCipher result = new DesCipher(usedMethod, usedPassPhrase);

		result.setKey(result.deriveKey(usedMethod, usedPassPhrase));

		return result;
	}

	// some operation

	/**
	 * Decrypts text (Base64-encoded).
	 * 
	 * @param encrypted
	 *           Text encrypted with the chosen key
	 * 
	 * @return Decrypted content
	 * 
	 * @throws GeneralSecurityException
	 *            If an error occurred, but this should not happen under normal use of a released version!
	 */
	public String decrypt(String encrypted) throws GeneralSecurityException {

		try {
			// apply Base64 decoding
			byte[] bytes = Base64.decode(encrypted, Base64.DEFAULT);

			// Plain "DES" uses the provider's default mode and padding. The encrypting side must
			// use the same.
			Cipher cipher = Cipher.getInstance(this.algorithm);
			cipher.init(Cipher.DECRYPT_MODE, this.key);
			byte[] unscrambled = cipher.doFinal(bytes);

			// return decrypted content
			return new String(unscrambled, "UTF8");
		}
		catch (GeneralSecurityException ex) {
			// Rewraps with the same message and keeps the original as cause.
			throw new GeneralSecurityException(ex.getLocalizedMessage(), ex);
		}
		catch (UnsupportedEncodingException ex) {
			// this will never happen, since we use a pre-configured constant only
			throw new NullPointerException(String.format("Internal error: encoding '%s' not supported", "UTF8"));
		}
	}

	// inner methods

	/**
	 * Derive a key from the initial pass phrase for the chosen algorithm.
	 */
	private SecretKey deriveKey(EncryptionMethod method, String passPhrase) throws GeneralSecurityException {

		SecretKey result = null;

		try {
			byte[] passPhraseBytes = passPhrase.getBytes("UTF8");

			switch (method) {

				case EM_DES: {

					// DESKeySpec uses only the first 8 bytes of the UTF-8 pass phrase. Fewer than
					// 8 bytes throws InvalidKeyException, and bytes beyond 8 are ignored.
					DESKeySpec keySpec = new DESKeySpec(passPhraseBytes);
					SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithmName(method));
					result = keyFactory.generateSecret(keySpec);

					break;
				}

				default:

					// unknown method
					throw new InvalidParameterException(String.format("Internal error: encryption method '%s' not supported", method.toString()));
			}
		}
		catch (GeneralSecurityException ex) {
			throw new GeneralSecurityException(ex.getLocalizedMessage(), ex);
		}
		catch (UnsupportedEncodingException ex) {
			// this will never happen, since we use a pre-configured constant only
			throw new NullPointerException(String.format("Internal error: encoding '%s' not supported", "UTF8"));
		}

		return result;
	}

	private String algorithmName(EncryptionMethod method) {

		switch (method) {

			case EM_DES:
				// EM_UNKNOWN throws InvalidParameterException, already in the constructor and
				// before any key is derived.
				return "DES";

			default:

				// unknown method
				throw new InvalidParameterException(String.format("Internal error: encryption method '%s' not supported", method.toString()));
		}
	}

	// getter and setter

	protected void setKey(SecretKey key) {
		this.key = key;
	}
	
}
