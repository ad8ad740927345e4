/*
 * Stand-in for the zxing Android client's beep manager (com.google.zxing.client.android.BeepManager): the app never
 * creates one; only the member it calls exists. Not zxing's code.
 */
package com.google.zxing.client.android;

public final class BeepManager {

	public void updatePrefs() {
	}
}
