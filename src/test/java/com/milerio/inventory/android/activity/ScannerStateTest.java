/*
 * Drives the item list activity under Robolectric to check how it shows the scanner's state: the
 * icon on the filter button, the error text under it, and which screen or action a tap on that
 * text starts. Each test stores a device configuration through DeviceStore and then starts the
 * activity. The activity's service binding resolves to the StdIOLocalService built in setUp. The
 * Bluetooth-off state comes from disabling the shadow adapter, and the no-connection state from
 * pointing a TCP device at a port with no listener; a listener is then opened on that port and the
 * text is tapped.
 */
package com.milerio.inventory.android.activity;

import static com.milerio.inventory.android.activity.UiTestSupport.app;
import static com.milerio.inventory.android.activity.UiTestSupport.launcher;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.milerio.inventory.R;
import com.milerio.inventory.android.ApplicationInventory;
import com.milerio.inventory.android.view.ToolboxButton;
import com.milerio.stdio.android.preference.DeviceStore;
import com.milerio.stdio.android.service.StdIOLocalService;
import com.milerio.stdio.connection.BluetoothSettings;
import com.milerio.stdio.connection.DataSourceType;
import com.milerio.stdio.connection.HostPortSettings;
import com.milerio.stdio.device.DeviceSettings;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The scanner device's state in the item list (BluetoothFragment): icon, error text, and what a tap on the text does. */
@RunWith(RobolectricTestRunner.class)
public class ScannerStateTest {

    /**
     * Created in setUp and destroyed in tearDown, so each test binds to its own service instance.
     */
    private StdIOLocalService service;

    @Before
    public void setUp() throws Exception {
        ApplicationInventory app = app();
        // commit() writes synchronously, so both values are stored before any activity of the test
        // is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("LAST_VERSION_CODE", app.getVersionCode())
                .putBoolean("BLUETOOTH_DEVICE_ENABLED", true).commit();
        Intent bind = new Intent(app, StdIOLocalService.class);
        service = Robolectric.buildService(StdIOLocalService.class, bind).create().get();
        // Registers the service's binder with the shadow application, so a bindService call for
        // StdIOLocalService from the activity connects to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StdIOLocalService.class), service.onBind(bind));
    }

    @After
    public void tearDown() throws Exception {
        service.onDestroy();
    }

    @Test
    public void errorsNameTheirCauseAndATapOpensTheMatchingSettings() {
        // The app's default scanner (no address yet) is not configured: the tap opens the app's settings.
        ItemsListActivity list = start();
        assertIcon(list, R.drawable.bluetooth_disconnected);
        // a long press on the icon shows its label
        button(list).performLongClick();
        assertEquals(list.getString(R.string.preferences_prompt_devicesettings_title), ShadowToast.getTextOfLatestToast());
        TextView message = message(list);
        assertTrue(message.getText().toString(), message.getText().toString().startsWith("The scanner is not configured"));
        message.performClick();
        // getNextStartedActivity returns the intent the click recorded; here its component class
        // is compared, not an action.
        assertEquals(PreferencesActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        // A configured Bluetooth scanner with Bluetooth switched off: the tap opens the Bluetooth settings.
        DeviceSettings bluetooth = new DeviceSettings(DataSourceType.BLUETOOTH_CLIENT);
        ((BluetoothSettings) bluetooth.getDataSource()).setAddress("00:11:22:33:44:55");
        new DeviceStore(app()).setSingleDevice(bluetooth);
        // With an address stored, disabling the shadow Bluetooth adapter is what turns the
        // not-configured text into the Bluetooth-off text.
        shadowOf(app().getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
        // Gives the shadow package manager an activity for the Bluetooth settings action, so that
        // intent has a target to resolve to in the test.
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "BluetoothSettings";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent("android.settings.BLUETOOTH_SETTINGS"), settings);
        list = start();
        assertTrue(message(list).getText().toString(), message(list).getText().toString().startsWith("Bluetooth is switched off"));
        message(list).performClick();
        assertEquals("android.settings.BLUETOOTH_SETTINGS", shadowOf(list).getNextStartedActivity().getAction());
    }

    /**
     * NATIVE graphics mode gives views real layout sizes, which the check of the message's bottom
     * against its parent's height needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTapOnANoConnectionErrorStartsTheDeviceAgain() throws Exception {
        int port;
        // Port 0 lets the system pick a free port; closing the probe leaves nothing listening
        // there, so the device's connection attempt fails.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        DeviceSettings tcp = new DeviceSettings(DataSourceType.TCP_CLIENT);
        ((HostPortSettings) tcp.getDataSource()).setHost("127.0.0.1");
        ((HostPortSettings) tcp.getDataSource()).setPort(port);
        // One attempt with a 1000 ms timeout makes the failure, and so the error text, appear well
        // inside await's limit of about five seconds.
        tcp.setConnectAttempts(1);
        tcp.setConnectTimeout(1000);
        new DeviceStore(app()).setSingleDevice(tcp);

        ItemsListActivity list = start();
        // The error comes from the connection attempt rather than from start(), so the test polls
        // until the message is visible.
        await(() -> message(list).getVisibility() == View.VISIBLE);
        assertIcon(list, R.drawable.bluetooth_disconnected);
        assertTrue(message(list).getText().toString(), message(list).getText().toString().startsWith("No connection to the scanner"));
        // all of its lines show in the status row
        assertTrue(message(list).getBottom() <= ((View) message(list).getParent()).getHeight());

        // A listener on the same port lets the next attempt succeed; the 5000 ms socket timeout
        // makes accept throw instead of blocking if the tap starts no new attempt.
        try (ServerSocket scanner = new ServerSocket(port)) {
            scanner.setSoTimeout(5000);
            message(list).performClick();
            try (Socket accepted = scanner.accept()) {
                // Once the connection is accepted, the test waits for the button to go, and the
                // message must then be gone as well.
                await(() -> button(list).getVisibility() == View.GONE);
                assertEquals(View.GONE, message(list).getVisibility());
            }
        }
    }

    /**
     * setup() takes the activity through create, start, resume and visible; idling the main looper
     * then runs the tasks posted during those steps.
     */
    private static ItemsListActivity start() {
        ItemsListActivity list = Robolectric.buildActivity(ItemsListActivity.class, launcher()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private static ToolboxButton button(ItemsListActivity list) {
        return list.findViewById(R.id.fragment_itemslist_filter_bluetooth);
    }

    private static TextView message(ItemsListActivity list) {
        return list.findViewById(R.id.fragment_itemslist_bluetooth_error);
    }

    private static void assertIcon(ItemsListActivity list, int drawable) {
        assertEquals(View.VISIBLE, button(list).getVisibility());
        // Index 1 of the compound drawables is the top drawable; the shadow reports the resource
        // id it was created from.
        assertEquals(drawable, shadowOf(button(list).getCompoundDrawables()[1]).getCreatedFromResId());
    }

    /**
     * Polls up to 500 times, each time running the main looper's pending tasks and sleeping 10 ms,
     * so about five seconds plus idle time; it passes at once if the condition already holds, and
     * the final check fails the test if it never does.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
