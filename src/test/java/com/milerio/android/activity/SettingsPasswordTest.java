/*
 * Walks SettingsPasswordActivity in CHANGE_PASSWORD and ENTER_PASSWORD modes, and
 * CommonPreferences, through one password life cycle, checking each result in the BASE64
 * EncodedValueStore. Each step opens a new dialog with open and presses its buttons directly, so
 * the password stored by one step carries over to the next.
 */
package com.milerio.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.milerio.android.EncodedValueStore;
import com.milerio.android.TApplication;
import com.milerio.android.res.AppResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings password: set, asked for by the settings, a wrong one refused, then cleared. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TApplication.class)
public class SettingsPasswordTest {

    /**
     * Starts the activity with the mode as a serializable extra and returns the dialog it shows
     * during setup, which getLatestAlertDialog picks up.
     */
    private static AlertDialog open(SettingsPasswordActivity.Mode mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsPasswordActivity.class)
                .putExtra(SettingsPasswordActivity.EXTRA_MODE, mode);
        Robolectric.buildActivity(SettingsPasswordActivity.class, intent).setup();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void type(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /**
     * The store is read through getInstance with BASE64 after each step to see what was stored.
     */
    private static EncodedValueStore store() {
        return EncodedValueStore.getInstance(RuntimeEnvironment.getApplication(), EncodedValueStore.Encoding.BASE64);
    }

    @Test
    public void passwordIsSetAskedForRefusedWhenWrongAndCleared() {
        // set: a differing confirmation is refused, the matching one is stored
        AlertDialog change = open(SettingsPasswordActivity.Mode.CHANGE_PASSWORD);
        type(change, AppResources.IdRes.commons_pwdDialog_edNewPwd, "1234");
        type(change, AppResources.IdRes.commons_pwdDialog_edConfirmPwd, "1243");
        change.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(View.VISIBLE, change.findViewById(AppResources.IdRes.commons_pwdDialog_txtDifferentPwd).getVisibility());
        // The mismatch shows the different-password text and stores nothing, so the empty text
        // still matches.
        assertTrue(store().matchesValue(""));
        type(change, AppResources.IdRes.commons_pwdDialog_edConfirmPwd, "1234");
        change.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing positive again in the same dialog, now with a matching confirmation, stores the
        // password.
        assertTrue(store().matchesValue("1234"));

        // the settings now ask for it, and close when it is not given
        ActivityController<CommonPreferences> settings = Robolectric.buildActivity(CommonPreferences.class).setup();
        // With a password set, CommonPreferences starts SettingsPasswordActivity in ENTER_PASSWORD
        // mode during setup.
        Intent asked = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(SettingsPasswordActivity.class.getName(), asked.getComponent().getClassName());
        assertEquals(SettingsPasswordActivity.Mode.ENTER_PASSWORD, asked.getSerializableExtra(SettingsPasswordActivity.EXTRA_MODE));
        // A cancelled result, as from backing out of the password dialog, makes the settings
        // finish.
        shadowOf(settings.get()).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertTrue(settings.get().isFinishing());

        // a wrong password keeps the dialog open, the right one unlocks
        AlertDialog enter = open(SettingsPasswordActivity.Mode.ENTER_PASSWORD);
        type(enter, AppResources.IdRes.commons_pwdDialog_edPwd, "4321");
        enter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A wrong password leaves the dialog showing with the invalid-password text, so the user
        // can type again.
        assertTrue(enter.isShowing());
        assertEquals(View.VISIBLE, enter.findViewById(AppResources.IdRes.commons_pwdDialog_txtInvalidPwd).getVisibility());
        type(enter, AppResources.IdRes.commons_pwdDialog_edPwd, "1234");
        enter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(enter.isShowing());

        // cleared: the settings open without asking
        open(SettingsPasswordActivity.Mode.CHANGE_PASSWORD).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The neutral button in CHANGE_PASSWORD mode clears the stored value, so the empty text
        // matches again.
        assertTrue(store().matchesValue(""));
        CommonPreferences open = Robolectric.buildActivity(CommonPreferences.class).setup().get();
        // Without a password CommonPreferences starts nothing and stays open.
        assertEquals(null, shadowOf(open).getNextStartedActivity());
        assertFalse(open.isFinishing());
    }
}
