package com.milerio.zxing.client.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.ListPreference;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The camera scanner (capture stand-in fed a barcode image) and the scanner choice.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScannerTest {

    private static final String SCAN = "com.google.zxing.client.android.SCAN";

    @After
    public void tearDown() {
        System.clearProperty(CameraManager.IMAGE_PROPERTY);
    }

    @Test
    public void cameraScanReturnsTheBarcodeText() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.setProperty(CameraManager.IMAGE_PROPERTY, writeBarcode("ABC-123").getPath());

        Intent intent = InternalCameraScanner.createLandscape(app, false).createIntent(app);
        assertEquals(CaptureActivity.class.getName(), intent.getComponent().getClassName());
        Activity capture = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        ShadowActivity shadow = shadowOf(capture);
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("ABC-123", shadow.getResultIntent().getStringExtra("SCAN_RESULT"));
        assertEquals("CODE_128", shadow.getResultIntent().getStringExtra("SCAN_RESULT_FORMAT"));
    }

    @Test
    public void aCameraThatCannotOpenEndsTheScanWithItsMessage() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Activity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(com.google.zxing.client.android.R.string.msg_camera_framework_bug),
                shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
    }

    @Test
    public void externalScannerAppsFollowTheInternalScanners() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(SCAN), resolveInfo("com.example.scan", "Another scanner"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(SCAN), resolveInfo(app.getPackageName(), "This app"));

        ScannerRegistry registry = new ScannerRegistry(app);
        registry.initialize(app, null, null);
        ListPreference list = new ListPreference(app);
        registry.populateList(list);

        assertArrayEquals(new CharSequence[] { "Internal camera scanner (landscape)", "Internal camera scanner (portrait)",
                "Internal camera scanner (screen orientation)", "Another scanner" }, list.getEntries());
        ScannerOption external = registry.findById("com.example.scan/com.example.scan.Scan");
        Intent intent = external.createIntent(app);
        assertEquals(SCAN, intent.getAction());
        assertEquals("com.example.scan.Scan", intent.getComponent().getClassName());
    }

    private static ResolveInfo resolveInfo(String packageName, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Scan";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.nonLocalizedLabel = label;
        return info;
    }

    /** A PNG file showing text as a Code 128 barcode. */
    public static File writeBarcode(String text) throws Exception {
        BitMatrix matrix = new MultiFormatWriter().encode(text, BarcodeFormat.CODE_128, 400, 120);
        int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        File file = File.createTempFile("barcode", ".png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
