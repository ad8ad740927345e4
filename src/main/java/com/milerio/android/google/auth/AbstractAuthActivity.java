package com.milerio.android.google.auth;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthUtil;

/**
 * Activity that lets the user pick a Google account and gets an OAuth token for it. The subclass
 * holds the account name and the scope, and hears the outcome through onToken or onError.
 */
public abstract class AbstractAuthActivity extends Activity {

	/**
	 * onActivityResult passes every other request code to the superclass, so subclasses must use
	 * codes other than this one.
	 */
	protected static final int REQUEST_PICK_ACCOUNT = 1001;

	public abstract String getAccountName();

	public abstract void setAccountName(String accountName);

	public abstract String getScope();

	/**
	 * Opens the system account chooser for Google accounts; the choice arrives through
	 * setAccountName.
	 */
	protected void pickAccount() {
		Intent intent = AccountManager.newChooseAccountIntent(null, null,
				new String[] { GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE }, null, null, null, null);
		startActivityForResult(intent, REQUEST_PICK_ACCOUNT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_PICK_ACCOUNT) {
			// A cancelled chooser or a result without data leaves the account name as it was.
			if (resultCode == RESULT_OK && data != null) {
				setAccountName(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Gets the token for the current account on a background thread, then calls onToken or
	 * onError on the UI thread.
	 */
	protected void requestToken() {
		// Account and scope are read on the calling thread before the worker starts, so later
		// changes do not affect this request.
		final String account = getAccountName();
		final String scope = getScope();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final String token = GoogleAuthUtil.getToken(getApplicationContext(), account, scope);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onToken(token);
						}
					});
				} catch (final Exception e) {
					// Any exception ends here, not only authentication errors, and onError gets
					// just its message, which may be null.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onError(e.getMessage());
						}
					});
				}
			}
		}, "Token request").start();
	}

	/**
	 * These callbacks do nothing by default; subclasses override the ones they need.
	 */
	public void onToken(String token) {
	}

	public void onError(String message) {
	}
}
