/*
 * Exercises ManualLicense and the settings' licence entry against the app's LicenseManager, once
 * with RefusingLicenseServer listening at the app's server URL and once with nothing there.
 * enterCode types a code, presses execute and polls the main looper until that activity's result
 * dialog appears; each test then reads the dialog message and the manager's state or response
 * code.
 */
package com.milerio.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import com.milerio.android.TApplication;
import com.milerio.android.license.LicenseInfo;
import com.milerio.android.preference.CommonKeys;
import com.milerio.android.res.AppResources;
import com.milerio.inventory.R;
import com.milerio.inventory.android.ApplicationInventory;
import com.milerio.inventory.android.activity.PreferencesActivity;
import com.milerio.license2.stub.RefusingLicenseServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The licence screens: the settings' licence status, manual licence against the licence server (stand-in: refuses every code). */
@RunWith(RobolectricTestRunner.class)
public class LicenseScreensTest {

    /** Enters the code on a new manual licence screen and returns the message of the result dialog. */
    private static String enterCode(String code) throws InterruptedException {
        // A fresh activity on each call, so a second enterCode in one test gets its own dialog.
        ManualLicense activity = Robolectric.setupActivity(ManualLicense.class);
        ((EditText) activity.findViewById(AppResources.IdRes.manual_license_edCode)).setText(code);
        activity.findViewById(AppResources.IdRes.manual_license_btExecute).performClick();
        AlertDialog dialog = null;
        // The result arrives later, so the loop waits up to 200 passes of 25 ms, about 5 seconds,
        // idling the main looper each time so that posted results run.
        for (int i = 0; i < 200 && dialog == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            // A dialog owned by an earlier activity does not count, since getLatestAlertDialog
            // still returns the dialog from a previous call.
            dialog = dialog != null && dialog.getOwnerActivity() == activity ? dialog : null;
        }
        assertNotNull("no result for " + code, dialog);
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void codeIsSentToTheServerAndRefusedWithItsMessage() throws Exception {
        TApplication app = (TApplication) RuntimeEnvironment.getApplication();
        // the check is in force from the start: Google Play answers "not licensed"
        assertEquals(LicenseInfo.State.MISSING, app.getLicenseManager().currentState());

        // The server listens at the URL the app itself reads from its string resources, so the
        // manual check reaches it.
        RefusingLicenseServer server = RefusingLicenseServer.start(
                app.getString(AppResources.StringIds.commons_MOAS_server_url));
        try {
            String message = enterCode("ABCD-1234");
            // Formatting the unknown message with an empty argument gives its fixed start, so the
            // server's own text may follow.
            assertTrue(message, message.startsWith(app.getString(R.string.commons_manual_license_msg_license_unknown, "")));
            assertEquals(LicenseInfo.State.MISSING, app.getLicenseManager().currentState());
            // the app stays the demo edition with the demo item limit
            ApplicationInventory inventory = (ApplicationInventory) app;
            assertTrue(inventory.keyPart1());
            assertEquals(app.getResources().getInteger(R.integer.application_items_limit_demo), inventory.keyPart2());
        } finally {
            // stop runs in finally so the server does not outlive a failed assertion.
            if (server != null) {
                server.stop();
            }
        }
    }

    @Test
    public void removeDropsTheCodeAndGoesBackToGooglePlay() throws Exception {
        TApplication app = (TApplication) RuntimeEnvironment.getApplication();
        // no licence server runs here
        assertEquals(app.getString(R.string.commons_manual_license_msg_license_unknown,
                "Communication with server failed"), enterCode("ABCD-1234"));
        // the code is kept: the next checks ask the licence server ('M')
        app.getLicenseManager().startValidation();
        // startValidation sets the response code at once; the loop then waits, again up to about 5
        // seconds, until getExpiresAt is no longer 0, and the looper is idled once for what was
        // posted.
        assertEquals('M', app.getLicenseManager().getResponseCode());
        for (int i = 0; i < 200 && app.getLicenseManager().getExpiresAt() == 0L; i++) {
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(AppResources.StringIds.commons_manual_license_msg_license_reset,
                "License is reset by user"), enterCode("REMOVE"));
        app.getLicenseManager().startValidation();
        // After REMOVE the response code changes from 'M' to 'O' and the state is MISSING again.
        assertEquals('O', app.getLicenseManager().getResponseCode());
        assertEquals(LicenseInfo.State.MISSING, app.getLicenseManager().currentState());
    }

    @Test
    public void settingsLicenceEntryTellsTheDemoEditionWhyItIsNotLicensed() {
        PreferencesActivity settings = Robolectric.setupActivity(PreferencesActivity.class);
        settings.onPreferenceClick(settings.findPreference(CommonKeys.license));
        // The status dialog appears through the main looper, so it is idled before the latest
        // dialog is read.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.commons_preferences_license_status_dialog_msg_err,
                "Not licensed by Google Play"), shadowOf(dialog).getMessage().toString());
    }
}
