/*
 * Stand-in for the zxing Android client's inactivity timer (com.google.zxing.client.android.InactivityTimer):
 * finishes the activity after five minutes without a result while it is resumed. Not zxing's code.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class InactivityTimer {

	private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable finisher;

	public InactivityTimer(final Activity activity) {
		finisher = new Runnable() {
			@Override
			public void run() {
				activity.finish();
			}
		};
	}

	/**
	 * Power state is ignored here. zxing's timer stops counting while the device charges.
	 */
	public void onActivity() {
		handler.removeCallbacks(finisher);
		handler.postDelayed(finisher, INACTIVITY_DELAY_MS);
	}

	public void onResume() {
		onActivity();
	}

	public void onPause() {
		handler.removeCallbacks(finisher);
	}

	public void shutdown() {
		handler.removeCallbacks(finisher);
	}
}
