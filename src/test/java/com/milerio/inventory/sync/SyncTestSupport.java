package com.milerio.inventory.sync;

import android.app.Activity;

import com.milerio.inventory.android.storage.TemplateFormController;
import com.milerio.inventory.model.ItemSource.ItemHolder;
import com.milerio.inventory.model.ValueAccessor;

import org.robolectric.Robolectric;

/** Shared set-up of the sync tests: a fresh database and local items saved as the item form does. */
public class SyncTestSupport {

    /** An activity of this test's application, whose database starts empty (see AppStatics). */
    public static Activity freshStore() {
        return Robolectric.buildActivity(Activity.class).create().get();
    }

    /** Saves or updates the item with this key (key, description, quantity, note). */
    public static void save(Activity activity, String key, String description, double quantity, String note) {
        // Each helper opens its own store and closes it before returning, so calls can be mixed in
        // any order on one activity.
        TemplateFormController store = new TemplateFormController(activity);
        ItemHolder<ValueAccessor> old = store.loadItemByKey(key);
        // Values by column index: 0 key, 1 description, 2 quantity, 3 note; any higher index reads
        // as null.
        final Object[] values = { key, description, quantity, note };
        ValueAccessor item = new ValueAccessor() {
            public Object getValue(int index) {
                return index < values.length ? values[index] : null;
            }
        };
        // Passing the existing row id updates that row instead of adding a second item with the
        // same key; a null result means nothing was saved.
        if (store.saveItem(item, null, old == null ? null : old.getRowId()) == null) {
            throw new AssertionError("item " + key + " not saved");
        }
        store.close();
    }

    /** The description of the item with this key, or null if there is none. */
    public static Object description(Activity activity, String key) {
        TemplateFormController store = new TemplateFormController(activity);
        try {
            ItemHolder<ValueAccessor> item = store.loadItemByKey(key);
            // Index 1 is the description, as laid out in save.
            return item == null ? null : item.get().getValue(1);
        } finally {
            store.close();
        }
    }

    /**
     * The number of items in the store, as countItems(true) reports it.
     */
    public static int count(Activity activity) {
        TemplateFormController store = new TemplateFormController(activity);
        try {
            return store.countItems(true);
        } finally {
            store.close();
        }
    }

    /**
     * Deletes the item with this key; the key must exist, since a missing item gives null and the
     * getRowId call then throws.
     */
    public static void delete(Activity activity, String key) {
        TemplateFormController store = new TemplateFormController(activity);
        store.deleteItem(store.loadItemByKey(key).getRowId());
        store.close();
    }
}
