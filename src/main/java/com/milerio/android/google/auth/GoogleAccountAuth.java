package com.milerio.android.google.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthUtil;

/**
 * Google account helpers.
 */
public class GoogleAccountAuth {

	/**
	 * @return the name of the device's first Google account, or null if it has none
	 */
	public static String findAccountEmail(Context context) {
		Account[] accounts = AccountManager.get(context).getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
		// With several Google accounts, the first one the AccountManager returns is used.
		return accounts.length > 0 ? accounts[0].name : null;
	}
}
