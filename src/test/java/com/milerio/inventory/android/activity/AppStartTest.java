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
import com.milerio.inventory.R;
import com.milerio.inventory.android.ApplicationInventory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/** The app start from the launcher, as the host does it. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        UiTestSupport.resetStore();
    }

    @After
    public void tearDown() throws Exception {
        UiTestSupport.resetPlatform();
    }

    @Test
    public void startsAsDemoEditionWithItemLimit() {
        ApplicationInventory app = app();
        assertEquals('D', app.getSerial());
        assertTrue(app.keyPart1());
        assertEquals(app.getResources().getInteger(R.integer.application_items_limit_demo), app.keyPart2());
    }

    @Test
    public void firstStartShowsTheWelcomeTour() {
        ItemsListActivity activity = Robolectric.buildActivity(ItemsListActivity.class, launcher()).create().get();
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ItemsListActivity.class.getName(), next.getStringExtra("main-activity"));
    }

    @Test
    public void laterStartShowsTheItemListWithCountDrawerAndMenu() {
        ItemsListActivity activity = UiTestSupport.startItemsList();
        TextView count = activity.findViewById(R.id.fragment_itemslist_items_count);
        assertEquals("0 of 0 items", count.getText().toString());
        assertTrue(((ListView) activity.findViewById(R.id.left_drawer)).getAdapter().getCount() > 0);
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertNotNull(menu.findItem(R.id.activity_itemslist_menu_labels));
        assertNotNull(menu.findItem(R.id.fragment_itemslist_menu_synchro));
    }
}
