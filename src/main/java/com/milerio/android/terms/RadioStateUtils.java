/*
 * Checks Bluetooth and GPS state and sends the user to turn them on, through the system Bluetooth
 * request or the location settings screen, optionally after a confirmation dialog.
 */
package com.milerio.android.terms;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.Toast;

import com.milerio.android.res.AppResources;

/**
 * Collection of radio state manipulations.
 */
public class RadioStateUtils {

	public static boolean isBluetoothEnabled() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// A device without an adapter reports false.
		return adapter != null && adapter.isEnabled();
	}

	/**
	 * Requests enabling bluetooth if it is turned off. Returns false if the device has no bluetooth adapter.
	 */
	public static boolean enableBluetooth(Activity activity, int requestCode) {

		// Check if bluetooth can be used
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null) {
			return false;
		}

		// Enable bluetooth
		if (!bluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			activity.startActivityForResult(enableBtIntent, requestCode);
		}

		// True means only that Bluetooth was already on or that a request was started; the user's
		// answer reaches the activity's onActivityResult with requestCode.
		return true;
	}

	public static boolean isGpsEnabled(Context activity) {
		LocationManager mgr = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		return mgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}


	public static AlertDialog showGpsDialog(Context context, boolean confirmFirst, String confirmationMsg, boolean exitActivity, String msgForClosing) {

		// When GPS is already on, nothing is shown and null is returned.
		boolean isGpsEnabled = isGpsEnabled(context);

		if (!isGpsEnabled) {

			if (confirmFirst) {

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				// A null confirmationMsg falls back to the default string resource.
				builder
					.setMessage(confirmationMsg == null ? context.getString(AppResources.StringIds.commons_message_device_util_confirm_enable_gps) : confirmationMsg)
					.setPositiveButton(android.R.string.ok, (dialog, id) -> openLocationSettings(context, dialog, id))
					.setNegativeButton(android.R.string.cancel, (dialog, id) -> exitOrCancel(exitActivity, context, msgForClosing, dialog, id));

				AlertDialog dialog = builder.create();

				dialog.show();

				// Only this path returns a dialog; opening settings directly returns null.
				return dialog;

			}
			else {
				context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		}

		return null;

	}

	/**
	 * dialog and id are unused but match the button listener signature.
	 */
	@SuppressWarnings("unused")
	private static void openLocationSettings(Context context, DialogInterface dialog, int id) {
		context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}


	@SuppressWarnings("unused")
	private static void exitOrCancel(boolean exitActivity, Context context, String closingMsg, DialogInterface dialog, int id) {
		if (exitActivity) {
			Toast.makeText(context, closingMsg, Toast.LENGTH_LONG).show();
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			// Starting the home screen puts the app in the background; the current activity is not
			// finished here.
			startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(startMain);
		}
		else {
			// Without exit, the dialog is only cancelled and GPS stays off.
			dialog.cancel();
		}
	}

}
