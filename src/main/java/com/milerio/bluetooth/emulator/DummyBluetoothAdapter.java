/*
 * Emulated local adapter holding three fixed devices built at construction. Lookup and the secure
 * connect both return the device whose address matches exactly, or null. The server-socket connect
 * and getRemoteDevice throw, and the adapter always reports itself enabled.
 */
package com.milerio.bluetooth.emulator;

import com.milerio.bluetooth.BluetoothConnection;
import com.milerio.bluetooth.BluetoothException;
import com.milerio.bluetooth.BluetoothServerSocket;
import com.milerio.bluetooth.LocalBluetoothAdapter;

/**
 * Implements a dummy Bluetooth adapter.
 * <p>
 * It always has three Devices: <br>
 * [1] VoyagerBT 5605430688<br>
 * [2] 01:11:22:33:AA:BB<br>
 * [3] 02:11:22:33:AA:BB<br>
 */
public class DummyBluetoothAdapter implements LocalBluetoothAdapter {

    /** Pre-defined bar codes strings. */
    private static final String[] sampleCodes = {
            "S440010300010340",
            "PQ53278987",
            "53287986436436909786",
            "FNHGD678798532",
            "55748798",
            "FZUFDO888886353",
            "N808916"
    };

    private DummyBluetoothDevice[] devices;

    private boolean connected;

    public DummyBluetoothAdapter() {
        // Index 0 is a scanner-like device that replays the sample codes with a 1000 ms delay.
        // Indexes 1 and 2 get addresses built from the index prefix, "01:11:22:33:AA:BB" and
        // "02:11:22:33:AA:BB", and read from a BarcodeInputStream.
        devices = new DummyBluetoothDevice[3];
        for (int i = 0; i < devices.length; i++) {
            if (i == 0)
                devices[i] = new DummyBluetoothDevice(
                        "VoyagerBT 5605430688",
                        "00:0C:A7:01:CE:DE",
                        new ReplayInputStream(sampleCodes, 1000), null);
            else
                devices[i] = new DummyBluetoothDevice("0" + i
                        + ":11:22:33:AA:BB");
        }
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public BluetoothConnection findDevice(String address, boolean idle) {
        // Linear scan using equals, so an unknown or null address falls through to null; the idle
        // flag is not used.
        for (int i = 0; i < devices.length; i++)
            if (devices[i].getAddress().equals(address))
                return devices[i];
        return null;
    }

    @Override
    public BluetoothServerSocket connect(String address) throws BluetoothException {
        throw new BluetoothException("Not yet supported");
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public BluetoothConnection connect(String address, boolean secure) {
        return findDevice(address, false);
    }

    @Override
    public BluetoothServerSocket getRemoteDevice(String name) throws BluetoothException {
        // Delegates to connect(String), so it always throws BluetoothException.
        return connect(name);
    }
}
