/*
 * Stand-in for Google Play services' sign-in (com.google.android.gms.auth.GoogleAuthUtil), which
 * can't be had here. It hands out an OAuth access token only for a "com.google" account that the
 * device's AccountManager holds: the token is the one AccountManager keeps for that account and
 * scope, or a new random one that is then stored there. clearToken invalidates it in
 * AccountManager, so the next getToken yields a new one. Not Google's code.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public final class GoogleAuthUtil {

	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	private GoogleAuthUtil() {
	}

	public static String getToken(Context context, String accountName, String scope)
			throws IOException, GoogleAuthException {
		return getToken(context, new Account(accountName, GOOGLE_ACCOUNT_TYPE), scope);
	}

	public static String getToken(Context context, Account account, String scope)
			throws IOException, GoogleAuthException {
		AccountManager manager = AccountManager.get(context);
		boolean known = false;
		for (Account a : manager.getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
			known |= a.name.equals(account.name);
		}
		if (!known) {
			throw new GoogleAuthException("Unknown account " + account.name);
		}
		Account held = new Account(account.name, GOOGLE_ACCOUNT_TYPE);
		String token = manager.peekAuthToken(held, scope);
		if (token == null) {
			token = UUID.randomUUID().toString();
			manager.setAuthToken(held, scope, token);
		}
		return token;
	}

	public static void clearToken(Context context, String token) throws IOException, GoogleAuthException {
		AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
	}
}
