/*
 * A dialog preference for choosing a paired Bluetooth device and keeping the choice as one encoded
 * string. Opening the dialog builds a list from DeviceListAdapter, which is filled from
 * PairedDevices. Tapping a row records its index and confirms the dialog. onDialogClosed then
 * encodes the device's address, name and class, lets the change listener accept or reject the
 * value, and calls setAddress. setAddress is the single point that stores the value, rewrites the
 * summary and persists it. The neutral button opens the system Bluetooth settings, and
 * AddressSavedState carries the value across instance-state saves when the preference is not
 * persistent.
 */
package com.milerio.stdio.android.preference;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.milerio.android.res.R;
import com.milerio.stdio.adapter.DeviceInfo;
import com.milerio.stdio.adapter.PairedDevices;
import com.milerio.stdio.connection.BluetoothSettings;
import com.milerio.stdio.util.StringUtil;

import java.util.HashMap;
import java.util.List;

/**
 * Implements a custom preference to select Bluetooth device for connections.
 */
public class BluetoothDevicePreference extends DialogPreference {

    /**
     * Holds the whole encoded string given to setAddress, not only the device address;
     * BluetoothSettings.decode splits it again when needed.
     */
    private String address; // the selected bluetooth device address

    /**
     * Index of the row tapped in the current dialog; -1 means no row was tapped, and
     * onDialogClosed then stores nothing.
     */
    private int selectedIndex;

    /**
     * Rebuilt every time the dialog is prepared; onDialogClosed reads the tapped device from this
     * instance.
     */
    private DeviceListAdapter adapter;

    public BluetoothDevicePreference(final Context context) {
        super(context);
    }

    public BluetoothDevicePreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public BluetoothDevicePreference(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public BluetoothDevicePreference(final Context context, final AttributeSet attrs, final int defStyleAttr,
            final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The dependency state is sampled before and after the change, so dependents are notified only
     * when the state actually flips.
     */
    public void setAddress(final String address) {
        final boolean wasBlocking = shouldDisableDependents();

        this.address = address;

        //
        // Edit the summary if we can and update the preference
        //

        final String[] values = BluetoothSettings.decode(address);

        final String deviceAddr = values[0];
        final Context context = getContext();
        // When the decoded address is the all-zero address, the unconfigured summary is shown
        // instead of address and name.
        if (StringUtil.equalsNullSafe(deviceAddr, "00:00:00:00:00:00")) {
            setSummary(context.getString(R.string.stdio_preferences_bluetooth_client_summary_unconfigured));

        } else {
            final String summaryFormat = context.getString(R.string.stdio_preferences_bluetooth_device_summary);
            setSummary(String.format(summaryFormat, deviceAddr, values[1]));
        }

        // DialogPreference writes this only when the preference is persistent; otherwise the value
        // lives only in the field.
        persistString(address);

        final boolean isBlocking = shouldDisableDependents();
        if (isBlocking != wasBlocking) {
            notifyDependencyChange(isBlocking);
        }
    }

    public String getAddress() {
        return this.address;
    }

    @Override
    protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
        final Context context = getContext();
        final LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        // Converts 24 density-independent pixels to pixels; for example, a density of 2.0 gives 48
        // px of padding on each side.
        final int pad = (int) (24 * context.getResources().getDisplayMetrics().density);
        ll.setPadding(pad, pad, pad, pad);

        // The adapter loads paired devices in its constructor, so its emptiness is already known
        // when visibility is chosen below.
        this.adapter = new DeviceListAdapter(getContext());

        final ListView lv = new ListView(context);
        lv.setId(R.id.bluetooth_devices_list);
        lv.setAdapter(this.adapter);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Reset for every new dialog so that a row tapped in an earlier dialog cannot be stored
        // again.
        this.selectedIndex = -1;

        // A tap both selects and confirms. Calling onClick with BUTTON_POSITIVE makes
        // DialogPreference treat the close as positive, and dismiss then leads to
        // onDialogClosed(true).
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> adapter, final View view, final int which, final long rowId) {
                BluetoothDevicePreference.this.selectedIndex = which;

                final AlertDialog dialog = (AlertDialog) BluetoothDevicePreference.this.getDialog();
                BluetoothDevicePreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                dialog.dismiss();
            }
        });

        ll.addView(lv);

        final TextView text = new TextView(context);
        text.setId(R.id.bluetooth_devices_text);
        // Distinguishes a missing BLUETOOTH permission from simply having no devices to list.
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            text.setText("Missing android.permission.BLUETOOTH");
        } else {
            text.setText(R.string.stdio_preferences_bluetooth_device_dialog_unavail_msg);
        }
        ll.addView(text, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Exactly one of the list and the message is visible, depending on whether any device was
        // loaded.
        lv.setVisibility(this.adapter.isEmpty() ? View.GONE : View.VISIBLE);
        text.setVisibility(this.adapter.isEmpty() ? View.VISIBLE : View.GONE);

        builder.setView(ll);

        // No standard OK button
        builder.setPositiveButton(null, null);
        // The listener is left null here and installed in showDialog, because the button exists
        // only once the dialog is shown.
        builder.setNeutralButton(R.string.stdio_preferences_bluetooth_device_dialog_settings_button, null);
    }

    @Override
    protected void showDialog(final Bundle state) {
        // getButton returns null until super.showDialog has created and shown the dialog, so this
        // call must come first.
        super.showDialog(state);

        final AlertDialog dialog = (AlertDialog) getDialog();

        final Button settingsButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        // Replacing the button's own click listener means tapping it opens settings without
        // dismissing the dialog.
        settingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // getDefaultAdapter returns null on hardware without Bluetooth; in that case a
                // toast replaces the settings screen.
                final BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
                if (bta != null) {
                    final Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                    getContext().startActivity(intent);

                } else {
                    final String noAdapterMsg = BluetoothDevicePreference.super.getContext().getString(
                            R.string.stdio_preferences_bluetooth_no_adapter);
                    Toast.makeText(BluetoothDevicePreference.super.getContext(), noAdapterMsg, Toast.LENGTH_SHORT)
                    .show();
                }
            }
        });
    }

    /**
     * Reloads the list of an open dialog in place and does nothing when no dialog is showing.
     */
    public void refreshDevices() {
        final AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            final ListView lv = (ListView) dialog.findViewById(R.id.bluetooth_devices_list);
            final TextView text = (TextView) dialog.findViewById(R.id.bluetooth_devices_text);
            final DeviceListAdapter adapter = (DeviceListAdapter) lv.getAdapter();
            // Clearing first empties the address map as well, so loadDevices can add every device
            // again instead of skipping them as duplicates.
            adapter.clear();
            adapter.loadDevices();

            lv.setVisibility(this.adapter.isEmpty() ? View.GONE : View.VISIBLE);
            text.setVisibility(this.adapter.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onDialogClosed(final boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // Only a positive close after a row was tapped stores a value; cancelling or pressing back
        // leaves the current value untouched.
        if (positiveResult && (this.selectedIndex >= 0)) {
            if (this.adapter != null) {
                final DeviceInfo device = this.adapter.getItem(this.selectedIndex);
                if (device != null) {
                    String btAddress;
                    // The address, name and class are packed into one string, which setAddress
                    // later decodes to build the summary.
                    btAddress = BluetoothSettings.encode(device.getAddress(), device.getName(), device.getDeviceClass());

                    // The registered change listener can veto the new value; the value is stored
                    // only if it returns true.
                    if (callChangeListener(btAddress)) {
                        setAddress(btAddress);
                    }
                }
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(final TypedArray array, final int index) {
        // The XML default is read as a plain string, in the same encoded form that setAddress
        // expects.
        return array.getString(index);
    }

    @Override
    protected void onSetInitialValue(final boolean restorePersistedValue, final Object defaultValue) {
        // When restoring, the current field is the fallback if nothing was persisted. setAddress
        // runs in both cases, so the summary is always rebuilt.
        setAddress(restorePersistedValue ? getPersistedString(this.address) : (String) defaultValue);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // A persistent preference is restored from storage, so no extra state is needed.
        if (isPersistent()) {
            return superState;
        }

        final AddressSavedState state = new AddressSavedState(superState);
        state.address = getAddress();
        return state;
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        // The exact class check makes sure the cast below only applies to state written by
        // onSaveInstanceState.
        if ((state != null) && state.getClass().equals(AddressSavedState.class)) {
            final AddressSavedState myState = (AddressSavedState) state;
            super.onRestoreInstanceState(myState.getSuperState());
            setAddress(myState.address);

        } else {
            super.onRestoreInstanceState(state);
        }
    }

    /**
     * An ArrayAdapter that keeps at most one row per device address, using a map alongside its
     * list.
     */
    private class DeviceListAdapter extends ArrayAdapter<DeviceInfo> {

        /**
         * Mirrors the adapter rows, keyed by device address, so duplicates can be found without
         * scanning the list.
         */
        private HashMap<String, DeviceInfo> devicesByAddress = new HashMap<String, DeviceInfo>();

        public DeviceListAdapter(final Context context) {
            super(context, R.layout.bluetooth_devices_list_item);
            loadDevices();
        }

        private void loadDevices() {
            final List<DeviceInfo> devices = PairedDevices.getPairedDevices();
            if (devices.size() > 0) {
                for (final DeviceInfo device : devices) {
                    addDevice(device);
                }
            }
        }

        public void addDevice(final DeviceInfo device) {
            final String key = device.getAddress();
            // The first device seen with a given address wins; later entries with the same address
            // are dropped.
            if (this.devicesByAddress.get(key) == null) {
                this.devicesByAddress.put(key, device);
                super.add(device);
            }
        }

        @Override
        public void clear() {
            // The map and the list must be cleared together, or a reload would treat every device
            // as already present.
            this.devicesByAddress.clear();
            super.clear();
        }

        // **************************************************************************************************************
        // Methods from ArrayAdapter<DeviceInfo>
        // **************************************************************************************************************

        @Override
        public void add(final DeviceInfo object) {
            // Routes ArrayAdapter.add through the duplicate check.
            addDevice(object);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final DeviceInfo device = getItem(position);
            // The fallback name is written into the DeviceInfo object itself, so later reads of
            // the name, such as the encode in onDialogClosed, see "Unknown".
            if (StringUtil.isEmpty(device.getName())) {
                device.setName("Unknown");
            }

            View view;
            // A recycled row view is reused; a new one is inflated only when none is supplied.
            if (convertView == null) {
                final Activity activity = (Activity) getContext();
                final LayoutInflater inflater = activity.getLayoutInflater();
                view = inflater.inflate(R.layout.bluetooth_devices_list_item, parent, false);

            } else {
                view = convertView;
            }

            ((TextView) view.findViewById(R.id.bluetooth_devices_list_item_name)).setText(device.getName());
            ((TextView) view.findViewById(R.id.bluetooth_devices_list_item_address)).setText(device.getAddress());
            ((TextView) view.findViewById(R.id.bluetooth_devices_list_item_class)).setText(SummaryFormatter
                    .getBluetoothClassSummary(getContext(), device.getDeviceClass()));

            return view;
        }
    }

    /**
     * Parcel wrapper that adds the encoded address to the base preference state.
     */
    private static class AddressSavedState extends Preference.BaseSavedState {

        // hides the CREATOR of the base class
        @SuppressWarnings("hiding")
        public static final Parcelable.Creator<AddressSavedState> CREATOR = new Parcelable.Creator<AddressSavedState>() {

            @Override
            public AddressSavedState createFromParcel(final Parcel in) {
                return new AddressSavedState(in);
            }

            @Override
            public AddressSavedState[] newArray(final int size) {
                return new AddressSavedState[size];
            }
        };

        /**
         * Encoded address string, written after the base state.
         */
        String address;

        public AddressSavedState(final Parcel source) {
            super(source);
            // Must read in the same order writeToParcel writes: the base state first, then the
            // address.
            this.address = source.readString();
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(this.address);
        }

        /**
         * Used when saving, wrapping the state returned by the superclass.
         */
        public AddressSavedState(final Parcelable parcelable) {
            super(parcelable);
        }
    }
}
