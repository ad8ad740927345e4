package com.milerio.inventory.android.activity;

import static com.milerio.inventory.android.activity.UiTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.view.Window;

import com.milerio.android.activity.SimpleDialogPreference;
import com.milerio.inventory.R;
import com.milerio.inventory.android.ApplicationInventory;
import com.milerio.inventory.android.storage.TemplateFormController;
import com.milerio.inventory.model.ValueAccessor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Collections;

/** The inventory settings, reached from the item list's menu: clear the inventory, audio feedback. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    private ItemsListActivity list;
    private PreferencesActivity settings;

    @Before
    public void setUp() throws Exception {
        UiTestSupport.resetStore();
        list = UiTestSupport.startItemsList();
        list.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.activity_itemslist_menu_settings));
        Intent request = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(PreferencesActivity.class.getName(), request.getComponent().getClassName());
        settings = Robolectric.buildActivity(PreferencesActivity.class, request).setup().get();
        idle();
    }

    @After
    public void tearDown() throws Exception {
        UiTestSupport.resetPlatform();
    }

    @Test
    public void clearInventoryEmptiesTheList() {
        TemplateFormController store = new TemplateFormController(settings);
        store.saveItem(new ValueAccessor() {
            public Object getValue(int index) {
                return index == 0 ? "A-1" : null;
            }
        }, null, null);
        assertEquals(1, store.countItems(true));

        SimpleDialogPreference clear = (SimpleDialogPreference) settings.findPreference("CLEAR_INVENTORY");
        clear.onClick(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, store.countItems(true));
        store.close();
    }

    @Test
    public void audioFeedbackChoiceIsStored() {
        Preference audio = settings.findPreference("AUDIO_FEEDBACK");
        assertTrue(audio.getOnPreferenceChangeListener().onPreferenceChange(audio, Collections.singleton("SAVE")));
        ((android.preference.MultiSelectListPreference) audio).setValues(Collections.singleton("SAVE"));
        ApplicationInventory app = UiTestSupport.app();
        assertEquals(Collections.singleton("SAVE"), app.getInventory().getAudioFeedback());
    }
}
