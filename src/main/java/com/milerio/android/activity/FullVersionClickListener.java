package com.milerio.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.milerio.android.TApplication;
import com.milerio.android.res.AppResources.StringIds;
import com.milerio.android.vending.billing.activity.IabListActivity;

/**
 * Intent builder for an external or in-app activities.
 */
public class FullVersionClickListener implements DialogInterface.OnClickListener {
	
	/** The parent activity. */
	private Activity activity;

	/**
	 * Creates a new listener.
	 * @param activity The parent activity.
	 */
	public FullVersionClickListener(Activity activity) {
		this.activity = activity;
	}
	
	/**
	 * Defines the button's action.
	 * 
	 * @param dialog The parent dialog.
	 * @param which  The button index.
	 */
	@Override
	public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int which) {
		// With billing enabled this opens the in-app purchase list; otherwise it opens the market
		// URI in the string resource.
		Intent intent = createFullVersionIntent(this.activity, StringIds.commons_full_version_market);
		this.activity.startActivity(intent);
	}

	/**
	 * Creates a new market intent.
	 * 
	 * @param activity
	 * @param stringId
	 *            The string-Id of the market URI for the full-version.
	 * @return The intent.
	 */
    private static Intent createFullVersionIntent(Activity activity, int stringId) {
        // Assumes the activity's Application is a TApplication; any other type throws
        // ClassCastException.
        return createIntent(activity, stringId, ((TApplication) activity.getApplication()).hasBilling());
    }

	/**
	 * Creates an intent to buy the full-version.
	 * 
	 * @param context
	 * @param stringId
	 *            The string-Id of the market URI for the full-version.
	 * @param billingEnabled
	 *            The billing-enabled flag.
	 */
	private static Intent createIntent(Context context, int stringId, boolean billingEnabled) {
		Intent intent;

		// Market intent...
		if (billingEnabled) {
			intent = new Intent(context, IabListActivity.class);

		} else {
			// The string resource must hold a URI that an installed app can open, because
			// startActivity gets no resolve check here.
			Uri uri = Uri.parse(context.getString(stringId));
			intent = new Intent(Intent.ACTION_VIEW, uri);
		}

		return intent;
	}
}
