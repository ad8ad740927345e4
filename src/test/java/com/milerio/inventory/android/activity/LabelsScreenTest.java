/*
 * Starts the item list through UiTestSupport, opens the labels screen from its options menu, and
 * builds that LabelsListActivity separately, because Robolectric only records the started intent.
 * Helpers answer dialogs, read rows through the adapter, and trigger options and long-click
 * context menus by calling the screen's menu handler with fake items, idling the main looper after
 * each step. One test adds, renames and deletes a label while watching the empty view. The other
 * checks that a label added here appears in the item form's label picker once the list receives
 * the screen's result.
 */
package com.milerio.inventory.android.activity;

import static com.milerio.inventory.android.activity.UiTestSupport.dialog;
import static com.milerio.inventory.android.activity.UiTestSupport.find;
import static com.milerio.inventory.android.activity.UiTestSupport.idle;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.milerio.inventory.R;
import com.milerio.inventory.model.Template;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static org.robolectric.Shadows.shadowOf;

/** The labels screen, reached from the item list's menu: add, rename, delete, empty view; its labels in the item form. */
@RunWith(RobolectricTestRunner.class)
public class LabelsScreenTest {

    /**
     * The item list stays alive through each test; its item form holds the labels field checked by
     * the second test.
     */
    private ItemsListActivity list;
    /**
     * Kept so the labels screen's result can later be delivered to the list against the matching
     * intent.
     */
    private Intent request;
    private LabelsListActivity labels;

    @Before
    public void setUp() throws Exception {
        list = UiTestSupport.startItemsList();
        list.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.activity_itemslist_menu_labels));
        request = shadowOf(list).getNextStartedActivity();
        assertEquals(LabelsListActivity.class.getName(), request.getComponent().getClassName());
        labels = Robolectric.buildActivity(LabelsListActivity.class).setup().get();
        idle();
    }

    /**
     * Types into the first EditText in the dialog's view tree, skipped when text is null as for a
     * delete confirmation, then presses the positive button.
     */
    private static void answer(AlertDialog dialog, String text) {
        if (text != null) {
            find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Builds a new row view from the adapter for this position and reads its label text.
     */
    private String row(int position) {
        ListView list = labels.findViewById(R.id.fragment_labelslist_list);
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(R.id.fragment_labelslist_label)).getText().toString();
    }

    private void menu(int id) {
        labels.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id));
        idle();
    }

    /**
     * The long click selects the row first, so the context item that follows acts on it, as rename
     * and delete on row 0 show.
     */
    private void longClickThen(int position, int contextId) {
        ListView list = labels.findViewById(R.id.fragment_labelslist_list);
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, list.getAdapter().getItemId(position));
        idle();
        labels.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(contextId));
        idle();
    }

    @Test
    public void addRenameAndDeleteALabel() {
        // The screen's title is the same string as the item list's menu entry that opened it.
        assertEquals(labels.getString(R.string.activity_itemslist_menu_labels), labels.getTitle().toString());
        View empty = labels.findViewById(R.id.fragment_labelslist_empty);
        // With no labels yet, the empty view is showing.
        assertEquals(View.VISIBLE, empty.getVisibility());

        menu(R.id.fragment_labelslist_menu_add);
        answer(dialog(labels, "1"), "red");
        ListView list = labels.findViewById(R.id.fragment_labelslist_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("red", row(0));
        // One label hides the empty view again.
        assertEquals(View.GONE, empty.getVisibility());

        longClickThen(0, R.id.fragment_labelslist_menu_rename);
        answer(dialog(labels, "2"), "blue");
        assertEquals("blue", row(0));

        longClickThen(0, R.id.fragment_labelslist_menu_delete);
        // A delete confirmation has no text field, hence null.
        answer(dialog(labels, "60"), null);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    /** Taps the label field of the list's item form. */
    private void tapLabelsField() {
        // Each form child carries its column index as id; the child matching the TAGS role column
        // is the label field, and its second child is the tappable input.
        ViewGroup form = list.findViewById(R.id.fragment_itemdetail_form);
        int tags = list.getInventory().getSession().indexOfRole(Template.ColumnRole.TAGS);
        for (int i = 0; i < form.getChildCount(); i++) {
            if (form.getChildAt(i).getId() == tags) {
                ((ViewGroup) form.getChildAt(i)).getChildAt(1).performClick();
            }
        }
    }

    @Test
    public void labelsAddedHereAreOfferedInTheItemForm() {
        // Searching A-1 first makes the add button open the item form for that key.
        UiTestSupport.search(list, "A-1");
        list.findViewById(R.id.fragment_itemslist_add).performClick();
        idle();
        tapLabelsField();
        // The picker is opened and cancelled once before any label exists, so the final count
        // shows the form picks up labels added afterwards.
        dialog(list, "1").cancel();

        menu(R.id.fragment_labelslist_menu_add);
        answer(dialog(labels, "1"), "Paint");
        // Delivers the labels screen's result to the list, as when the user returns from it.
        shadowOf(list).receiveResult(request, Activity.RESULT_OK, null);
        idle();
        tapLabelsField();
        // Exactly one entry, the "Paint" label just added.
        assertEquals(1, dialog(list, "1001").getListView().getCount());
    }
}
