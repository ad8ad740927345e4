/*
 * Drives the item list screen the way a user does: typing a search, tapping Add and Save, pressing
 * Back, opening row context menus and answering dialogs found by tag. It then checks the count
 * line, the form and what is stored. Each test starts from a fresh item list given by
 * UiTestSupport.startItemsList. stored() reads an item back through its own TemplateFormController
 * and closes it, so the checks go to storage rather than the screen. Most helpers idle the main
 * looper after each action so that the next step sees its result.
 */
package com.milerio.inventory.android.activity;

import static com.milerio.inventory.android.activity.UiTestSupport.find;
import static com.milerio.inventory.android.activity.UiTestSupport.idle;
import static com.milerio.inventory.android.activity.UiTestSupport.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.milerio.inventory.R;
import com.milerio.inventory.android.storage.InventoryTemplate;
import com.milerio.inventory.android.storage.TemplateFormController;
import com.milerio.inventory.model.ItemSource.ItemHolder;
import com.milerio.inventory.model.Template;
import com.milerio.inventory.model.ValueAccessor;
import com.milerio.inventory.android.view.TemplateEditNumber;
import com.milerio.inventory.android.view.TemplateFormView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The item list screen: search, label filter, add/edit/save, delete, quantities and the item limit. */
@RunWith(RobolectricTestRunner.class)
public class ItemsListScreenTest {

    /**
     * Replaced by tests that start a new or recreated screen, so every helper works on the current
     * one.
     */
    private ItemsListActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = UiTestSupport.startItemsList();
    }

    private void search(String text) {
        UiTestSupport.search(activity, text);
    }

    private String countText() {
        return ((TextView) activity.findViewById(R.id.fragment_itemslist_items_count)).getText().toString();
    }

    private TemplateFormView form() {
        return activity.findViewById(R.id.fragment_itemdetail_form);
    }

    /** The form field view of this column. */
    private ViewGroup field(int column) {
        // A field's view id equals its column index; the first child that matches is returned.
        for (int i = 0; i < form().getChildCount(); i++) {
            if (form().getChildAt(i).getId() == column) {
                return (ViewGroup) form().getChildAt(i);
            }
        }
        // Failing here stops a wrong column from surfacing later as a null view.
        throw new AssertionError("no field for column " + column);
    }

    /** The text input of the form field of the column with this role. */
    private EditText input(Template.ColumnRole role) {
        // The field's second child is taken as its text input.
        return (EditText) field(activity.getInventory().getSession().indexOfRole(role)).getChildAt(1);
    }

    private AlertDialog dialog(String tag) {
        return UiTestSupport.dialog(activity, tag);
    }

    private void click(int id) {
        // Idling after the click lets the work the click posted run before the next check.
        activity.findViewById(id).performClick();
        idle();
    }

    /** Adds an item with this key from the search text, as a user does: type, Add, Save, Back. */
    private void addItem(String key) {
        search(key);
        click(R.id.fragment_itemslist_add);
        click(R.id.fragment_detail_btn_save);
        back();
    }

    private void back() {
        // Only a key-down is sent, straight to onKeyDown, unlike
        // backInTheListExitsOnTheSecondPress, which dispatches both down and up.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** Taps the row (which opens its context menu) and picks the context menu entry. */
    private void contextAction(int position, int menuId) {
        ListView list = activity.findViewById(R.id.fragment_itemslist_list);
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        idle();
        // The context menu itself is not used: onMenuItemSelected is called with a RoboMenuItem
        // holding only the id.
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(menuId));
        idle();
    }

    private ItemHolder<ValueAccessor> stored(String key) {
        TemplateFormController store = new TemplateFormController(activity);
        try {
            // Returns null when no item has the key, which the delete and limit tests rely on; the
            // controller is closed even if loading throws.
            return store.loadItemByKey(key);
        } finally {
            store.close();
        }
    }

    @Test
    public void addEditAndSaveAnItem() {
        addItem("A-1");
        search("");
        assertEquals("1 of 1 items", countText());
        assertNotNull(stored("A-1"));

        // A long click opens the item read-only.
        ListView list = activity.findViewById(R.id.fragment_itemslist_list);
        // The listener is called directly at row 0 with a null view.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getAdapter().getItemId(0));
        idle();
        assertEquals("A-1", input(Template.ColumnRole.KEY).getText().toString());
        assertTrue(activity.getItemDetailFragment().isShowingDetails());
        back();

        contextAction(0, R.id.fragment_itemslist_menu_edit);
        input(Template.ColumnRole.DESCRIPTION).setText("Blue pen");
        click(R.id.fragment_detail_btn_save);
        // Read back at index 1, the column the description input writes to in this template.
        assertEquals("Blue pen", stored("A-1").get().getValue(1));
    }

    /**
     * A-1 with the new label "red", made from the item's label field (with no labels yet, the name
     * is asked for), and B-2 without labels.
     */
    private void addRedItemAndAnother() {
        search("A-1");
        click(R.id.fragment_itemslist_add);
        // Tapping the label field's input opens a dialog asking for a name, because no labels
        // exist yet.
        field(activity.getInventory().getSession().indexOfRole(Template.ColumnRole.TAGS)).getChildAt(1).performClick();
        // Dialogs are looked up by tag through UiTestSupport.dialog; the new-label name dialog is
        // tagged "1".
        AlertDialog name = dialog("1");
        find(name.getWindow().getDecorView(), EditText.class).setText("red");
        press(name, DialogInterface.BUTTON_POSITIVE);
        click(R.id.fragment_detail_btn_save);
        back();
        addItem("B-2");
    }

    @Test
    public void searchAndLabelFilter() {
        addRedItemAndAnother();

        // Only B-2 matches "B", so one of two items shows; the empty search shows both.
        search("B");
        assertEquals("1 of 2 items", countText());
        search("");
        assertEquals("2 of 2 items", countText());

        click(R.id.fragment_itemslist_info);
        // The first entry of the filter dialog is the only label, red; checking it and confirming
        // leaves A-1.
        AlertDialog filter = dialog("1000");
        filter.getListView().performItemClick(null, 0, 0);
        press(filter, DialogInterface.BUTTON_POSITIVE);
        assertEquals("1 of 2 items", countText());
        assertEquals("Labels: red", ((TextView) activity.findViewById(R.id.fragment_itemslist_labels_filter)).getText().toString());
    }

    @Test
    public void labelsCheckedInTheFilterSurviveTurningTheScreen() {
        addRedItemAndAnother();

        // A new controller is built so that recreate() can be called on it; the activity from
        // setUp is left alone.
        ActivityController<ItemsListActivity> screen = Robolectric.buildActivity(ItemsListActivity.class, UiTestSupport.launcher()).setup();
        activity = screen.get();
        idle();
        click(R.id.fragment_itemslist_info);
        dialog("1000").getListView().performItemClick(null, 0, 0);
        // Recreated between checking and confirming: the checked label must still be set when OK
        // is pressed on the restored dialog.
        screen.recreate();
        activity = screen.get();
        press(dialog("1000"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Labels: red", ((TextView) activity.findViewById(R.id.fragment_itemslist_labels_filter)).getText().toString());
    }

    @Test
    public void deleteAfterConfirmation() {
        addItem("A-1");
        addItem("B-2");
        search("");
        // Deleting row 0 needs the confirmation; the checks below show that row 0 was A-1.
        contextAction(0, R.id.fragment_itemslist_menu_delete);
        press(dialog("20"), DialogInterface.BUTTON_POSITIVE);
        // Searching again refreshes the count after the delete.
        search("");
        assertEquals("1 of 1 items", countText());
        assertNull(stored("A-1"));
    }

    @Test
    public void quantityFromTheContextMenu() {
        search("A-1");
        click(R.id.fragment_itemslist_add);
        // The first primary column is used as the quantity throughout this test.
        int quantity = activity.getInventory().getSession().getPrimaryIndexes()[0];
        find(field(quantity), EditText.class).setText("2");
        click(R.id.fragment_detail_btn_save);
        back();
        search("");

        contextAction(0, R.id.fragment_itemslist_menu_quantity_plus1);
        // Plus one turns the stored 2 into 3.
        assertEquals(3.0, ((Number) stored("A-1").get().getValue(quantity)).doubleValue(), 0);
        back();
        contextAction(0, R.id.fragment_itemslist_menu_quantity_manual);
        AlertDialog ask = dialog("3");
        find(ask.getWindow().getDecorView(), EditText.class).setText("5");
        press(ask, DialogInterface.BUTTON_POSITIVE);
        // Typing 5 and pressing the positive button takes 3 to -2, so that button subtracts: 3 - 5
        // = -2.
        assertEquals(-2.0, ((Number) stored("A-1").get().getValue(quantity)).doubleValue(), 0);
        // only the sign typed: plus leaves the quantity as it is
        back();
        contextAction(0, R.id.fragment_itemslist_menu_quantity_manual);
        ask = dialog("3");
        find(ask.getWindow().getDecorView(), EditText.class).setText("-");
        press(ask, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(-2.0, ((Number) stored("A-1").get().getValue(quantity)).doubleValue(), 0);
    }

    @Test
    public void demoItemLimitStopsANewItem() {
        TemplateFormController store = new TemplateFormController(activity);
        // The store is filled with exactly getMaxItems() items, keyed K0, K1 and so on, so one
        // more would exceed the limit.
        int limit = store.getMaxItems();
        for (int i = 0; i < limit; i++) {
            final String key = "K" + i;
            // The accessor answers the key for column 0 and null for every other column.
            store.saveItem(new ValueAccessor() {
                public Object getValue(int index) {
                    return index == 0 ? key : null;
                }
            }, null, null);
        }
        store.close();
        search("");
        assertEquals(limit + " of " + limit + " items", countText());

        search("NEW");
        click(R.id.fragment_itemslist_add);
        click(R.id.fragment_detail_btn_save);
        // Saving is refused with the dialog tagged "30", and nothing is stored under NEW.
        assertNotNull(dialog("30"));
        assertNull(stored("NEW"));
    }

    private String row(int position) {
        ListView list = activity.findViewById(R.id.fragment_itemslist_list);
        // The row view is built straight from the adapter, so it does not depend on what is laid
        // out on screen.
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(R.id.fragment_itemslist_item_field1)).getText().toString();
    }

    @Test
    public void drawerSortOrderChangesTheList() {
        addItem("B");
        addItem("A");
        addItem("C");
        search("");

        // The drawer's last entry is the sort order; the key column, descending. Closing the drawer
        // reloads the list.
        DrawerLayout layout = activity.findViewById(R.id.drawer_layout);
        // Opened without animation; the idle and a 5 ms clock sleep pass before the drawer's
        // adapter is read.
        layout.openDrawer(GravityCompat.START, false);
        idle();
        SystemClock.sleep(5);
        ListView drawer = activity.findViewById(R.id.left_drawer);
        int sort = drawer.getAdapter().getCount() - 1;
        drawer.getAdapter().getView(sort, null, drawer).performClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // The sort dialog lists column names; the key column's name, taken from column 0, is
        // picked by text match.
        String key = activity.getInventory().getSession().getColumn(0).getName();
        for (int i = 0; i < choice.getListView().getCount(); i++) {
            if (key.equals(choice.getListView().getItemAtPosition(i))) {
                choice.getListView().performItemClick(null, i, i);
            }
        }
        press(choice, DialogInterface.BUTTON_POSITIVE);
        layout.closeDrawer(GravityCompat.START, false);
        idle();
        // Descending by key gives C, B, A, so C is first and A is third.
        assertEquals("C", row(0));
        assertEquals("A", row(2));
    }

    @Test
    public void leavingAChangedFormAsksToSaveOrRevert() {
        search("A-1");
        click(R.id.fragment_itemslist_add);
        input(Template.ColumnRole.DESCRIPTION).setText("Blue pen");
        back();
        // Back on a changed form brings up the dialog tagged "40"; its positive button saves, so
        // the description reaches storage.
        press(dialog("40"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Blue pen", stored("A-1").get().getValue(1));
    }

    /** Whether a visible text of this view tree (other than an input) shows this message. */
    private static boolean shows(View view, String message) {
        // A hidden view and everything below it count as not showing, so a hidden error text is
        // not matched.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // Inputs are skipped so that typed text cannot match; any other TextView ends the search
        // with its own text.
        if (view instanceof TextView && !(view instanceof EditText)) {
            return message.equals(((TextView) view).getText().toString());
        }
        // Searches groups depth first; a view that is neither a TextView nor a group gives false.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void requiredFieldsAndQuantityLimitsAreChecked() {
        search("A-1");
        click(R.id.fragment_itemslist_add);
        // An empty key must make the save fail with the required-field message, leaving no items
        // counted.
        input(Template.ColumnRole.KEY).setText("");
        click(R.id.fragment_detail_btn_save);
        assertTrue(shows(form(), activity.getString(R.string.templateformview_validator_field_required)));
        assertEquals(0, activity.getInventory().countItems(true));

        // The menu's "more" shows the quantity's limits: a minimum above the maximum is refused.
        input(Template.ColumnRole.KEY).setText("A-1");
        // The detail fragment's "more" option reveals the limits row around the quantity input;
        // its children 0 and 1 hold the minimum and the maximum.
        activity.getItemDetailFragment().onOptionsItemSelected(new RoboMenuItem(R.id.fragment_itemslistdetails_more));
        ViewGroup quantity = field(activity.getInventory().getSession().getPrimaryIndexes()[0]);
        ViewGroup limits = (ViewGroup) find(quantity, TemplateEditNumber.class).getParent();
        assertEquals(View.VISIBLE, limits.getVisibility());
        find(limits.getChildAt(0), EditText.class).setText("5");
        // A minimum of 5 over a maximum of 2 is refused, and nothing is stored.
        find(limits.getChildAt(1), EditText.class).setText("2");
        click(R.id.fragment_detail_btn_save);
        assertTrue(shows(form(), activity.getString(R.string.templateformview_validator_min_max)));
        assertNull(stored("A-1"));

        // A quantity outside valid limits is stored, with its limits, and marks the item.
        find(limits.getChildAt(1), EditText.class).setText("10");
        // With a maximum of 10 the limits are valid; 20 lies above them, is still stored, and the
        // checks-state column receives a value.
        find(quantity, EditText.class).setText("20");
        click(R.id.fragment_detail_btn_save);
        ItemHolder<ValueAccessor> item = stored("A-1");
        assertEquals(20.0, ((Number) item.get().getValue(activity.getInventory().getSession().getPrimaryIndexes()[0])).doubleValue(), 0);
        assertNotNull(item.get().getValue(activity.getInventory().getSession().indexOfRole(Template.ColumnRole.CHECKS_STATE)));
    }

    @Test
    public void legacyDescriptionModeShowsTheDescriptionAsTheTitle() {
        // The flag is set before a second start; that start swaps the key and description indexes
        // and removes the preference.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("DESCRIPTION_MODE", true).commit();
        activity = UiTestSupport.startItemsList();
        InventoryTemplate session = activity.getInventory().getSession();
        assertEquals(session.indexOfRole(Template.ColumnRole.DESCRIPTION), session.getKeyIndex());
        assertEquals(session.indexOfRole(Template.ColumnRole.KEY), session.getDescriptionIndex());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("DESCRIPTION_MODE"));
    }

    @Test
    public void backInTheListExitsOnTheSecondPress() {
        // Each press is a down and an up; the first shows the exit toast and keeps the activity,
        // the second finishes it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(activity.getString(R.string.activity_itemslist_confirm_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void uniqueKeySettingRefusesAnotherItemsKeyInAnyCase() {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("UNIQUE_KEY", true).commit();
        addItem("A-1");
        // the item itself keeps its key
        search("");
        // Editing A-1 keeps its own key, so this save succeeds under the unique-key setting.
        contextAction(0, R.id.fragment_itemslist_menu_edit);
        input(Template.ColumnRole.DESCRIPTION).setText("Blue pen");
        click(R.id.fragment_detail_btn_save);
        assertEquals("Blue pen", stored("A-1").get().getValue(1));
        back();
        search("B-2");
        click(R.id.fragment_itemslist_add);
        // Lower-case a-1 clashes with A-1, so the count stays at one.
        input(Template.ColumnRole.KEY).setText("a-1");
        click(R.id.fragment_detail_btn_save);
        assertEquals(1, activity.getInventory().countItems(true));
    }
}
