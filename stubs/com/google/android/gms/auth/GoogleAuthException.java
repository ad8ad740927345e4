/*
 * Stand-in for Google Play services' sign-in failure (com.google.android.gms.auth.GoogleAuthException),
 * thrown by the GoogleAuthUtil stand-in. Not Google's code.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

	public GoogleAuthException(String message) {
		super(message);
	}
}
