/*
 * Opens the preferences screen from the item list's options menu, builds it from the captured
 * intent, and drives it through its rows and dialogs. A camera registered in setUp enables the
 * camera scanner entry, which the format helper opens as its own preferences activity. The tests
 * clear the inventory through the clear preference's dialog callback and check that a sound choice
 * is stored. They also export settings to a file, undo the changes, and import the file through
 * the picker result to check that sounds and barcode formats come back.
 */
package com.milerio.inventory.android.activity;

import static com.milerio.inventory.android.activity.UiTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Window;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.milerio.android.activity.SimpleDialogPreference;
import com.milerio.android.preference.CommonKeys;
import com.milerio.android.preference.PreferencesAdmin;
import com.milerio.inventory.R;
import com.milerio.inventory.android.storage.TemplateFormController;
import com.milerio.inventory.model.ValueAccessor;
import com.milerio.zxing.client.android.BarcodeScanner;
import com.milerio.zxing.client.android.activity.CameraScannerInternalExtendedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** The inventory settings, reached from the item list's menu: clear the inventory, audio feedback, barcode formats, export and import. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    private ItemsListActivity list;
    /**
     * Built from the intent the list started, so it receives the same extras as on a device.
     */
    private PreferencesActivity settings;

    @Before
    public void setUp() throws Exception {
        // A camera, so the camera scanner settings entry is enabled.
        shadowOf(UiTestSupport.app().getSystemService(android.hardware.camera2.CameraManager.class))
                .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        list = UiTestSupport.startItemsList();
        list.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.activity_itemslist_menu_settings));
        // The settings are started for a result; the intent is captured and the activity built
        // from it below.
        Intent request = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(PreferencesActivity.class.getName(), request.getComponent().getClassName());
        settings = Robolectric.buildActivity(PreferencesActivity.class, request).setup().get();
        idle();
    }

    @Test
    public void clearInventoryEmptiesTheList() {
        // A TemplateFormController on the settings context writes directly to the item store; it
        // is closed at the end of the test.
        TemplateFormController store = new TemplateFormController(settings);
        // The accessor returns "A-1" for column 0 and null for every other column, the smallest
        // item that can be saved.
        store.saveItem(new ValueAccessor() {
            public Object getValue(int index) {
                return index == 0 ? "A-1" : null;
            }
        }, null, null);
        assertEquals(1, store.countItems(true));

        SimpleDialogPreference clear = (SimpleDialogPreference) settings.findPreference("CLEAR_INVENTORY");
        // Calls the preference's dialog callback with the positive button as if OK was pressed,
        // without showing the dialog.
        clear.onClick(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, store.countItems(true));
        store.close();
    }

    /** Taps the row of this setting on the screen. */
    private void tap(PreferenceActivity screen, String key) {
        ListView rows = screen.getListView();
        // Clicks every adapter row whose Preference key matches; rows that are not Preferences are
        // skipped.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object row = rows.getAdapter().getItem(i);
            if (row instanceof Preference && key.equals(((Preference) row).getKey())) {
                rows.performItemClick(null, i, 0);
            }
        }
        idle();
    }

    /** Ticks or unticks one entry of the Sounds dialog (SCAN, SAVE, QUANTITY) and presses OK. */
    private void toggleSound(int entry) {
        tap(settings, "AUDIO_FEEDBACK");
        AlertDialog sounds = (AlertDialog) ShadowDialog.getLatestDialog();
        // entry is the position in the dialog's multi-choice list, so each call flips that choice.
        sounds.getListView().performItemClick(null, entry, 0);
        UiTestSupport.press(sounds, DialogInterface.BUTTON_POSITIVE);
    }

    /** Opens the camera scanner settings, ticks or unticks one entry of the 1D formats dialog and presses OK. */
    private void toggleFormat(int entry) {
        tap(settings, "ZXING_CAMERA_SCANNER_ADVANCED");
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(CameraScannerInternalExtendedPreferences.class.getName(), next.getComponent().getClassName());
        tap(Robolectric.buildActivity(CameraScannerInternalExtendedPreferences.class, next).setup().get(), "ZXING_BARCODE_1D_LIST");
        AlertDialog formats = (AlertDialog) ShadowDialog.getLatestDialog();
        formats.getListView().performItemClick(null, entry, 0);
        UiTestSupport.press(formats, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Reads what the inventory has persisted, not what a dialog shows.
     */
    private static Set<String> sounds() {
        return UiTestSupport.app().getInventory().getAudioFeedback();
    }

    @Test
    public void audioFeedbackChoiceIsStored() {
        // Flipping entry 1 (SAVE) yields SCAN and SAVE, so the starting choice is SCAN alone.
        toggleSound(1);
        assertEquals(new HashSet<>(Arrays.asList("SCAN", "SAVE")), sounds());
    }

    @Test
    public void exportedSettingsImportBack() {
        // Storage permissions let the export write its file and the import read it.
        shadowOf(UiTestSupport.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Flipping QUANTITY gives SCAN and QUANTITY; toggleFormat(5) flips the sixth 1D format.
        toggleSound(2);
        toggleFormat(5);
        tap(settings, CommonKeys.preferencesExport);
        // The export path is read from the PreferencesAdmin instance that wrote the file.
        File exported = new File(PreferencesAdmin.existingInstance().getExportPath());
        assertTrue(exported.isFile());

        // Flipping the same two entries again brings back the starting state, SCAN alone, so only
        // the import can restore the exported choices.
        toggleSound(2);
        toggleFormat(5);
        assertEquals(Collections.singleton("SCAN"), sounds());
        tap(settings, CommonKeys.preferencesImport);
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        // A picker result carrying the file's URI triggers the import.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(exported)));
        assertEquals(new HashSet<>(Arrays.asList("SCAN", "QUANTITY")), sounds());
        // The scanner built after import uses only EAN_13, the format set the export held.
        assertEquals(Arrays.asList(BarcodeFormat.EAN_13), new ArrayList<>(BarcodeScanner.createFor(settings).getBarcodeFormats()));
    }
}
