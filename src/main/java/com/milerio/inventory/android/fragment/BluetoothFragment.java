package com.milerio.inventory.android.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.Fragment;

import com.milerio.android.TApplication;
import com.milerio.inventory.R;
import com.milerio.inventory.android.ApplicationInventory;
import com.milerio.inventory.android.activity.ItemsListActivity;
import com.milerio.inventory.android.activity.PreferencesActivity;
import com.milerio.inventory.android.activity.StdioBluetoothManager;
import com.milerio.inventory.android.view.ToolboxButton;
import com.milerio.stdio.android.ErrorParcel;
import com.milerio.stdio.device.DeviceState;

/**
 * Base class for fragments showing the state of the bluetooth device.
 */
public abstract class BluetoothFragment extends Fragment implements View.OnClickListener {

	public interface BluetoothInteraction {
		StdioBluetoothManager getDeviceManager();
	}

	private enum BluetoothAction {
		NONE, START_DEVICE, OPEN_APP_SETTINGS, OPEN_BT_SETTINGS
	}

	protected BluetoothInteraction host;

	// controls to display the bluetooth connection state
	private ToolboxButton stateButton;
	private TextView messageView;
	private Resources resources;

	private BluetoothAction action;

	protected void bindViews(ToolboxButton stateButton, TextView messageView) {
		resources = super.getResources();

		this.stateButton = stateButton;
		stateButton.setOnClickListener(this);
		// hide by default
		stateButton.setVisibility(View.GONE);

		this.messageView = messageView;
		messageView.setOnClickListener(this);
		// Until a state change replaces it, a tap on the message starts the device.
		action = BluetoothAction.START_DEVICE;
		// hide by default
		messageView.setVisibility(View.GONE);
	}

	public void onStateChanged(String deviceName, DeviceState state) {

		TApplication.logDebug("BluetoothFragment.onStateChanged " + state);
		switch (state) {
		case STARTING:
		case RECONNECTING:
			showStatus(deviceName, R.drawable.bluetooth_connecting, false);
			break;
		case STARTED:
			showStatus(deviceName, null, false);
			break;
		case STOPPED:
		case ERROR:
			showStatus(deviceName, R.drawable.bluetooth_disconnected, true);
			break;
		case UNKNOWN:
		case DISABLED:
			showStatus(deviceName, R.drawable.bluetooth_suspended, true);
			break;
		}
	}

	/**
	 * Shows the state of the device
	 *
	 * @param deviceName the name of the device to include in any error message
	 * @param iconRes icon to show in the stateView
	 * @param includeErrorMessage if {@code true}, the last error is also shown, as a code and corresponding localized
	 *            explanation; if {@code false}, only the icon is updated.
	 * @return always {@code true}
	 */
	private boolean showStatus(String deviceName, Integer iconRes, boolean includeErrorMessage) {

		// handle first when the Bluetooth device is disabled (suspended!)
		StdioBluetoothManager manager = host.getDeviceManager();
		// A disabled manager hides both the icon and the error, whatever state was reported.
		boolean isEnabled = manager.isEnabled();
		ErrorParcel messageParcel = null;
		if (!isEnabled)
			// when disabled, don't display any icon or error
			iconRes = null;
		else if (includeErrorMessage)
			messageParcel = manager.getLastError();

		// show the image depending on whether the manager is enabled and connected
		if (iconRes == null) {
			stateButton.setVisibility(View.GONE);
		} else {
			Drawable icon = resources.getDrawable(iconRes);
			icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
			stateButton.setImageDrawable(icon);
			stateButton.setVisibility(View.VISIBLE);
		}

		// show the error message, if any
		if (messageParcel == null) {
			messageView.setVisibility(View.GONE);
			action = BluetoothAction.NONE;
		} else {
			int messageId = R.string.bluetoothdevice_msg_generic_error;
			// Errors not matched below keep the generic message and make a tap on the message do
			// nothing.
			action = BluetoothAction.NONE;
			switch (messageParcel.getDomain()) {
			case API_ERROR:
				switch (messageParcel.getApiError()) {
				case DEVICE_NOT_CONFIGURED:
					messageId = R.string.bluetoothdevice_msg_not_configured;
					action = BluetoothAction.OPEN_APP_SETTINGS;
					break;
				default:
					break;
				}
				break;
			case ADAPTER_ERROR:
				switch (messageParcel.getAdapterError()) {
				case DISABLED:
					messageId = R.string.bluetoothdevice_msg_adapter_disabled;
					action = BluetoothAction.OPEN_BT_SETTINGS;
					break;
				case BT_DEVICE_NOT_PAIRED:
					messageId = R.string.bluetoothdevice_msg_device_unpaired;
					action = BluetoothAction.OPEN_BT_SETTINGS;
					break;
				case BT_DEVICE_NOT_FOUND:
					messageId = R.string.bluetoothdevice_msg_device_unaccessible;
					action = BluetoothAction.START_DEVICE;
					break;
				default:
					break;
				}
				break;
			case DATASOURCE_ERROR:
				switch (messageParcel.getDataSourceError()) {
				default:
					messageId = R.string.bluetoothdevice_msg_no_connection;
					action = BluetoothAction.START_DEVICE;
					break;
				}
				break;
			default:
				break;
			}
			// refresh the messageView
			String message = String.format(getString(messageId), messageParcel.getCode(), messageParcel.getMessage(), deviceName);
			messageView.setText(message);
			messageView.setVisibility(View.VISIBLE);
		}

		return true;
	}

	// //////////////////////////////////////////////////////////////////////
	// OnClickListener methods
	// //////////////////////////////////////////////////////////////////////

	@Override
	public void onClick(View view) {

		int viewId = view.getId();
		if (view == messageView) {
			switch (action) {
			case START_DEVICE:
				host.getDeviceManager().startDevice();
				break;
			case OPEN_APP_SETTINGS:
				// Request code 1 is matched in onActivityResult, which then starts a new item on
				// an ItemsListActivity.
				startActivityForResult(new Intent(getActivity(), PreferencesActivity.class), 1);
				break;
			case OPEN_BT_SETTINGS:
				super.startActivity(((ApplicationInventory) super.getActivity().getApplication()).getSettingsIntent("android.settings.BLUETOOTH_SETTINGS"));
				break;
			default:
				break;
			}

		} else if (viewId == R.id.fragment_itemslist_filter_bluetooth) {
			host.getDeviceManager().startDevice();
		}
	}

	// //////////////////////////////////////////////////////////////////////
	// event callback methods
	// //////////////////////////////////////////////////////////////////////

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		if (requestCode == 1) {
			FragmentActivity activity = getActivity();
			if (activity instanceof ItemsListActivity)
				((ItemsListActivity) activity).startNewItem();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The host is only set here, so state changes and taps arriving before this point hit a
		// null host.
		if (!(super.getActivity() instanceof BluetoothInteraction))
			throw new RuntimeException("Activity doesn't extend ActivityInteraction");
		host = (BluetoothInteraction) super.getActivity();
	}

}
