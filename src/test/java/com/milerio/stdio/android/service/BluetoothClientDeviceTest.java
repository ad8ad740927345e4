/*
 * Drives one Bluetooth scanner end to end. setUp registers the service's binder with Robolectric,
 * so the client's bind reaches this service instance. The test adds a Bluetooth device by address
 * and starts it, then feeds a line of scanner bytes into the Robolectric socket and reads the data
 * back through the client. Listener callbacks are recorded as short strings, and waitFor idles the
 * main looper between polls so that posted callbacks run. The barcode's line end is not part of
 * the data read back.
 */
package com.milerio.stdio.android.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.os.Looper;

import com.milerio.bluetooth.android.AndroidBluetooth;
import com.milerio.stdio.android.ErrorParcel;
import com.milerio.stdio.PlatformCharacteristics;
import com.milerio.stdio.android.AndroidPlatform;
import com.milerio.stdio.connection.BluetoothSettings;
import com.milerio.stdio.connection.DataSourceType;
import com.milerio.stdio.device.DeviceSettings;
import com.milerio.stdio.device.DeviceState;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A Bluetooth client device in the StdIO service, reached as the app reaches it (StdIOClient bound
 * to StdIOLocalService), reading a scanner through AndroidBluetooth whose socket is Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BluetoothClientDeviceTest {

    /**
     * The same address is looked up on the adapter and put into the device settings, which ties
     * the device to the shadowed scanner.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    /**
     * A concurrent list, so the test thread can scan it while callbacks add to it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private StdIOLocalService service;
    private StdIOClient client;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The platform is set before the service is created.
        PlatformCharacteristics.initialize(new AndroidPlatform(app));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        service = Robolectric.buildService(StdIOLocalService.class).create().get();
        // Maps the service's component to the binder it returns, so bindService from StdIOClient
        // is answered by this service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StdIOLocalService.class),
                service.onBind(null));
        client = new StdIOClient(app);
    }

    @After
    public void tearDown() throws Exception {
        // Unbinds the client before the service is destroyed.
        client.unbind();
        service.onDestroy();
    }

    @Test
    public void readsBarcodesFromThePairedScanner() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // The adapter is switched on and the scanner marked bonded before anything connects.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice scanner = adapter.getRemoteDevice(ADDRESS);
        shadowOf(scanner).setBondState(BluetoothDevice.BOND_BONDED);
        BluetoothSocket socket = scanner.createRfcommSocketToServiceRecord(AndroidBluetooth.SERIAL_PORT_UUID);
        // Bytes written here are what the device reads from the socket's input.
        OutputStream scannerOutput = shadowOf(socket).getInputStreamFeeder();

        // bind must return true; the connection callback comes later and is awaited separately.
        assertTrue(client.bind(new Recorder()));
        waitFor("connected");

        DeviceSettings settings = new DeviceSettings(DataSourceType.BLUETOOTH_CLIENT);
        ((BluetoothSettings) settings.getDataSource()).setAddress(ADDRESS);
        // The handle returned by addDevice identifies this device in start, readData and stop.
        int handle = client.addDevice(settings);
        client.start(handle);
        waitFor("device connected");

        // The barcode followed by a line end.
        scannerOutput.write("4006381333931\n".getBytes(StandardCharsets.US_ASCII));
        scannerOutput.flush();
        waitFor("data");

        // readData returns the barcode bytes without the trailing line end.
        assertArrayEquals("4006381333931".getBytes(StandardCharsets.US_ASCII), client.readData(handle));
        client.stop(handle);
    }

    private void waitFor(String event) throws InterruptedException {
        // Polls at most 500 times with a 10 ms sleep, about 5 s in all. Matching is by prefix, so
        // "data" also matches "data" followed by the length.
        for (int i = 0; i < 500 && events.stream().noneMatch(e -> e.startsWith(event)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // On failure the message lists every recorded event, which shows what arrived instead.
        assertTrue(event + " not in " + events, events.stream().anyMatch(e -> e.startsWith(event)));
    }

    /**
     * Turns each callback into a string; the callbacks for network clients and for sent data are
     * not recorded.
     */
    private class Recorder implements StdIOClientApi.Listener {
        public void onServiceConnected() { events.add("connected"); }
        public void onServiceDisconnected() { events.add("disconnected"); }
        public void onError(int handle, ErrorParcel error) { events.add("error " + error.getMessage()); }
        public void onStateChanged(int handle, DeviceState state) { events.add("state " + state); }
        public void onConnecting(int handle, int retry) { events.add("connecting"); }
        public void onConnected(int handle) { events.add("device connected"); }
        public void onConnectionFailed(int handle, ErrorParcel error) { events.add("failed " + error.getMessage()); }
        public void onConnectionLost(int handle, ErrorParcel error) { events.add("lost"); }
        public void onClientConnected(int handle, String name) { }
        public void onClientDisconnected(int handle, String name) { }
        public void onDataReceived(int handle, int length) { events.add("data " + length); }
        public void onDataSent(int handle, int length, int remaining) { }
    }
}
