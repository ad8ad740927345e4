/*
 * Checks the start of the app under Robolectric through the UiTestSupport helpers. It covers the
 * licence outcome and the demo item limit on the application, the hand-over to the welcome tour on
 * a first start, and the item list with its count, drawer and options menu on a later start. Each
 * test builds its own activity from the intent given by launcher().
 */
package com.milerio.inventory.android.activity;

import static com.milerio.inventory.android.activity.UiTestSupport.app;
import static com.milerio.inventory.android.activity.UiTestSupport.launcher;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.milerio.android.activity.WelcomeActivity;
import com.milerio.android.license.LicenseInfo;
import com.milerio.inventory.R;
import com.milerio.inventory.android.ApplicationInventory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/** The app start from the launcher, as the host does it. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsAsDemoEditionWithItemLimit() {
        ApplicationInventory app = app();
        // the start asks Google Play ('O'), which refuses: the demo edition with its item limit
        assertEquals('O', app.getLicenseManager().getResponseCode());
        // With the refused answer the licence state reads MISSING, and the extra info is the trial
        // limit message formatted with 100.
        assertEquals(LicenseInfo.State.MISSING, app.getLicenseManager().currentState());
        assertEquals(app.getString(R.string.messagebox_item_limit_exceed_message_trial, 100), app.getExtraInfo());
    }

    @Test
    public void firstStartShowsTheWelcomeTour() {
        // Only create() is run: the activity is expected to finish inside onCreate and leave the
        // welcome intent on its shadow.
        ItemsListActivity activity = Robolectric.buildActivity(ItemsListActivity.class, launcher()).create().get();
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        // The "main-activity" extra must name ItemsListActivity by its class name.
        assertEquals(ItemsListActivity.class.getName(), next.getStringExtra("main-activity"));
    }

    @Test
    public void laterStartShowsTheItemListWithCountDrawerAndMenu() {
        ItemsListActivity activity = UiTestSupport.startItemsList();
        TextView count = activity.findViewById(R.id.fragment_itemslist_items_count);
        // With no items stored, the count line reads "0 of 0 items".
        assertEquals("0 of 0 items", count.getText().toString());
        assertTrue(((ListView) activity.findViewById(R.id.left_drawer)).getAdapter().getCount() > 0);
        // No options panel is opened, so the menu is filled by calling onCreatePanelMenu directly
        // with a RoboMenu.
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertNotNull(menu.findItem(R.id.activity_itemslist_menu_labels));
        assertNotNull(menu.findItem(R.id.fragment_itemslist_menu_synchro));
    }
}
