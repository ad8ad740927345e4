/*
 * Implements the Bluetooth service on Android by wrapping a local adapter obtained from the
 * library's Android factory and reporting its state. Connect and remote-device calls go to that
 * adapter and yield null when it could not be obtained. The paired-device list is read from the
 * platform default adapter instead, so it does not depend on the wrapped one.
 */
package com.milerio.stdio.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.milerio.bluetooth.BluetoothAdapterFactory;
import com.milerio.bluetooth.BluetoothConnection;
import com.milerio.bluetooth.BluetoothException;
import com.milerio.bluetooth.BluetoothServerSocket;
import com.milerio.bluetooth.LocalBluetoothAdapter;
import com.milerio.bluetooth.android.AndroidBluetooth;
import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;
import com.milerio.stdio.adapter.AdapterState;
import com.milerio.stdio.adapter.BluetoothService;
import com.milerio.stdio.adapter.DeviceInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AndroidBluetoothService implements BluetoothService {

    private static final Logger2 logger = LoggerFactory.getLogger("StdIO");

    /**
     * Null when the factory failed in the constructor; getState, connect and getRemoteDevice check
     * for this before use.
     */
    private LocalBluetoothAdapter adapter;

    public AndroidBluetoothService(Context context) {
        BluetoothAdapterFactory btf = AndroidBluetooth.getFactory(context);

        try {
            adapter = btf.getAdapter();
        } catch (BluetoothException e) {
            // The failure is only logged, so construction still succeeds and getState then reports
            // NOT_AVAILABLE.
            logger.error("Error getting BT adapter", e.getMessage());
        }
    }

    @Override
    public AdapterState getState() {
        try {
            if (adapter == null)
                return AdapterState.NOT_AVAILABLE;
            else if (!adapter.isEnabled())
                return AdapterState.DISABLED;
            else
                return AdapterState.READY;
        } catch (RuntimeException e) {
            // Any runtime failure while querying the adapter is reported as UNKNOWN rather than
            // thrown to the caller.
            return AdapterState.UNKNOWN;
        }
    }

    @Override
    public List<DeviceInfo> getPairedDevices() {
        List<DeviceInfo> pairedDevices = new ArrayList<DeviceInfo>();

        // Without a platform default adapter the method returns an empty list.
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null) {
            try {
                // A SecurityException here or inside the loop ends the scan, and the devices
                // collected so far, possibly none, are returned.
                Set<BluetoothDevice> pairedDeviceSet = btAdapter.getBondedDevices();

                Iterator<BluetoothDevice> deviceIt = pairedDeviceSet.iterator();
                while (deviceIt.hasNext()) {
                    BluetoothDevice device = deviceIt.next();
                    pairedDevices.add(new DeviceInfo(device.getAddress(), device.getName(), device.getBluetoothClass().getDeviceClass()));
                }
            } catch (SecurityException se) {
                // nothing to do
            }
        }
        logger.error(" List<BluetoothDeviceInfo> pairedDevices size: " + pairedDevices.size());
        return pairedDevices;
    }

    @Override
    public BluetoothConnection connect(String address, boolean secure) throws BluetoothException {
        return (adapter != null) ? adapter.connect(address, secure) : null;
    }

    @Override
    public BluetoothServerSocket getRemoteDevice(String btAddress) throws BluetoothException {
        return (adapter != null) ? adapter.getRemoteDevice(btAddress) : null;
    }

}
