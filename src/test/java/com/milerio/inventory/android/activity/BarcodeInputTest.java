/*
 * Feeds barcodes into the item list's search by two routes and checks the settings that drive
 * them. setUp marks the current version as already seen, creates the stdio service and registers
 * its binder with the shadow application so that binding reaches this instance; tearDown clears
 * the camera image property and destroys the service. The scanner test points a TCP-server device
 * at a free port and writes a line to it. The camera test sets the image property to a generated
 * barcode PNG and runs the capture activity. The batch tests return a scan result by hand and
 * advance the main looper's clock to see when the next scan starts.
 */
package com.milerio.inventory.android.activity;

import static com.milerio.inventory.android.activity.UiTestSupport.app;
import static com.milerio.inventory.android.activity.UiTestSupport.launcher;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.BitMatrix;
import com.milerio.inventory.R;
import com.milerio.inventory.android.ApplicationInventory;
import com.milerio.inventory.android.fragment.ItemsListFragment;
import com.milerio.stdio.android.preference.DeviceStore;
import com.milerio.stdio.android.service.StdIOLocalService;
import com.milerio.stdio.connection.DataSourceType;
import com.milerio.stdio.connection.TcpServerSettings;
import com.milerio.stdio.device.DeviceSettings;
import com.milerio.zxing.client.android.BarcodeScanner;
import com.milerio.zxing.client.android.activity.CameraScannerInternalExtendedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/** A barcode reaches the item list's search: from a scanner device through the stdio service, and from the camera. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeInputTest {

    /**
     * Created in setUp, bound through the shadow application, and destroyed in tearDown.
     */
    private StdIOLocalService service;
    /**
     * Set by start(); the batch tests pause, resume, recreate or destroy the list through it.
     */
    private ActivityController<ItemsListActivity> controller;

    @Before
    public void setUp() throws Exception {
        ApplicationInventory app = app();
        // Recording the current version code as the last one makes each start here a later start
        // rather than a first one.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("LAST_VERSION_CODE", app.getVersionCode()).commit();
        Intent bind = new Intent(app, StdIOLocalService.class);
        service = Robolectric.buildService(StdIOLocalService.class, bind).create().get();
        // Without this mapping, a bindService call on the app would not reach the service built
        // above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StdIOLocalService.class), service.onBind(bind));
    }

    @After
    public void tearDown() throws Exception {
        // Cleared so that a later test does not pick up the image file set by the camera test.
        System.clearProperty(CameraManager.IMAGE_PROPERTY);
        service.onDestroy();
    }

    @Test
    public void scannerDeviceCodeBecomesTheSearch() throws Exception {
        ApplicationInventory app = app();
        int port;
        // Binding port 0 and closing the socket at once yields a port that is free for the
        // device's TCP server.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        DeviceSettings tcp = new DeviceSettings(DataSourceType.TCP_SERVER);
        ((TcpServerSettings) tcp.getDataSource()).setPort(port);
        new DeviceStore(app).setSingleDevice(tcp);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("BLUETOOTH_DEVICE_ENABLED", true).commit();

        ItemsListActivity list = start();
        // connect() keeps retrying while the server is not yet listening.
        try (Socket scanner = connect(port)) {
            OutputStream out = scanner.getOutputStream();
            // The trailing newline ends the line and is not part of the expected search text.
            out.write("4006381333931\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            // Polls up to 500 times with 10 ms sleeps (about 5 s), running the main looper's
            // queued work each round so the search can be updated from the socket input.
            for (int i = 0; i < 500 && !"4006381333931".equals(query(list)); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        }
        assertEquals("4006381333931", query(list));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cameraScanBecomesTheSearch() throws Exception {
        // The capture activity is given the generated Code 128 image through this system property.
        System.setProperty(CameraManager.IMAGE_PROPERTY, writeBarcode("ABC-123").getPath());
        ItemsListActivity list = start();

        list.findViewById(R.id.fragment_itemslist_scan).performClick();
        // The scan button starts an activity for result with the SCAN action; its component names
        // the capture class, which is loaded by name.
        ShadowActivity.IntentForResult scan = shadowOf(list).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> captureClass = (Class<? extends Activity>) Class.forName(scan.intent.getComponent().getClassName());
        Activity capture = Robolectric.buildActivity(captureClass, scan.intent).setup().get();
        // Two seconds of looper time let the capture decode the image and finish with a result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(capture.isFinishing());

        // The result is delivered between pause and resume, as the host does when returning to the
        // list.
        controller.pause();
        shadowOf(list).receiveResult(scan.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ABC-123", query(list));
    }

    /** Batch mode with a pause of 1.5 s: a scan of 4006381333931 has come back, the next one waits. */
    private ItemsListActivity batchScanReturned() {
        // Both preferences are written before start(), so the list reads them when it is created.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("ZXING_BATCH_ENABLED", true).putString("ZXING_BATCH_PAUSE", "1500").commit();
        ItemsListActivity list = start();
        list.findViewById(R.id.fragment_itemslist_scan).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(list).getNextStartedActivityForResult();

        controller.pause();
        // RESULT_OK with a SCAN_RESULT extra gives the list a finished scan without running the
        // capture.
        shadowOf(list).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4006381333931"));
        controller.resume();
        return list;
    }

    @Test
    public void batchModeStartsTheNextScanAfterThePause() throws Exception {
        ItemsListActivity list = batchScanReturned();
        // At 1400 ms the search already holds the code but no scan has started; 200 ms more passes
        // the 1500 ms pause, and a SCAN intent must then appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertEquals("4006381333931", query(list));
        assertFalse(scanStarted(list));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(scanStarted(list));
    }

    @Test
    public void batchModeStartsNoScanAfterTheListIsClosed() throws Exception {
        ItemsListActivity list = batchScanReturned();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        list.finish();
        // The list is finished and destroyed 500 ms into the pause; another 1500 ms later, no scan
        // may have been started.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(scanStarted(list));
    }

    @Test
    public void batchModeNextScanStartsOnTheRecreatedList() throws Exception {
        batchScanReturned();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        controller.recreate(); // e.g. the device is turned during the pause
        // 500 + 1100 ms passes the 1500 ms pause; the scan is looked for on the recreated instance
        // returned by controller.get().
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(scanStarted(controller.get()));
    }

    @Test
    public void scannerSettingOffersTheScannersAndNamesTheSelectedOne() throws Exception {
        ApplicationInventory app = app();
        android.hardware.camera2.CameraManager cameras = app.getSystemService(android.hardware.camera2.CameraManager.class);
        // Registering camera "0" on the shadow camera service; with it, the scanner setting is
        // expected to be enabled.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();

        @SuppressWarnings("deprecation")
        ListPreference choice = (ListPreference) settings.findPreference("ZXING_CAMERA_SCANNER");
        assertTrue(choice.isEnabled());
        assertEquals(3, choice.getEntryValues().length);
        assertEquals("Internal camera scanner (screen orientation)", choice.getSummary().toString());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void cameraScannerSettingsScreenStoresItsChoices() throws Exception {
        ApplicationInventory app = app();
        android.hardware.camera2.CameraManager cameras = app.getSystemService(android.hardware.camera2.CameraManager.class);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        Preference advanced = settings.findPreference("ZXING_CAMERA_SCANNER_ADVANCED");
        assertTrue(advanced.isEnabled());
        // The click listener is called directly and must start the camera scanner's extended
        // preferences screen.
        advanced.getOnPreferenceClickListener().onPreferenceClick(advanced);
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(CameraScannerInternalExtendedPreferences.class.getName(), next.getComponent().getClassName());

        PreferenceActivity screen = Robolectric.buildActivity(CameraScannerInternalExtendedPreferences.class, next).setup().get();
        choose((MultiSelectListPreference) screen.findPreference("ZXING_BARCODE_1D_LIST"), "EAN_13");
        choose((MultiSelectListPreference) screen.findPreference("ZXING_BARCODE_2D_LIST"), "QR_CODE");
        CheckBoxPreference flash = (CheckBoxPreference) screen.findPreference("ZXING_FLASH_ENABLED");
        // As in choose(), the checkbox is only set when the change listener accepts the value.
        if (flash.getOnPreferenceChangeListener().onPreferenceChange(flash, true)) {
            flash.setChecked(true);
        }

        // What the capture reads: the formats for its decoder, the flash as the front light mode.
        assertEquals(Arrays.asList(BarcodeFormat.EAN_13, BarcodeFormat.QR_CODE), new ArrayList<>(BarcodeScanner.createFor(app).getBarcodeFormats()));
        // EAN_13 from the 1D list and QR_CODE from the 2D list come back in that order, and the
        // flash choice is stored as "ON".
        assertEquals("ON", PreferenceManager.getDefaultSharedPreferences(app).getString("preferences_front_light_mode", null));
    }

    /** What the list's dialog does when closed with OK. */
    private static void choose(MultiSelectListPreference list, String value) {
        // A one-element set, as if only this entry were checked; if the listener refuses it, the
        // stored values stay as they were.
        Set<String> values = Collections.singleton(value);
        if (list.getOnPreferenceChangeListener().onPreferenceChange(list, values)) {
            list.setValues(values);
        }
    }

    /** A PNG file showing text as a Code 128 barcode: the camera stand-in's view. */
    private static File writeBarcode(String text) throws Exception {
        // The matrix is requested at 400 × 120. Each set bit becomes an opaque black pixel and
        // each clear bit an opaque white one.
        BitMatrix matrix = new MultiFormatWriter().encode(text, BarcodeFormat.CODE_128, 400, 120);
        int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // The index y * width + x lays the pixels out row by row, the order
                // Bitmap.createBitmap reads them in.
                pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        File file = File.createTempFile("barcode", ".png");
        // The temporary file is deleted when the JVM exits.
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private ItemsListActivity start() {
        // setup() runs create through resume and visible; the idle then runs the work posted
        // during start-up.
        controller = Robolectric.buildActivity(ItemsListActivity.class, launcher()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static String query(ItemsListActivity list) {
        ItemsListFragment fragment = (ItemsListFragment) list.getSupportFragmentManager().findFragmentById(R.id.itemslist_list);
        // String.valueOf turns a null query into "null", so the equals checks in the polling loop
        // never meet null.
        return String.valueOf(fragment.getSearchQuery());
    }

    private static boolean scanStarted(ItemsListActivity list) {
        boolean scan = false;
        // Drains every intent started for a result from the shadow, so each call sees only those
        // started since the last call; returns true if any had the SCAN action.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(list).getNextStartedActivityForResult()) != null; ) {
            scan |= "com.google.zxing.client.android.SCAN".equals(next.intent.getAction());
        }
        return scan;
    }

    private static Socket connect(int port) throws Exception {
        // Retries about every 10 ms, idling the main looper in between, and rethrows once more
        // than 200 tries have failed.
        for (int i = 0; ; i++) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (java.net.ConnectException notYet) {
                if (i > 200) {
                    throw notYet;
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        }
    }
}
