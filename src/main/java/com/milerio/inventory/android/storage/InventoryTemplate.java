/*
 * Holds the one current inventory template for the application and presents it as a Template,
 * along with cached key, description and total-quantity column positions. On first request it
 * opens a database session and takes the first stored template, or creates one from
 * DefaultTemplate when none exists. It renames the standard columns of a template whose
 * last-modified value is 0, loads the field-group conditions for "commons", and closes the
 * session. Later code can swap in another record with setTemplate, which keeps the earlier cached
 * indexes and marks the instance as replaced.
 */
package com.milerio.inventory.android.storage;

import android.content.Context;
import android.preference.PreferenceManager;

import com.milerio.android.TApplication;
import com.milerio.commons.registry.LazyEnumeration;
import com.milerio.inventory.R;
import com.milerio.inventory.android.ApplicationInventory;
import com.milerio.inventory.android.InventoryList;
import com.milerio.inventory.model.ColumnDefinitions;
import com.milerio.inventory.model.Condition;
import com.milerio.inventory.model.DefaultTemplate.DefaultColumn;
import com.milerio.inventory.model.ItemSource.ItemHolder;
import com.milerio.inventory.model.Template;
import com.milerio.inventory.storage.ConditionTable;
import com.milerio.inventory.storage.TemplateRecord;

public class InventoryTemplate implements Template {

    private static InventoryTemplate instance;

    public static InventoryTemplate getInstance(Context context) {
        if (instance == null) {
            // A session is opened only while nothing is cached, and the finally block closes it
            // whether loading succeeds or throws.
            DatabaseSession db = new DatabaseSession(context);
            TemplateRecord toSetTemplate = null;
            Condition fieldGroup = null;
            try {

                // Get the first available template
                LazyEnumeration<ItemHolder<Template>> allTemplate = db.listAll();
                // On an empty store, passing a null key makes DatabaseSession.newInstance return
                // before it calls back into InventoryTemplate.
                if (!allTemplate.hasMoreElements()) {
                    // Create query
                    toSetTemplate = db.newInstance(new DefaultTemplate(context), null);
                } else {
                    // Read first template
                    toSetTemplate = (TemplateRecord) allTemplate.nextElement();

                    // Check if default
                    for (int i = 0; toSetTemplate.getLastModified() == 0l && i < toSetTemplate.getColumnCount(); i++) {
                        // The loop condition checks getLastModified on every pass, so defaults are
                        // applied to all columns only when that value is 0; any other value skips
                        // the loop entirely.
                        applyDefaults(context, toSetTemplate.getColumn(i));
                    }
                }

                // Only the first template is used, so the rest of the enumeration is discarded.
                allTemplate.discardRemaining();

                // Get field group
                fieldGroup = ConditionTable.loadConditions(db.getDatabase(), toSetTemplate, "commons");

            } catch (Throwable e) {
                // Any Throwable is logged and swallowed, so callers get null instead of an
                // exception when the store cannot be read.
                TApplication.logException("Error while reading template", e);
            } finally {
                db.close();
            }

            // After a failure the template may be null; nothing is cached then, so the next call
            // reads the store again.
            if (toSetTemplate != null) {
                // fieldGroup is stored as loaded, and it stays null if the condition load threw
                // after the template was read.
                instance = new InventoryTemplate().setTemplate(toSetTemplate).setFieldGroup(fieldGroup);
            }
        }

        return instance;
    }

    private TemplateRecord template;
    private int keyIndex, descriptionIndex, totalQuantityIndex;

    private Condition fieldGroup;

    private InventoryTemplate() {
        super();
    }

    public int[] getPrimaryIndexes() {
        // Quantity columns serve as the primary indexes and expiration-date columns as the
        // secondary ones; both are asked of the record on each call.
        return template.getQuantityIndexes();
    }

    public int[] getSecondaryIndexes() {
        return template.getDateExpirationIndexes();
    }

    public InventoryList createListAdapter() {
        return new InventoryList(template.getTemplateId(), template, fieldGroup);
    }

    public TemplateRecord getTemplate() {
        return template;
    }

    public Condition getFieldGroup() {
        return fieldGroup;
    }

    protected InventoryTemplate setFieldGroup(Condition fieldGroup) {
        this.fieldGroup = fieldGroup;
        return this;
    }

    /**
     * False after the first setTemplate and true after any later one.
     */
    protected boolean replaced;

    protected InventoryTemplate setTemplate(TemplateRecord newTemplate) {
        // Role indexes are computed only for the first record. A replacement keeps the old
        // keyIndex, descriptionIndex and totalQuantityIndex until the setters below recompute
        // them.
        if (template == null) {
            keyIndex = newTemplate.indexOfRole(Template.ColumnRole.KEY);
            descriptionIndex = newTemplate.indexOfRole(Template.ColumnRole.DESCRIPTION);
            totalQuantityIndex = newTemplate.indexOfRole(Template.ColumnRole.TOTAL_QUANTITY);
            replaced = false;
        } else {
            replaced = true;
        }
        template = newTemplate;
        return this;
    }

    public int getCount() {
        return template.getSortIndex();
    }

    @Override
    public Column getColumn(int index) {
        // Delegates to getField, so callers receive the record's DefaultColumn for that index.
        return getField(index);
    }

    @Override
    public String getName() {
        return template.getName();
    }

    @Override
    public int indexOfRole(ColumnRole role) {
        return template.indexOfRole(role);
    }

    @Override
    public int getColumnCount() {
        return template.getColumnCount();
    }

    public DefaultColumn getField(int index) {
        return template.getColumn(index);
    }

    /**
     * Applies the default name, title and default value of a standard column.
     */
    private static boolean applyDefaults(Context context, DefaultColumn column) {

        // Retrieve resources
        final int titleId, sourceId;

        // The QUANTITY type is tested before the role switch, so a quantity column gets the
        // quantity texts whatever its role.
        if (column.getType() == Template.ColumnType.QUANTITY) {
            sourceId = R.string.default_template_quantity_name;
            titleId = R.string.default_template_quantity_desc;

            // When no default value: 1
            if (column.getDefaultValue() == null) {
                column.setDefaultValue(Integer.valueOf(1));
            }
        } else {
            switch (column.getRole()) {
                case KEY:
                    sourceId = R.string.default_template_key_name;
                    titleId = R.string.default_template_key_desc;
                    break;

                case DESCRIPTION:
                    sourceId = R.string.default_template_description_name;
                    titleId = R.string.default_template_description_desc;
                    break;

                case NOTE:
                    sourceId = R.string.default_template_note_name;
                    titleId = R.string.default_template_note_desc;
                    break;

                case ORIGIN:
                    sourceId = R.string.default_template_origin_name;
                    titleId = R.string.default_template_origin_desc;

                    // When no default value: use the creator preference, else the device ID
                    if (column.getDefaultValue() == null) {
                        // The Android ID is fetched even when CREATOR is set, because it is the
                        // getString fallback. This needs the application context to be an
                        // ApplicationInventory.
                        String fallback =
                                ((ApplicationInventory) context.getApplicationContext()).getDeviceIdentity()
                                        .getAndroidId(false);
                        column.setDefaultValue(
                                PreferenceManager.getDefaultSharedPreferences(context)
                                        .getString("CREATOR", fallback));
                    }
                    break;

                case TOTAL_QUANTITY:
                    sourceId = R.string.default_template_total_quantity_name;
                    titleId = R.string.default_template_total_quantity_desc;
                    break;

                case TAGS:
                    sourceId = R.string.default_template_tags_name;
                    titleId = R.string.default_template_tags_desc;
                    break;

                case TIMESTAMP_CREATED:
                    sourceId = R.string.default_template_date_created_name;
                    titleId = R.string.default_template_date_created_desc;
                    break;

                case TIMESTAMP_MODIFIED:
                    sourceId = R.string.default_template_date_modified_name;
                    titleId = R.string.default_template_date_modified_desc;
                    break;
                default:
                    // Columns with any other role keep their names and report false; the callers
                    // here ignore the return value.
                    return false;
            }

        }

        // Rename!
        column.setSourceName(column.getName());
        // The stored name is saved as the source name before the localized name replaces it.
        // Swapping these two steps would save the localized text as the source.
        column.setName(context.getString(sourceId));
        column.setTitle(context.getString(titleId));
        return true;
    }

    public int getKeyIndex() {
        return keyIndex;
    }

    public int setKeyIndex(int keyIndex) {
        // A negative argument means look the position up again by role; for example,
        // setKeyIndex(-1) stores and returns whatever indexOfRole(KEY) reports.
        if (keyIndex < 0)
            keyIndex = template.indexOfRole(ColumnRole.KEY);
        this.keyIndex = keyIndex;
        return keyIndex;
    }

    public int getDescriptionIndex() {
        return descriptionIndex;
    }

    public int setDescriptionIndex(int descriptionIndex) {
        if (descriptionIndex < 0)
            descriptionIndex = template.indexOfRole(ColumnRole.DESCRIPTION);
        this.descriptionIndex = descriptionIndex;
        return descriptionIndex;
    }

    public int getTotalQuantityIndex() {
        return totalQuantityIndex;
    }

    public int setTotalQuantityIndex(int totalQuantityIndex) {
        int[] indexes = template.getQuantityIndexes();
        // A template with exactly one quantity column always uses it and ignores the argument; for
        // example, quantity indexes {4} make setTotalQuantityIndex(2) store and return 4.
        // Otherwise a negative argument falls back to the TOTAL_QUANTITY role, and any other value
        // is stored as given.
        if (indexes != null && indexes.length == 1) {
            totalQuantityIndex = indexes[0];

        } else if (totalQuantityIndex < 0) {
            totalQuantityIndex = template.indexOfRole(ColumnRole.TOTAL_QUANTITY);
        }
        this.totalQuantityIndex = totalQuantityIndex;
        return totalQuantityIndex;
    }

    /**
     * Default template when template can not be loaded from the database.<br>
     * 
     */
    public static class DefaultTemplate extends com.milerio.inventory.model.DefaultTemplate {

        /**
         * Builds the built-in column set named "Default" and applies the localized names, titles
         * and default values to each column, so a template created for an empty store starts with
         * translated titles.
         */
        public DefaultTemplate(Context context) {
            super(new ColumnDefinitions("Default"), true);

            // AutoFormat
            for (int i = 0; i < super.getColumnCount(); i++) {
                applyDefaults(context, super.getColumn(i));
            }
        }
    }
}
