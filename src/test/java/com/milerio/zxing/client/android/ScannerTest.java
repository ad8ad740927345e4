/*
 * Two Robolectric tests of the scanner side of the app. The first opens the capture activity with
 * the camera permission granted and checks that a camera that fails to open shows its error
 * dialog, and that confirming the dialog ends the activity as cancelled. The second registers two
 * apps that answer the SCAN intent and checks what ScannerRegistry lists after its internal
 * scanners, and how it builds the intent for the external one.
 */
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
import android.os.Looper;
import android.preference.ListPreference;

import com.google.zxing.client.android.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The camera scanner when no camera opens, and the scanner choice.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScannerTest {

    /**
     * The action that both the package-manager entries and the checked external intent use.
     */
    private static final String SCAN = "com.google.zxing.client.android.SCAN";

    @Test
    public void aCameraThatCannotOpenEndsTheScanWithItsMessage() {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted up front so the capture flow goes on to open the camera;
        // setup() then runs the activity through create, start and resume.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Activity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(com.google.zxing.client.android.R.string.msg_camera_framework_bug),
                shadowOf(dialog).getMessage());
        // The button's click reaches its listener through the main looper, so the looper is idled
        // before the activity is expected to be finishing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(capture.isFinishing());
        // Finishing without setting a result leaves the default RESULT_CANCELED, so a caller sees
        // the scan as cancelled.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
    }

    @Test
    public void externalScannerAppsFollowTheInternalScanners() {
        Application app = RuntimeEnvironment.getApplication();
        // Both apps answer the same SCAN intent; the second belongs to this app's own package and
        // must not show up among the external entries.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(SCAN), resolveInfo("com.example.scan", "Another scanner"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(SCAN), resolveInfo(app.getPackageName(), "This app"));

        ScannerRegistry registry = new ScannerRegistry(app);
        registry.initialize(app, null, null);
        ListPreference list = new ListPreference(app);
        registry.populateList(list);

        // The three internal entries come first, then only the other app under its
        // nonLocalizedLabel; this app's own entry is absent.
        assertArrayEquals(new CharSequence[] { "Internal camera scanner (landscape)", "Internal camera scanner (portrait)",
                "Internal camera scanner (screen orientation)", "Another scanner" }, list.getEntries());
        // An external id is package/activity class, here built from resolveInfo's package name
        // plus ".Scan".
        ScannerOption external = registry.findById("com.example.scan/com.example.scan.Scan");
        Intent intent = external.createIntent(app);
        assertEquals(SCAN, intent.getAction());
        assertEquals("com.example.scan.Scan", intent.getComponent().getClassName());
    }

    /**
     * Builds a minimal ResolveInfo whose activity is named <package>.Scan, with the label given
     * directly as nonLocalizedLabel.
     */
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
}
