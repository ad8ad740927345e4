/*
 * Robolectric tests that run TemplateFormController against the app's SQLite database. Each test
 * gets a fresh bare Activity and controller in setUp, and tearDown closes that controller. Tests
 * save items through row accessors, then check the result two ways: through the controller's
 * loaders, and through raw SQL via the query helper. Table names come from the session's current
 * template, so the SQL follows whatever template is loaded. The template test clears the
 * AppStatics caches of DatabaseSession and InventoryTemplate so that a new controller has to
 * rebuild its session.
 */
package com.milerio.inventory.android.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.os.Parcel;

import com.milerio.AppStatics;
import com.milerio.commons.registry.DataSession;
import com.milerio.commons.registry.Record;
import com.milerio.inventory.android.InventoryItem;
import com.milerio.inventory.android.InventoryList;
import com.milerio.inventory.model.Condition;
import com.milerio.inventory.model.Condition.ConditionOperator;
import com.milerio.inventory.model.ConditionBuilder;
import com.milerio.inventory.model.DefaultTemplate;
import com.milerio.inventory.model.ItemSource.ItemHolder;
import com.milerio.inventory.model.Label;
import com.milerio.inventory.model.Template.ColumnAccess;
import com.milerio.inventory.model.Template.ColumnType;
import com.milerio.inventory.model.TransferRecord;
import com.milerio.inventory.model.TransferRecord.TransferType;
import com.milerio.inventory.model.ValueAccessor;
import com.milerio.inventory.storage.ItemRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Items, labels, conditions and the template on the app's own SQLite database, as the screens call them. */
@RunWith(RobolectricTestRunner.class)
public class TemplateFormControllerTest {

    private Activity activity;
    private TemplateFormController store;

    @Before
    public void setUp() throws Exception {
        // A plain Activity is enough as the controller's context; create() runs its onCreate
        // before the controller is built.
        activity = Robolectric.buildActivity(Activity.class).create().get();
        store = new TemplateFormController(activity);
    }

    @After
    public void tearDown() throws Exception {
        // Only the controller from setUp is closed here; the template test closes its second
        // controller itself.
        store.close();
    }

    /** Values in the default template's order: key, description, quantity, note, labels, ... */
    private static ValueAccessor row(final Object... values) {
        // Indexes past the supplied values read as null, so short rows leave later columns empty;
        // row("IN", "inside", 3d) gives null for the note at 3 and the labels at 4.
        return new ValueAccessor() {
            public Object getValue(int index) {
                return index < values.length ? values[index] : null;
            }
        };
    }

    private Object query(String sql, Object... args) {
        // Arguments are bound as 1-based parameters in the order given.
        DataSession session = store.getDatabase().getEntry(sql, args.length);
        for (int i = 0; i < args.length; i++) {
            session.setValue(i + 1, args[i]);
        }
        Record record = session.getCurrentRecord();
        try {
            // Returns column 1 of the first record as a string, or null when no record matches;
            // the finally block closes the record even if reading throws.
            return record.hasNext() ? record.getString(1) : null;
        } finally {
            record.close();
        }
    }

    private int count(String sql, Object... args) {
        // Intended for COUNT(*) queries, which always return one row; a query with no row would
        // pass null to parseInt and throw.
        return Integer.parseInt((String) query(sql, args));
    }

    private String items() {
        // The items table name is derived from the session's template, so it changes when the
        // template does.
        return ItemRecord.itemsTableName(store.getSession().getTemplate());
    }

    private long id(ItemHolder<?> holder) {
        // Goes through Number so the id converts to long whatever boxed numeric type getRowId
        // returns.
        return ((Number) holder.getRowId()).longValue();
    }

    @Test
    public void savedItemReloadsWithLabelsAndIsFoundBySearchAndLabel() {
        // Labels are given as one separated string; "red; fruit" yields two labels, and Banana
        // reuses "fruit", so the label count stays at 2.
        ItemHolder<ValueAccessor> apple = store.saveItem(row("A-1", "Apple", 2d, null, "red; fruit"), null, null);
        store.saveItem(row("B-2", "Banana", 1d, null, "fruit"), null, null);

        ItemHolder<ValueAccessor> loaded = store.loadItemById(id(apple));
        assertEquals("Apple", loaded.get().getValue(1));
        ItemHolder<Label>[] labels = store.loadLabelsForItem(loaded);
        assertEquals(2, labels.length);
        assertEquals(2, store.getLabelCount());

        Cursor found = store.selectItems("app", null);
        assertEquals(1, found.getCount());
        found.close();
        // The test does not assume any label order; it picks whichever holder reads "red" and
        // passes its row id as a string filter.
        String red = labels[0].get().getText().equals("red") ? "" + labels[0].getRowId() : "" + labels[1].getRowId();
        Cursor red1 = store.selectItems(null, red);
        assertEquals(1, red1.getCount());
        red1.close();

        // saving under the row id updates the item in place
        store.saveItem(row("A-1", "Green apple", 2d, null, "red"), null, apple.getRowId());
        assertEquals(2, store.countItems(true));
        assertEquals("Green apple", store.loadItemByKey("A-1").get().getValue(1));
        assertEquals(1, store.loadLabelsForItem(store.loadItemByKey("A-1")).length);
    }

    @Test
    public void commonRangeMarksOnlyTheItemsOutsideIt() {
        store.saveItem(row("IN", "inside", 3d), null, null);
        store.saveItem(row("OUT", "outside", 9d), null, null);

        ConditionBuilder range = new ConditionBuilder();
        // Index 2 is the quantity in the default order, so the range is 0 to 4 inclusive: IN at 3
        // falls inside it and OUT at 9 falls outside.
        range.addTerm(2, ConditionOperator.EQUALS_GREATER, 0d);
        range.addTerm(2, ConditionOperator.EQUALS_LESS, 4d);
        // The true flag saves the range as the common condition, which is why no item holder is
        // passed.
        store.saveConditions(range, true);

        assertNull(query("SELECT CHECKS_STATE FROM " + items() + " WHERE KEY=?", "IN"));
        assertEquals("1", query("SELECT CHECKS_STATE FROM " + items() + " WHERE KEY=?", "OUT"));
    }

    @Test
    public void labelIsAddedRenamedAndDeleted() {
        assertEquals(0, store.getLabelCount());
        ItemHolder<Label> blue = store.saveLabel("blue", null);
        // Saving the same text again must not add a row; the count stays 1.
        store.saveLabel("blue", null);
        assertEquals(1, store.getLabelCount());
        // Passing an existing row id renames that label in place instead of creating one.
        ItemHolder<Label> azure = store.saveLabel("azure", (Long) blue.getRowId());
        assertEquals(blue.getRowId(), azure.getRowId());
        assertEquals("azure", store.loadLabels("" + blue.getRowId())[0].get().getText());

        assertTrue(store.deleteLabel(blue.getRowId()));
        assertEquals(0, store.getLabelCount());
        assertEquals(0, store.loadLabels(null).length);
    }

    @Test
    public void quantityChangeUpdatesColumnTotalAndChecksState() {
        long id = id(store.saveItem(row("A-1", "Apple", 3d), null, null));
        String column = "SELECT QUANTITY FROM " + items() + " WHERE KEY=?";
        // Reads QUANTITY before the updates, with null counted as 0, so the asserts check deltas:
        // 3 to 10 adds 7, then 10 to 4 subtracts 6, leaving total + 1.
        double total = query(column, "A-1") == null ? 0 : Double.parseDouble((String) query(column, "A-1"));

        assertTrue(store.updateQuantity(Long.valueOf(id), 2, 3d, 10d, false));
        assertEquals(10d, ((Number) store.loadItemById(id).get().getValue(2)).doubleValue(), 0);
        assertEquals(total + 7, Double.parseDouble((String) query(column, "A-1")), 0);
        assertEquals("1", query("SELECT CHECKS_STATE FROM " + items() + " WHERE KEY=?", "A-1"));

        assertTrue(store.updateQuantity(Long.valueOf(id), 2, 10d, 4d, true));
        assertEquals(total + 1, Double.parseDouble((String) query(column, "A-1")), 0);
        assertNull(query("SELECT CHECKS_STATE FROM " + items() + " WHERE KEY=?", "A-1"));
    }

    @Test
    public void deleteRemovesTheItemsLabelLinksLogAndConditions() throws Exception {
        ConditionBuilder own = new ConditionBuilder();
        own.addTerm(2, ConditionOperator.EQUALS_LESS, 5d);
        // The item gets its own condition (quantity at most 5) and one label, so each dependent
        // table holds one row for it.
        ItemHolder<ValueAccessor> saved = store.saveItem(row("A-1", "Apple", 1d, null, "red"), own, null);
        Condition loaded = store.getItemConditions(saved);
        assertNotNull(loaded.entries(2));
        // an export logs every item (TAB_SYNCHRO row with its description, FLAGGED log entries)
        ItemHolder<TransferRecord> sync = store.createRow(store.getSession().getTemplate(), "export", TransferType.EXPORT);
        assertNotNull(sync);

        String item = "" + saved.getRowId();
        String t = items();
        // The link table name is TAB_ITEMLABELS followed by the template id.
        String links = "TAB_ITEMLABELS" + store.getSession().getTemplate().getTemplateId();
        assertEquals(1, count("SELECT COUNT(*) FROM " + links + " WHERE ID_ITEM=?", item));
        assertEquals(1, count("SELECT COUNT(*) FROM " + t + "_LOG WHERE ITEM_ID=?", item));
        assertEquals(1, count("SELECT COUNT(*) FROM " + t + "_CONDITIONS WHERE ITEM_ID=?", item));

        assertTrue(store.deleteItem(saved.getRowId()));

        assertNull(store.loadItemByKey("A-1"));
        assertEquals(0, count("SELECT COUNT(*) FROM " + links + " WHERE ID_ITEM=?", item));
        assertEquals(0, count("SELECT COUNT(*) FROM " + t + "_LOG WHERE ITEM_ID=?", item));
        assertEquals(0, count("SELECT COUNT(*) FROM " + t + "_CONDITIONS WHERE ITEM_ID=?", item));
        // Deleting the item removes only its label links; the label itself survives.
        assertEquals(1, store.getLabelCount());
    }

    @Test
    public void addedFieldIsSavedReloadedAndRevertedToTheDefaults() throws Exception {
        // Column count before the edit, so the added field is expected at exactly this index.
        int defaults = store.getSession().getColumnCount();
        InventoryList list = store.getSession().createListAdapter();
        list.addRow(new DefaultTemplate().addColumn("Price", "Unit price", ColumnType.DECIMAL, null, false,
                ColumnAccess.EDITABLE));
        // The new table is created and then committed; the reload below depends on that commit.
        store.createTable(list, list.getId());
        store.finishTransaction(true);

        // 2.5 is the twelfth value, meant for the added column; the reload reads it back at index
        // defaults.
        store.saveItem(row("A-1", "Apple", 1d, null, null, null, null, null, null, null, null, 2.5d), null, null);
        // Drops the cached session and template so the next controller rebuilds them from storage
        // instead of reusing the edited ones.
        AppStatics.clear(DatabaseSession.class, InventoryTemplate.class);
        TemplateFormController reloaded = new TemplateFormController(activity);
        assertEquals(defaults + 1, reloaded.getSession().getColumnCount());
        assertEquals("Price", reloaded.getSession().getColumn(defaults).getName());
        assertEquals(2.5d, ((Number) reloaded.loadItemByKey("A-1").get().getValue(defaults)).doubleValue(), 0);

        // After the revert, a fresh controller built with cleared caches shows that the reverted
        // column count persisted.
        reloaded.revertTemplate(activity);
        assertEquals(defaults, reloaded.getSession().getColumnCount());
        AppStatics.clear(DatabaseSession.class, InventoryTemplate.class);
        assertEquals(defaults, new TemplateFormController(activity).getSession().getColumnCount());
        reloaded.close();
    }

    @Test
    public void editedTemplateSurvivesAParcelRoundTrip() {
        // The list edits happen only in memory; nothing here is written to the database.
        InventoryList list = store.getSession().createListAdapter();
        InventoryItem quantity = list.getRowAt(2);
        quantity.setLowerBound("1");
        quantity.setUpperBound("9");
        list.addRow(new DefaultTemplate().addColumn("Price", "Unit price", ColumnType.DECIMAL, null, true,
                ColumnAccess.EDITABLE).setDefaultValue("0.5"));

        Parcel parcel = Parcel.obtain();
        list.writeToParcel(parcel, 0);
        // Rewinds the parcel so CREATOR reads from the start; otherwise it would read from the end
        // of the written data.
        parcel.setDataPosition(0);
        InventoryList copy = InventoryList.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(list.getColumnCount(), copy.getColumnCount());
        assertEquals("1", copy.getRowAt(2).getLowerBoundText());
        assertEquals("9", copy.getRowAt(2).getUpperBoundText());
        InventoryItem price = copy.getRowAt(copy.getColumnCount() - 1);
        assertEquals("Price", price.getName());
        assertEquals("0.5", price.getText());
        assertTrue(price.isRequired());
        // Asserts that the copy reports flag 1, alongside the bounds, the default text and the
        // required setting checked above.
        assertTrue(copy.hasFlag((short) 1));
        assertEquals(list.countRows(true), copy.countRows(true));
        assertEquals(list.getRowsByVisibility(true).length, copy.getRowsByVisibility(true).length);
    }
}
