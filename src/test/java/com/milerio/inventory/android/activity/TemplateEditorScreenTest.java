/*
 * Opens the template editor from the item list's menu, drives its field list and field detail
 * form, then returns the editor's result to a paused list and inspects the list's item form. The
 * list is kept as an ActivityController so it can be paused while the editor or a picker is in
 * front and resumed after receiving a result; openEditor can be called again to reopen the editor
 * on the saved template. Helpers add a field with an optional type and value list, run context
 * actions on a field row, save through the demo notice, and find form fields by column name. The
 * tests cover moving fields, text surviving recreation, a country-less locale, the market link,
 * reverting, image pickers and camera, a lone minus sign, and saving and reloading every field
 * type.
 */
package com.milerio.inventory.android.activity;

import static com.milerio.inventory.android.activity.UiTestSupport.idle;
import static com.milerio.inventory.android.activity.UiTestSupport.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.milerio.inventory.R;
import com.milerio.inventory.android.storage.InventoryTemplate;
import com.milerio.inventory.android.storage.TemplateFormController;
import com.milerio.inventory.android.view.FormField;
import com.milerio.inventory.android.view.TemplateComboBox;
import com.milerio.inventory.android.view.TemplateFormView;
import com.milerio.inventory.model.Template;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The template editor, reached from the item list's menu: add, move, save, revert; the item form of the fields it adds. */
@RunWith(RobolectricTestRunner.class)
public class TemplateEditorScreenTest {

    /**
     * A controller rather than an activity, so the list can be paused and resumed around results.
     */
    private ActivityController<ItemsListActivity> list;
    private TemplateFieldsListActivity editor;
    /**
     * Kept so the editor can be recreated mid-edit.
     */
    private ActivityController<TemplateFieldsListActivity> editorScreen;
    /**
     * Intent that started the current editor; formTitles delivers the editor's result against it.
     */
    private Intent request;

    @Before
    public void setUp() throws Exception {
        // The activity this returns is discarded; the list under test is the one built next from
        // the launcher intent.
        UiTestSupport.startItemsList();
        list = Robolectric.buildActivity(ItemsListActivity.class, UiTestSupport.launcher()).setup();
        idle();
        openEditor();
    }

    private void openEditor() {
        list.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.activity_itemslist_menu_template_editor));
        request = shadowOf(list.get()).getNextStartedActivityForResult().intent;
        assertEquals(TemplateFieldsListActivity.class.getName(), request.getComponent().getClassName());
        // The list is paused while the editor is in front, as on a device; formTitles resumes it.
        list.pause();
        editorScreen = Robolectric.buildActivity(TemplateFieldsListActivity.class, request).setup();
        editor = editorScreen.get();
        idle();
    }

    private void click(int id) {
        editor.findViewById(id).performClick();
        idle();
    }

    private void addField(String name) {
        addField(name, null);
    }

    private void addField(String name, String type) {
        addField(name, type, null);
    }

    /** Adds a field with this name and, unless null, this type (chosen in the type list) and value list. */
    private void addField(String name, String type, String values) {
        click(R.id.fragment_templatefieldslist_btn_add);
        // A detail row's second child is its input, the first being its title.
        ViewGroup field = editor.findViewById(R.id.fragment_templatefielddetail_form_name);
        ((EditText) field.getChildAt(1)).setText(name);
        if (type != null) {
            Spinner types = UiTestSupport.find(editor.findViewById(R.id.fragment_templatefielddetail_form_type), Spinner.class);
            TemplateComboBox.ComboBoxAdapter options = (TemplateComboBox.ComboBoxAdapter) types.getAdapter();
            // Selects the spinner entry whose value equals type; null entries are skipped, and an
            // unknown type leaves the selection unchanged.
            for (int i = 0; i < types.getCount(); i++) {
                if (options.getItemAt(i) != null && type.equals(options.getItemAt(i).getValue())) {
                    types.setSelection(i);
                }
            }
            // Idling lets the type change take effect in the form before values are typed and
            // saved.
            idle();
        }
        if (values != null) {
            ((EditText) ((ViewGroup) editor.findViewById(R.id.fragment_templatefielddetail_form_values)).getChildAt(1)).setText(values);
        }
        // The detail's save adds the field to the editor's template, raising its column count by
        // one.
        click(R.id.fragment_detail_btn_save);
    }

    private void context(int position, int id) {
        ListView fields = editor.findViewById(R.id.fragment_templatefieldslist_list);
        // An item click selects the row that the following context item acts on.
        fields.performItemClick(null, position, fields.getAdapter().getItemId(position));
        idle();
        editor.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(id));
        idle();
    }

    /** Saves the fields; the demo edition's notice is answered with Cancel, which finishes. */
    private void saveTemplate() {
        click(R.id.fragment_templatefieldslist_btn_save);
        // The negative button on the notice lets saving go through and finishes the editor with
        // RESULT_OK.
        UiTestSupport.dialog(editor, "35").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
    }

    /** The titles of the item form's fields, after the list got the editor's result. */
    private String formTitles() {
        // Delivers the editor's result against the same request intent, then resumes the list so
        // its form is rebuilt.
        shadowOf(list.get()).receiveResult(request, Activity.RESULT_OK, null);
        list.resume();
        idle();
        TemplateFormView form = list.get().findViewById(R.id.fragment_itemdetail_form);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < form.getChildCount(); i++) {
            // Each form child's first child is its title; joining titles with '|' lets a contains
            // check prove two fields are adjacent and in order.
            titles.append(((TextView) ((ViewGroup) form.getChildAt(i)).getChildAt(0)).getText()).append('|');
        }
        return titles.toString();
    }

    @Test
    public void addMoveAndSaveAFieldThenTheFormShowsIt() {
        assertEquals(editor.getString(R.string.activity_itemslist_menu_template_editor), editor.getTitle().toString());
        int count = editor.getTemplate().getColumnCount();
        addField("Colour code");
        assertEquals(count + 1, editor.getTemplate().getColumnCount());
        ListView fields = editor.findViewById(R.id.fragment_templatefieldslist_list);
        int last = fields.getAdapter().getCount() - 1;
        assertEquals("Colour code", name(fields, last));

        // Moving the last row up puts it at last - 1, and the former penultimate row, captured as
        // below, becomes the last.
        context(last, R.id.fragment_templatefieldslist_menu_move_up);
        assertEquals("Colour code", name(fields, last - 1));
        String below = name(fields, last);

        saveTemplate();
        String titles = formTitles();
        // The item form keeps the editor's order: "Colour code" directly followed by the field
        // that was below it.
        assertTrue(titles, titles.contains("Colour code|" + below + "|"));
    }

    private static String name(ListView fields, int position) {
        // Builds a fresh row view and reads its first text field, the field's name.
        TextView name = fields.getAdapter().getView(position, null, fields).findViewById(R.id.fragment_itemslist_item_field1);
        return name.getText().toString();
    }

    private EditText detailInput(int id) {
        return (EditText) ((ViewGroup) editor.findViewById(id)).getChildAt(1);
    }

    @Test
    public void aDescriptionTypedBeforeTheScreenTurnsStaysWhenTheNameChanges() {
        addField("Colour code");
        ListView fields = editor.findViewById(R.id.fragment_templatefieldslist_list);
        context(fields.getAdapter().getCount() - 1, R.id.fragment_templatefieldslist_menu_edit);
        detailInput(R.id.fragment_templatefielddetail_form_desc).setText("Shade of the paint");

        // Recreating between typing the description and changing the name checks that the typed
        // description survives both.
        editorScreen.recreate();
        editor = editorScreen.get();
        idle();
        detailInput(R.id.fragment_templatefielddetail_form_name).setText("Colour");
        assertEquals("Shade of the paint", detailInput(R.id.fragment_templatefielddetail_form_desc).getText().toString());
    }

    @Test
    public void aPriceFieldIsAddedWhenTheLanguageHasNoCountry() {
        Locale locale = Locale.getDefault();
        // Locale.ENGLISH has a language but no country; the finally block restores the default for
        // later tests.
        Locale.setDefault(Locale.ENGLISH);
        try {
            int count = editor.getTemplate().getColumnCount();
            addField("Cost", "PRICE");
            assertEquals(count + 1, editor.getTemplate().getColumnCount());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void demoNoticeOkOpensTheMarketLinkWhileBillingIsOff() {
        // the host's networks (mobile connected) get the names Android gives them
        for (NetworkInfo network : editor.getSystemService(ConnectivityManager.class).getAllNetworkInfo()) {
            ReflectionHelpers.setField(network, "mTypeName", network.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
        addField("Colour");
        click(R.id.fragment_templatefieldslist_btn_save);
        // The positive button on the demo notice opens the market link instead of saving.
        UiTestSupport.dialog(editor, "35").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent market = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The opened URI is exactly the market string resource.
        assertEquals(editor.getString(R.string.commons_full_version_market), market.getDataString());
    }

    @Test
    public void revertToTheDefaultFields() {
        int count = editor.getTemplate().getColumnCount();
        addField("Colour code");
        saveTemplate();
        // Delivering the result makes the list take the saved template before the editor is
        // reopened.
        formTitles();

        // The reopened editor shows the saved template, one column more than at the start.
        openEditor();
        assertEquals(count + 1, editor.getTemplate().getColumnCount());
        editor.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.fragment_templatefields_list_menu_revert));
        UiTestSupport.dialog(editor, "100").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(count, editor.getTemplate().getColumnCount());
        // After revert's result reaches the list, its form no longer shows the added field.
        assertTrue(!formTitles().contains("Colour code"));
    }

    @Test
    public void revertBringsBackADeletedBuiltInField() {
        ListView fields = editor.findViewById(R.id.fragment_templatefieldslist_list);
        int shown = fields.getAdapter().getCount();
        // Row 1 is a built-in field of the starting template; its name is kept to check where
        // revert puts it.
        String description = name(fields, 1);
        context(1, R.id.fragment_templatefieldslist_menu_delete);
        UiTestSupport.press(UiTestSupport.dialog(editor, "70"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(shown - 1, fields.getAdapter().getCount());
        saveTemplate();
        formTitles();

        openEditor();
        editor.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.fragment_templatefields_list_menu_revert));
        UiTestSupport.press(UiTestSupport.dialog(editor, "100"), DialogInterface.BUTTON_POSITIVE);
        // The list view is looked up again because openEditor built a new editor instance.
        fields = editor.findViewById(R.id.fragment_templatefieldslist_list);
        assertEquals(shown, fields.getAdapter().getCount());
        // The deleted built-in field is back at its old position.
        assertEquals(description, name(fields, 1));
    }

    @Test
    public void imageFieldTakesAPictureFromTheGallery() {
        addField("Photo", "IMAGEFILE");
        saveTemplate();
        formTitles();

        ItemsListActivity items = list.get();
        search(items, "A-1");
        items.findViewById(R.id.fragment_itemslist_add).performClick();
        idle();
        // A form field's id is its column index, used below to read the stored value.
        View photo = field(items, "Photo");
        int column = photo.getId();
        photo.findViewById(R.id.template_field_image_action_gallery).performClick();
        idle();

        ShadowActivity.IntentForResult pick = shadowOf(items).getNextStartedActivityForResult();
        // The gallery action starts a chooser whose EXTRA_INTENT wraps an ACTION_OPEN_DOCUMENT
        // request.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Uri image = Uri.parse("content://com.example.pictures/images/7");
        // An 8 by 8 PNG is registered as the stream the content resolver serves for that URI, so
        // the form can read the picked picture.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(items.getContentResolver()).registerInputStreamSupplier(image, () -> new ByteArrayInputStream(png.toByteArray()));
        // Pausing and resuming around receiveResult mirrors the list coming back from the picker.
        list.pause();
        shadowOf(items).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        list.resume();
        idle();
        items.findViewById(R.id.fragment_detail_btn_save).performClick();
        idle();

        TemplateFormController store = new TemplateFormController(items);
        // The stored value is the picked URI as a string, not the image bytes.
        assertEquals(image.toString(), String.valueOf(store.loadItemByKey("A-1").get().getValue(column)));
        store.close();
    }

    @Test
    public void aDecimalFieldLeftWithOnlyTheSignIsNotStoredAsAMadeUpNumber() {
        addField("Weight", "DECIMAL");
        saveTemplate();
        formTitles();

        ItemsListActivity items = list.get();
        search(items, "A-1");
        tap(items.findViewById(R.id.fragment_itemslist_add));
        int column = field(items, "Weight").getId();
        // Only a minus sign is typed; saving must store null rather than a number made from it.
        UiTestSupport.find(field(items, "Weight"), EditText.class).setText("-");
        tap(items.findViewById(R.id.fragment_detail_btn_save));

        TemplateFormController store = new TemplateFormController(items);
        assertEquals(null, store.loadItemByKey("A-1").get().getValue(column));
        store.close();
    }

    /** The item form's field of the column with this name (a field's id is its column). */
    private static ViewGroup field(ItemsListActivity items, String name) {
        TemplateFormView form = items.findViewById(R.id.fragment_itemdetail_form);
        for (int i = 0; i < form.getChildCount(); i++) {
            // The child's id is a column index; its column name from the session is compared with
            // the name asked for.
            int column = form.getChildAt(i).getId();
            if (name.equals(items.getInventory().getSession().getColumn(column).getName())) {
                return (ViewGroup) form.getChildAt(i);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /**
     * FormField.getValue gives the field's typed value, such as Number, Calendar or byte[], not
     * its text.
     */
    private static Object value(ItemsListActivity items, String name) {
        return ((FormField<?>) field(items, name)).getValue();
    }

    private static void tap(View view) {
        view.performClick();
        idle();
    }

    /** Taps the field's camera button and returns the camera's result with this data. */
    private Intent takePicture(ItemsListActivity items, View field, int request, Intent data) {
        tap(field.findViewById(R.id.template_field_image_action_photo));
        // The camera request code tells the two image kinds apart, as the caller's 1001 and 1002
        // show.
        ShadowActivity.IntentForResult camera = shadowOf(items).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(request, camera.requestCode);
        // Pause, result and resume mirror the list coming back from the camera.
        list.pause();
        shadowOf(items).receiveResult(camera.intent, Activity.RESULT_OK, data);
        list.resume();
        idle();
        // The camera intent is returned so the caller can read the output URI it offered.
        return camera.intent;
    }

    @Test
    public void everyFieldTypeSavesAndReloadsInTheItemForm() {
        // One field per type; MULTIPLE_VALUE takes its options as a semicolon-separated list, here
        // S, M and L.
        addField("Count", "INTEGER");
        addField("Weight", "DECIMAL");
        addField("Bought", "DATE");
        addField("Checked", "BOOLEAN");
        addField("Size", "MULTIPLE_VALUE", "S;M;L");
        addField("Shade", "COLOR");
        addField("Thumbnail", "IMAGE");
        addField("Picture", "IMAGEFILE");
        saveTemplate();
        formTitles();

        ItemsListActivity items = list.get();
        search(items, "A-1");
        tap(items.findViewById(R.id.fragment_itemslist_add));
        InventoryTemplate session = items.getInventory().getSession();
        // Built-in columns are found by role and their names read from the session, since the form
        // is searched by name.
        String description = session.getColumn(session.indexOfRole(Template.ColumnRole.DESCRIPTION)).getName();
        // The column at the first primary index is the one carrying the quantity buttons used
        // below.
        String quantity = session.getColumn(session.getPrimaryIndexes()[0]).getName();
        String labels = session.getColumn(session.indexOfRole(Template.ColumnRole.TAGS)).getName();

        UiTestSupport.find(field(items, description), EditText.class).setText("Blue pen");
        UiTestSupport.find(field(items, "Count"), EditText.class).setText("12");
        UiTestSupport.find(field(items, "Weight"), EditText.class).setText("2.5");
        tap(UiTestSupport.find(field(items, "Bought"), EditText.class));
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // 29 February 2024 is a leap day, so the reload checks that the exact date is kept.
        date.updateDate(2024, Calendar.FEBRUARY, 29);
        tap(date.getButton(DialogInterface.BUTTON_POSITIVE));
        tap(UiTestSupport.find(field(items, "Checked"), CheckBox.class));
        TemplateComboBox size = (TemplateComboBox) field(items, "Size");
        // positionOf maps the option text to its spinner position.
        UiTestSupport.find(size, Spinner.class).setSelection(size.getAdapter().positionOf("M"));
        idle();
        tap(UiTestSupport.find(field(items, "Shade"), EditText.class));
        AlertDialog colour = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) colour.findViewById(R.id.red_value)).setText("255");
        tap(colour.getButton(DialogInterface.BUTTON_POSITIVE));

        // Quantity buttons: zero, +1, +1, -1, then "ask" adds 4 with the dialog's plus button.
        View count = field(items, quantity);
        // Zero gives 0, +1 and +1 give 2, -1 gives 1, and the ask dialog's plus button adds 4,
        // giving the 5.0 checked after the reload.
        tap(count.findViewById(R.id.template_field_quantity_btn_zero));
        tap(count.findViewById(R.id.template_field_quantity_btn_incr));
        tap(count.findViewById(R.id.template_field_quantity_btn_incr));
        tap(count.findViewById(R.id.template_field_quantity_btn_decr));
        tap(count.findViewById(R.id.template_field_quantity_btn_ask));
        AlertDialog ask = UiTestSupport.dialog(items, "3");
        UiTestSupport.find(ask.getWindow().getDecorView(), EditText.class).setText("4");
        tap(ask.getButton(DialogInterface.BUTTON_NEUTRAL));

        tap(UiTestSupport.find(field(items, labels), EditText.class));
        AlertDialog label = UiTestSupport.dialog(items, "1");
        UiTestSupport.find(label.getWindow().getDecorView(), EditText.class).setText("red");
        tap(label.getButton(DialogInterface.BUTTON_POSITIVE));

        // The camera's thumbnail (request 1001) and the camera's file (request 1002). On a device the
        // public Pictures folder lies in the external storage that the FileProvider shares.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        // The thumbnail camera returns a bitmap in the "data" extra, later stored as non-empty
        // bytes.
        takePicture(items, field(items, "Thumbnail"), 1001, new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        // The file camera returns empty data; the picture is expected at the EXTRA_OUTPUT URI of
        // its request.
        Intent camera = takePicture(items, field(items, "Picture"), 1002, new Intent());
        Uri file = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(file);

        tap(items.findViewById(R.id.fragment_detail_btn_save));
        // Back leaves the form; searching an empty string then lists every item, so the saved one
        // is row 0.
        items.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();

        // Reopened from the list (long click), the form shows what was stored.
        search(items, "");
        ListView rows = items.findViewById(R.id.fragment_itemslist_list);
        // A long click reopens the stored item in the form, so the asserts read reloaded values.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, rows.getAdapter().getItemId(0));
        idle();
        assertEquals("Blue pen", value(items, description));
        // Numeric values are compared through Number, whatever boxed type the field returns.
        assertEquals(12L, ((Number) value(items, "Count")).longValue());
        assertEquals(2.5, ((Number) value(items, "Weight")).doubleValue(), 0);
        Calendar bought = (Calendar) value(items, "Bought");
        assertEquals(2024, bought.get(Calendar.YEAR));
        assertEquals(Calendar.FEBRUARY, bought.get(Calendar.MONTH));
        assertEquals(29, bought.get(Calendar.DAY_OF_MONTH));
        assertEquals(Boolean.TRUE, value(items, "Checked"));
        assertEquals("M", value(items, "Size"));
        assertEquals("#FFFF0000", value(items, "Shade"));
        assertEquals(5.0, ((Number) value(items, quantity)).doubleValue(), 0);
        assertEquals("red", UiTestSupport.find(field(items, labels), EditText.class).getText().toString());
        assertTrue(((byte[]) value(items, "Thumbnail")).length > 0);
        // The picture field holds the very URI the camera was asked to write to.
        assertEquals(file, value(items, "Picture"));
    }
}
