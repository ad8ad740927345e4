/*
 * Exercises DeviceStore, which keeps scanner devices in the default shared preferences, and the
 * settings screens that edit the stored device. Each test starts from cleared preferences and
 * reads results through a new DeviceStore, so only what reached the preferences counts. The tests
 * cover a round trip of every data source type and the errors for a missing count and a corrupt
 * entry. They also cover picking a bonded Bluetooth device in a screen's dialog and the TCP
 * screen's port check, where a rejected value leaves the store unchanged and an accepted one is
 * written to it at once.
 */
package com.milerio.stdio.android.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.milerio.android.preference.DefaultedPreferences;
import com.milerio.stdio.PlatformCharacteristics;
import com.milerio.stdio.android.AndroidPlatform;
import com.milerio.stdio.android.preference.activity.BluetoothClientPreferences;
import com.milerio.stdio.android.preference.activity.TCPClientPreferences;
import com.milerio.stdio.connection.BluetoothSettings;
import com.milerio.stdio.connection.DataSourceType;
import com.milerio.stdio.connection.TcpClientSettings;
import com.milerio.stdio.device.DeviceSettings;
import com.milerio.stdio.exception.ProtocolException;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The stored scanner device (key STDIO.DEVICE0) and the settings screens that edit it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceSettingsStoreTest {

    private Application app;
    private DeviceStore store;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The platform is installed before any DeviceStore is built.
        PlatformCharacteristics.initialize(new AndroidPlatform(app));
        // Uses commit rather than apply, so the clearing is done before the store below is
        // created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        store = new DeviceStore(app);
    }

    @Test
    public void everyDeviceTypeSurvivesTheStore() throws Exception {
        for (DataSourceType type : DataSourceType.values()) {
            DeviceSettings settings = new DeviceSettings(type);
            settings.setName("Scanner " + type);
            // A non-default attempt count gives isSameAs a changed field to compare.
            settings.setConnectAttempts(7);
            store.setSingleDevice(settings);

            // A second store instance, so the values come from the preferences and not from the
            // instance that wrote them.
            DeviceSettings read = new DeviceStore(app).getFirstDevice();
            assertEquals(type, read.getDatasourceType());
            assertTrue(type.toString(), settings.isSameAs(read));
        }
    }

    @Test
    public void unreadableStoresAreRefused() throws Exception {
        try {
            // Cleared preferences hold no device count at all.
            store.getFirstDevice();
            fail("no device count stored");
        } catch (ProtocolException expected) {
            assertEquals(ProtocolException.ProtocolError.WRONG_OR_MISSING_DEVICE_COUNT.toString(), expected.getMessage());
        }
        DefaultedPreferences prefs = new DefaultedPreferences(app, true);
        // With a count of 1 present, reading moves on to entry 0, whose text cannot be parsed.
        DeviceStore.setDeviceCount(prefs, 1);
        prefs.setStringValue(StdIoPreferences.deviceKey(0), "[not json");
        try {
            store.getFirstDevice();
            fail("corrupt device accepted");
        } catch (ProtocolException expected) {
            assertEquals(ProtocolException.ProtocolError.INVALID_STRING_FORMAT.toString(), expected.getMessage());
        }
    }

    @Test
    public void bluetoothScreenStoresThePairedDevicePickedInItsDialog() throws Exception {
        // Robolectric's shadow application grants the permissions that the Bluetooth calls check.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice paired = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(paired).setName("Pocket scanner");
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(0x0540); // peripheral
        // Rewinds the parcel, so createFromParcel reads the int just written.
        parcel.setDataPosition(0);
        shadowOf(paired).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel));
        // The adapter reports this one device as bonded, which makes it the dialog's only entry.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(paired));
        DeviceSettings bluetooth = new DeviceSettings(DataSourceType.BLUETOOTH_CLIENT);
        store.setSingleDevice(bluetooth);
        // The device is also copied into the editor keys of the default preferences, which the
        // screen shows.
        StdIoPreferenceHelper.writeTo(PreferenceManager.getDefaultSharedPreferences(app), bluetooth);

        // The extra names the stored entry the screen edits: STDIO.DEVICE0 for index 0.
        Intent open = new Intent(app, BluetoothClientPreferences.class).putExtra("PARAM_DEVICE_KEY", StdIoPreferences.deviceKey(0));
        BluetoothClientPreferences screen = Robolectric.buildActivity(BluetoothClientPreferences.class, open).setup().get();
        @SuppressWarnings("deprecation")
        BluetoothDevicePreference picker = (BluetoothDevicePreference) screen.findPreference("STDIO.BLUETOOTH_DEVICE");
        // Bluetooth settings that have no device picked yet show this summary.
        assertEquals("Not configured", picker.getSummary().toString());
        // Opens the picker dialog directly, with no saved state.
        picker.showDialog(null);
        ListView devices = picker.getDialog().findViewById(com.milerio.android.res.R.id.bluetooth_devices_list);
        assertEquals(1, devices.getAdapter().getCount());
        // Clicking position 0 picks the bonded device.
        devices.performItemClick(null, 0, 0);
        // Runs the work the click posted to the main looper before the store is read.
        shadowOf(Looper.getMainLooper()).idle();

        BluetoothSettings stored = (BluetoothSettings) new DeviceStore(app).getFirstDevice().getDataSource();
        assertEquals("00:11:22:33:44:55", stored.getAddress());
        assertEquals("Pocket scanner", stored.getName());
        // The summary shows the name followed by the address in brackets.
        assertEquals("Pocket scanner (00:11:22:33:44:55)", picker.getSummary().toString());
    }

    @Test
    public void settingsScreenStoresAValidPortAndRejectsAnInvalidOne() throws Exception {
        DeviceSettings tcp = new DeviceSettings(DataSourceType.TCP_CLIENT);
        ((TcpClientSettings) tcp.getDataSource()).setHost("127.0.0.1");
        ((TcpClientSettings) tcp.getDataSource()).setPort(3000);
        store.setSingleDevice(tcp);

        // The settings entry copies the device into the editor keys and opens its type's screen.
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        // Built in code with the stored device's key, as the settings screen would hold it.
        DeviceConfigPreference entry = new DeviceConfigPreference(settings);
        entry.setKey(StdIoPreferences.deviceKey(0));
        entry.onClick();
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(TCPClientPreferences.class.getName(), started.getComponent().getClassName());
        assertEquals("STDIO.DEVICE0", started.getStringExtra("PARAM_DEVICE_KEY"));
        // The editor key holds the port as text.
        assertEquals("3000", PreferenceManager.getDefaultSharedPreferences(app).getString("STDIO.SERVER_PORT", null));

        TCPClientPreferences screen = Robolectric.buildActivity(TCPClientPreferences.class, started).setup().get();
        @SuppressWarnings("deprecation")
        Preference port = screen.findPreference("STDIO.SERVER_PORT");
        assertNotNull(port);

        // 70000 lies above 65535, the highest TCP port, so the listener vetoes the change and
        // shows a toast.
        assertFalse(port.getOnPreferenceChangeListener().onPreferenceChange(port, "70000"));
        assertEquals("Invalid value: 70000", ShadowToast.getTextOfLatestToast());
        // The vetoed value never reaches the device store.
        assertEquals(3000, ((TcpClientSettings) store.getFirstDevice().getDataSource()).getPort());

        // An accepted value goes straight into the stored device, and the host is left as it was.
        assertTrue(port.getOnPreferenceChangeListener().onPreferenceChange(port, "4000"));
        DeviceSettings stored = new DeviceStore(app).getFirstDevice();
        assertEquals(4000, ((TcpClientSettings) stored.getDataSource()).getPort());
        assertEquals("127.0.0.1", ((TcpClientSettings) stored.getDataSource()).getHost());
    }
}
