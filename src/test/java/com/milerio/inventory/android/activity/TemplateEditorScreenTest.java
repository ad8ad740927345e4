package com.milerio.inventory.android.activity;

import static com.milerio.inventory.android.activity.UiTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.milerio.inventory.R;
import com.milerio.inventory.android.storage.TemplateFormController;
import com.milerio.inventory.android.view.TemplateComboBox;
import com.milerio.inventory.android.view.TemplateFormView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

/** The template editor, reached from the item list's menu: add, move, save, revert. */
@RunWith(RobolectricTestRunner.class)
public class TemplateEditorScreenTest {

    private ActivityController<ItemsListActivity> list;
    private TemplateFieldsListActivity editor;
    private Intent request;

    @Before
    public void setUp() throws Exception {
        UiTestSupport.resetStore();
        UiTestSupport.startItemsList();
        list = Robolectric.buildActivity(ItemsListActivity.class, UiTestSupport.launcher()).setup();
        idle();
        openEditor();
    }

    @After
    public void tearDown() throws Exception {
        UiTestSupport.resetPlatform();
    }

    private void openEditor() {
        list.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.activity_itemslist_menu_template_editor));
        request = shadowOf(list.get()).getNextStartedActivityForResult().intent;
        assertEquals(TemplateFieldsListActivity.class.getName(), request.getComponent().getClassName());
        list.pause();
        editor = Robolectric.buildActivity(TemplateFieldsListActivity.class, request).setup().get();
        idle();
    }

    private void click(int id) {
        editor.findViewById(id).performClick();
        idle();
    }

    private void addField(String name) {
        addField(name, null);
    }

    /** Adds a field with this name and, unless null, this type (chosen in the type list). */
    private void addField(String name, String type) {
        click(R.id.fragment_templatefieldslist_btn_add);
        ViewGroup field = editor.findViewById(R.id.fragment_templatefielddetail_form_name);
        ((EditText) field.getChildAt(1)).setText(name);
        if (type != null) {
            Spinner types = UiTestSupport.find(editor.findViewById(R.id.fragment_templatefielddetail_form_type), Spinner.class);
            TemplateComboBox.ComboBoxAdapter options = (TemplateComboBox.ComboBoxAdapter) types.getAdapter();
            for (int i = 0; i < types.getCount(); i++) {
                if (options.getItemAt(i) != null && type.equals(options.getItemAt(i).getValue2())) {
                    types.setSelection(i);
                }
            }
            idle();
        }
        click(R.id.fragment_detail_btn_save);
    }

    private void context(int position, int id) {
        ListView fields = editor.findViewById(R.id.fragment_templatefieldslist_list);
        fields.performItemClick(null, position, fields.getAdapter().getItemId(position));
        idle();
        editor.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(id));
        idle();
    }

    /** Saves the fields; the demo edition's notice is answered with Cancel, which finishes. */
    private void saveTemplate() {
        click(R.id.fragment_templatefieldslist_btn_save);
        UiTestSupport.dialog(editor, "35").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
    }

    /** The titles of the item form's fields, after the list got the editor's result. */
    private String formTitles() {
        shadowOf(list.get()).receiveResult(request, Activity.RESULT_OK, null);
        list.resume();
        idle();
        TemplateFormView form = list.get().findViewById(R.id.fragment_itemdetail_form);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < form.getChildCount(); i++) {
            titles.append(((TextView) ((ViewGroup) form.getChildAt(i)).getChildAt(0)).getText()).append('|');
        }
        return titles.toString();
    }

    @Test
    public void addMoveAndSaveAFieldThenTheFormShowsIt() {
        int count = editor.getTemplate().getColumnCount();
        addField("Colour code");
        assertEquals(count + 1, editor.getTemplate().getColumnCount());
        ListView fields = editor.findViewById(R.id.fragment_templatefieldslist_list);
        int last = fields.getAdapter().getCount() - 1;
        assertEquals("Colour code", name(fields, last));

        context(last, R.id.fragment_templatefieldslist_menu_move_up);
        assertEquals("Colour code", name(fields, last - 1));
        String below = name(fields, last);

        saveTemplate();
        String titles = formTitles();
        assertTrue(titles, titles.contains("Colour code|" + below + "|"));
    }

    private static String name(ListView fields, int position) {
        TextView name = fields.getAdapter().getView(position, null, fields).findViewById(R.id.fragment_itemslist_item_field1);
        return name.getText().toString();
    }

    @Test
    public void revertToTheDefaultFields() {
        int count = editor.getTemplate().getColumnCount();
        addField("Colour code");
        saveTemplate();
        formTitles();

        openEditor();
        assertEquals(count + 1, editor.getTemplate().getColumnCount());
        editor.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.fragment_templatefields_list_menu_revert));
        UiTestSupport.dialog(editor, "100").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(count, editor.getTemplate().getColumnCount());
        assertTrue(!formTitles().contains("Colour code"));
    }

    @Test
    public void imageFieldTakesAPictureFromTheGallery() {
        addField("Photo", "IMAGEFILE");
        saveTemplate();
        formTitles();

        ItemsListActivity items = list.get();
        SearchView search = (SearchView) ((ViewGroup) items.findViewById(R.id.fragment_itemslist_panel)).getChildAt(0);
        search.setQuery("A-1", false);
        idle();
        items.findViewById(R.id.fragment_itemslist_add).performClick();
        idle();
        TemplateFormView form = items.findViewById(R.id.fragment_itemdetail_form);
        int column = items.getInventory().getSession().getColumnCount() - 1;
        for (int i = 0; i < items.getInventory().getSession().getColumnCount(); i++) {
            if ("Photo".equals(items.getInventory().getSession().getColumn(i).getName())) {
                column = i;
            }
        }
        View photo = null;
        for (int i = 0; i < form.getChildCount(); i++) {
            if (form.getChildAt(i).getId() == column) {
                photo = form.getChildAt(i);
            }
        }
        photo.findViewById(R.id.template_field_image_action_gallery).performClick();
        idle();

        ShadowActivity.IntentForResult pick = shadowOf(items).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Uri image = Uri.parse("content://com.example.pictures/images/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(items.getContentResolver()).registerInputStreamSupplier(image, () -> new ByteArrayInputStream(png.toByteArray()));
        list.pause();
        shadowOf(items).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        list.resume();
        idle();
        items.findViewById(R.id.fragment_detail_btn_save).performClick();
        idle();

        TemplateFormController store = new TemplateFormController(items);
        assertEquals(image.toString(), String.valueOf(store.loadItemByKey("A-1").get().getValue(column)));
        store.close();
    }
}
