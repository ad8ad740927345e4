package com.milerio.inventory.android.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.ListView;

import com.milerio.android.preference.PreferenceScreen;
import com.milerio.inventory.R;
import com.milerio.inventory.android.storage.InventoryTemplate;
import com.milerio.inventory.model.DefaultTemplate;
import com.milerio.inventory.model.Template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/* ========================================================================= */

public class DrawerMenuController implements PreferenceScreen.OnPreferenceClickListener
{
    private InventoryTemplate items;
    private PreferenceScreen screen;
    private long lastChanged;

    private HashMap<String,ColumnPreference> entries;

    /* --------------------------------------------------------------------- */

    private static class ColumnPreference
    {
        private String key;
        private int index;

        private DefaultTemplate.ExtendedColumn value;

        /**
         * Create a new column-based preference.
         */
        public ColumnPreference(String key)
        {
            this.key = key;
            this.value = null;
            this.index = -1;
        }

        protected long loadValue(SharedPreferences sp)
        {
            // -1 is both the default for an unset key and the marker for no column.
            return sp.getLong(key,-1);
        }

        protected boolean saveValue(SharedPreferences sp, Object arg)
        {
            // A missing column is saved as -1, which loadValue reads back as no column. commit()
            // writes synchronously and reports whether the write succeeded.
            return sp.edit().putLong(key,(value == null) ? -1 : value.getId()).commit(); }

        protected int indexFor(InventoryTemplate template, int index)
        {
            // The template setter decides the effective index, and its return value is stored. A
            // negative result clears the value and shows the preference as unset.
            if (key == "ITEM_LIST_TITLE")
                return template.setKeyIndex(index);
            if (key == "ITEM_LIST_SUMMARY")
                return template.setDescriptionIndex(index);
            if (key == "ITEM_LIST_QUANTITY")
                return template.setTotalQuantityIndex(index);

            throw new RuntimeException("Unsupported preference " + this.key);
        }

        protected PreferenceScreen.Builder addTo(PreferenceScreen.Builder builder)
        {
            if (key == "ITEM_LIST_TITLE")
                return builder.addPreference(key,R.string.preferences_items_list_view_title_title);
            if (key == "ITEM_LIST_SUMMARY")
                return builder.addPreference(key,R.string.preferences_items_list_view_summary_title);
            if (key == "ITEM_LIST_QUANTITY")
                return builder.addPreference(key,R.string.preferences_items_list_view_quantity_title);

            throw new RuntimeException("Unsupported preference " + this.key);
        }

        protected String getSummary(Context context)
        {
            if (key == "ITEM_LIST_TITLE")
                return context.getString(R.string.preferences_items_list_view_title_summary,getValueText());
            if (key == "ITEM_LIST_SUMMARY")
                return context.getString(R.string.preferences_items_list_view_summary_summary,getValueText());
            if (key == "ITEM_LIST_QUANTITY")
                return context.getString(R.string.preferences_items_list_view_quantity_summary,getValueText());

            throw new RuntimeException("Unsupported preference " + this.key);
        }

        public String getValueText()
        {
            // null means no column is chosen. The summaries format this value as is, and
            // SortPreference shows its standard text instead.
            return (value == null) ? null : value.getName();
        }

        private void setIndex(InventoryTemplate template, int index)
        {
            // indexFor may change or reject the index, so the field is looked up from its result
            // and not from the argument.
            this.index = indexFor(template,index);

            // Save the choice in case the summary needs to be updated

            if (this.index < 0)
                this.value = null;
            else
                this.value = template.getField(this.index);
        }

        /**
         * Load the preference when a new template is loaded.
         *
         * @param template The new template being loaded.
         * @param screen The element where the preference will be displayed.
         */
        public void load(InventoryTemplate template, PreferenceScreen screen)
        {
            // Load the value

            long id = loadValue(screen.getSharedPreferences());

            // Match the column id to a column index. Empty value (id<0) is also
            // matched.

            Integer index = (id < 0) ? -1 : null;
            // A negative stored id means no column, so the index starts at -1 and the loop is
            // skipped. A stored id that matches no column in this template leaves the index null,
            // which also becomes -1.
            for (int i=0; (index == null) && (i < template.getColumnCount()); i++)
                if (template.getField(i).getId() == id) index = i;

            // Apply the column choice and update the summary

            setIndex(template,(index == null) ? -1 : index);
            applyToScreen(screen);
        }

        public boolean applyChange(InventoryTemplate template, PreferenceScreen screen, String key, Object arg)
        {
            Integer index = null;

            // Match the user choice to a column index. No match (index==null)
            // selects no column.

            for (int i=0; (index == null) && (i < template.getColumnCount()); i++)
                if (template.getField(i).getName().equals(key)) index = i;

            // Set the column index and save the value choice

            setIndex(template,(index == null) ? -1 : index);
            // setIndex has already changed the in-memory choice. If the commit fails, only the
            // saving and the summary update are skipped.
            if (!saveValue(screen.getSharedPreferences(),arg)) return false;

            // Update the summary

            applyToScreen(screen);
            return true;
        }

        private boolean applyToScreen(PreferenceScreen screen)
        {
            PreferenceScreen.Preference pref = screen.findPreference(this.key);
            // This returns false when the key was not added to the screen, and no summary is set.
            if (pref == null) return false;

            pref.setSummary(getSummary(screen.getContext()));
            return true;
        }
    }

    private static class SortPreference extends ColumnPreference
    {
        private boolean descending;

        public SortPreference(String storage)
        {
            super(storage);
            this.descending = true;
        }

        @Override
        protected long loadValue(SharedPreferences sp)
        {
            // When no order is stored, the order is ascending. This overwrites the true set by the
            // constructor.
            this.descending = sp.getBoolean(super.key + "_ORDER",false);
            return sp.getLong(super.key,-1);
        }

        @Override
        protected boolean saveValue(SharedPreferences sp, Object arg)
        {
            // arg must be a Boolean here. The sort dialog always passes one.
            this.descending = ((Boolean)arg).booleanValue();
            SharedPreferences.Editor editor = sp.edit();

            editor.putBoolean(super.key + "_ORDER",this.descending);
            editor.putLong(super.key,(super.value == null) ? -1 : super.value.getId());

            return editor.commit();
        }

        @Override
        public boolean applyChange(InventoryTemplate template, PreferenceScreen screen, String key, Object arg)
        {
            // Only a successful commit reaches the list, so a failed save leaves the current sort
            // unchanged.
            if (super.applyChange(template,screen,key,arg))
            {
                ((ItemsListActivity) screen.getContext()).getInventory().setSortColumn(super.index,!descending);
                return true;
            }
            else
                return false;
        }


        @Override
        protected PreferenceScreen.Builder addTo(PreferenceScreen.Builder builder)
        {
            return builder.addPreference(super.key,R.string.preferences_items_list_view_sort_title);
        }

        @Override
        protected String getSummary(Context context)
        {
            String value = getValueText();
            if (value == null)
                return context.getString(R.string.preferences_items_list_view_sort_summary_standard);
            else if (this.descending)
                return context.getString(R.string.preferences_items_list_view_sort_summary_desc,value);
            else
                return context.getString(R.string.preferences_items_list_view_sort_summary_asc,value);
        }

        @Override
        protected int indexFor(InventoryTemplate template, int index)
        {
            // Sorting keeps no index in the template, so the matched column index, or -1, is kept
            // unchanged and later passed to setSortOrder.
            return index; // The sort column index is used as is
        }
    }

    private class ColumnPreferenceDialog implements DialogInterface.OnClickListener
    {
        private ColumnPreference column;
        private int selected;

        private String choices[];


        /**
         * Create a new preference dialog
         */
        public ColumnPreferenceDialog(ColumnPreference column)
        {
            this.column = column;
            this.choices = null;
            this.selected = -1;
        }

        /**
         * Create the dialog for the specific preference.
         */
        public AlertDialog createDialog(Context context, ColumnNameSorter options)
        {
            // Select the current value

            String current = column.getValueText();
            this.selected = -1;

            // Configure the dialog

            int title;
            int ok = android.R.string.ok;
            int cancel = android.R.string.cancel;

            if (column.key == "ITEM_LIST_TITLE")
                title = R.string.preferences_items_list_view_title_dlg_title;
            else if (column.key == "ITEM_LIST_SUMMARY")
                title = R.string.preferences_items_list_view_summary_dlg_title;
            else if (column.key == "ITEM_LIST_QUANTITY")
                title = R.string.preferences_items_list_view_quantity_dlg_title;
            else
            {
                title = R.string.preferences_items_list_view_sort_dlg_title;
                // The default-order entry goes at position 0 after the options were already
                // sorted, so it always stays first. Its label normally matches no column name, so
                // choosing it resolves to index -1.
                options.insert(0,context.getString(R.string.dlg_column_sort_default_order));
                ok = R.string.messagebox_columnsort_btn_desc;
                cancel = R.string.messagebox_columnsort_btn_asc;
                // Preselect the default-order entry, so a sort preference with no current column
                // shows that entry checked.
                this.selected = 0;
            }

            // Extract the item list

            this.choices = options.toArray();

            // Select current field

            for (int i=0; (current != null) && (i < this.choices.length); i++)
                if (this.choices[i].equals(current))
                {
                    this.selected = i;
                    current = null;
                }

            // Create the dialog. Options are sorted by name so we don't have to worry
            // about the meaning of the column user selected, but only about it's name.
            // When applying the selection the field must be matched by name.

            return new AlertDialog.Builder(context).setTitle(title)
                                                   .setSingleChoiceItems(this.choices,this.selected,(DialogInterface.OnClickListener) this)
                                                   .setPositiveButton(ok,this)
                                                   .setNegativeButton(cancel,this)
                                                   .create();
        }

        /**
         * Process dialog actions.
         */
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            switch (which)
            {
                case DialogInterface.BUTTON_NEUTRAL:
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    // For the sort dialog the negative button means ascending. For the other
                    // columns it only closes the dialog and keeps the old value.
                    if (column.key == "ITEM_LIST_SORT") applyChoice(which,false);
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    // For the sort dialog the positive button means descending. The Boolean passed
                    // here is what SortPreference.saveValue casts.
                    if (column.key == "ITEM_LIST_SORT")
                        applyChoice(which,true);
                    else
                        applyChoice(which,null);

                    break;

                default:
                    // A tap on a list item reports its position, which is 0 or more. The position
                    // is only remembered here and applied when a button is pressed.
                    this.selected = which;
                    break;
            }
        }

        private void applyChoice(int which, Object arg)
        {
            // Nothing was chosen
            if (this.selected < 0) return;

            // The choice is passed on as a display name, and applyChange matches it to a column by
            // name. When two columns share a name, the first one in template order wins.
            String key = choices[this.selected];
            column.applyChange(items,screen,key,arg);
            // The time is set even when applyChange returned false. Callers comparing
            // getLastChanged see a change whenever a button with a selection was pressed.
            lastChanged = System.currentTimeMillis();
        }
    }

    /**
     * Store a set of column names and sort them for display in the dialog options.
     */
    private class ColumnNameSorter implements Comparator
    {
        private ArrayList<String> names;

        /**
         * Create an empty Storage
         */
        public ColumnNameSorter() { this.names = new ArrayList<String>(); }

        /**
         * Insert an "empty" name used to indicate no selection for the preference.
         */
        public void insert(int position, String name) { this.names.add(position,name); }

        /**
         * @param column Add a column name to the list
         */
        public void add(Template.Column column) { this.names.add(column.getName()); }

        /**
         * @return Number of elements in the list.
         */
        public int size() { return this.names.size(); }

        /**
         * Sort the list to get an user-friendly semantics.
         * @return this
         */
        public ColumnNameSorter sort() { Collections.sort(this.names,this); return this; }

        /**
         * Copy all the columns to the output vector.
         */
        public String[] toArray()
        {
            String[] ret = new String[this.names.size()];
            this.names.toArray(ret);
            return ret;
        }

        /**
         * Compare two names to enable sorting
         */
        @Override
        public int compare(Object a, Object b)
        {
            return compareNames((String) a,(String) b);
        }

        /**
         * Compare two "names". This implementation used only lexicographical display.
         * Override this method to implement a different sorting strategy.
         */
        public int compareNames(String a, String b)
        {
            // Plain String.compareTo is case-sensitive, so in typical locales all upper-case names
            // sort before lower-case ones.
            return a.compareTo(b);
        }
    }

    /* --------------------------------------------------------------- */

    /**
     * Create a new controller for this drawer menu.
     *
     * @param activity The current Activity
     */
    public DrawerMenuController(ItemsListActivity activity, ListView target)
    {
        /* Create the user interface */

        PreferenceScreen.Builder builder = new PreferenceScreen.Builder(activity);

        // The order of the calls below is the order the entries appear in the drawer.
        builder.addCategory(R.string.preferences_items_list_view_category);
        this.entries = new HashMap<String,ColumnPreference>();
        ColumnPreference title = new ColumnPreference("ITEM_LIST_TITLE");
        // Entries are keyed by the same string that is used as the preference key, so
        // onPreferenceClick can look them up by pref.getKey().
        this.entries.put(title.key,title);
        title.addTo(builder);

        ColumnPreference summary = new ColumnPreference("ITEM_LIST_SUMMARY");
        this.entries.put(summary.key,summary);
        summary.addTo(builder);

        ColumnPreference quantity = new ColumnPreference("ITEM_LIST_QUANTITY");
        this.entries.put(quantity.key,quantity);
        quantity.addTo(builder);

        builder.addCategory(R.string.preferences_items_list_view_sort_category);
        ColumnPreference sort = new SortPreference("ITEM_LIST_SORT");
        this.entries.put(sort.key,sort);
        sort.addTo(builder);

        this.screen = builder.build();
        this.screen.setOnPreferenceClickListener(this);

        /* Initialize the list view */

        target.setAdapter(this.screen);
        // 0 means no change has been made through the dialogs yet.
        this.lastChanged = 0;
    }

    /**
     * @return The last time the configuration changed.
     */
    public long getLastChanged() { return this.lastChanged; }

    /**
     * Load the columns and associate them to the preferences that must be restored.
     */
    public void updateItems(InventoryTemplate template, boolean newTemplate)
    {
        // The first call always counts as a new template, so the preferences are loaded at least
        // once.
        if (this.items == null) newTemplate = true;
        this.items = template;

        // If the legacy configuration option is there, change it

        SharedPreferences sp = this.screen.getSharedPreferences();
        // The legacy flag is converted only once, because it is removed afterwards. When it is
        // true, title and summary are swapped to the description and key roles.
        if (sp.contains("DESCRIPTION_MODE"))
        {
            SharedPreferences.Editor editor = sp.edit();
            if (sp.getBoolean("DESCRIPTION_MODE",false))
            {
                this.entries.get("ITEM_LIST_TITLE").setIndex(template,template.indexOfRole(Template.ColumnRole.DESCRIPTION));
                this.entries.get("ITEM_LIST_SUMMARY").setIndex(template,template.indexOfRole(Template.ColumnRole.KEY));
                this.entries.get("ITEM_LIST_TITLE").saveValue(sp,null);
                this.entries.get("ITEM_LIST_SUMMARY").saveValue(sp,null);
            }

            editor.remove("DESCRIPTION_MODE");
            editor.commit();
        }

        // Setup the preferences

        Iterator<ColumnPreference> scan = this.entries.values().iterator();
        // Stored preferences are reapplied only for a new template. Otherwise the in-memory
        // choices are kept.
        while (newTemplate && scan.hasNext())
            scan.next().load(template,this.screen);
    }

    /**
     * Show the choice dialog for the clicked preference.
     */
    @Override
    public boolean onPreferenceClick(PreferenceScreen.Preference pref)
    {
        // Detect the preference being changed

        String key = pref.getKey(); if (key == null) return false;
        // The key comes from this controller's own screen, so it is expected to be one of the four
        // registered entries.
        ColumnPreference column = this.entries.get(key);

        // Create a dialog and a sorted array for the choices

        ColumnPreferenceDialog dialog = new ColumnPreferenceDialog(column);
        ColumnNameSorter options = new ColumnNameSorter();
        Context context = this.screen.getContext();

        // Build the options. Quantity display has specialized semantics: the total
        // quantity column is offered only when there are at least two quantity columns.

        if (key == "ITEM_LIST_QUANTITY")
        {
            Template.Column mainField = null;
            for (int i=0; i < this.items.getColumnCount(); i++)
            {
                Template.Column column1 = this.items.getField(i);
                // The total quantity column is held back here and is never sorted in with the
                // other quantity columns.
                if (column1.getRole() == Template.ColumnRole.TOTAL_QUANTITY)
                    mainField = column1;
                else if (column1.getType() == Template.ColumnType.QUANTITY)
                    options.add(column1);
            }

            options.sort();
            // The total quantity column is added after sorting, so it always appears last. It is
            // offered only when at least two other quantity columns exist.
            if (options.size() >= 2) if (mainField != null) options.add(mainField);
        }
        else
        {
            for (int i=0; i < this.items.getColumnCount(); i++)
            {
                Template.Column value = this.items.getField(i);
                // Image columns cannot be shown as list text or used for sorting, so they are
                // never offered.
                if ((value.getType() == Template.ColumnType.IMAGE) || (value.getType() == Template.ColumnType.IMAGEFILE)) continue;

                // Check state, tag and UID columns are left out of the choices too.
                switch (value.getRole())
                {
                    case CHECKS_STATE:
                    case TAGS:
                    case UID:
                        continue;

                    default:
                        options.add(value);
                }
            }

            options.sort();
        }

        // Show the dialog

        dialog.createDialog(context,options).show();
        return true;
    }

}
