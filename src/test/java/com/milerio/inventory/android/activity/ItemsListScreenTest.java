package com.milerio.inventory.android.activity;

import static com.milerio.inventory.android.activity.UiTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.milerio.inventory.R;
import com.milerio.inventory.android.storage.TemplateFormController;
import com.milerio.inventory.model.ItemSource.ItemHolder;
import com.milerio.inventory.model.Template;
import com.milerio.inventory.model.ValueAccessor;
import com.milerio.inventory.android.view.TemplateFormView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The item list screen: search, label filter, add/edit/save, delete, quantities and the item limit. */
@RunWith(RobolectricTestRunner.class)
public class ItemsListScreenTest {

    private ItemsListActivity activity;

    @Before
    public void setUp() throws Exception {
        UiTestSupport.resetStore();
        activity = UiTestSupport.startItemsList();
    }

    @After
    public void tearDown() throws Exception {
        UiTestSupport.resetPlatform();
    }

    private void search(String text) {
        SearchView view = (SearchView) ((ViewGroup) activity.findViewById(R.id.fragment_itemslist_panel)).getChildAt(0);
        view.setQuery(text, false);
        idle();
    }

    private String countText() {
        return ((TextView) activity.findViewById(R.id.fragment_itemslist_items_count)).getText().toString();
    }

    private TemplateFormView form() {
        return activity.findViewById(R.id.fragment_itemdetail_form);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Adds an item with this key from the search text, as a user does: type, Add, Save. */
    private void addItem(String key) {
        search(key);
        click(R.id.fragment_itemslist_add);
        click(R.id.fragment_detail_btn_save);
    }

    private ItemHolder<ValueAccessor> stored(String key) {
        TemplateFormController store = new TemplateFormController(activity);
        try {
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

        ListView list = activity.findViewById(R.id.fragment_itemslist_list);
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        idle();
        activity.onContextItemSelected(new RoboMenuItem(R.id.fragment_itemslist_menu_edit));
        idle();
        EditText description = (EditText) ((ViewGroup) form().fieldForRole(Template.ColumnRole.DESCRIPTION).getView()).getChildAt(1);
        description.setText("Blue pen");
        click(R.id.fragment_detail_btn_save);
        assertEquals("Blue pen", stored("A-1").get().getValue(1));
    }
}
