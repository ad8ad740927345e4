/*
 * Shows the inventory items as a searchable, label-filtered list and passes every action (open,
 * add, delete, change quantity, scan, filter) to the host activity through
 * ItemsActivityInteraction. Each refresh runs refreshItemsWithQuery, which queries the inventory
 * with the search text and the label id string, swaps the cursor into the adapter and, when
 * searching is allowed, may open a single match or add the unknown query as a new item.
 * SearchHandler owns the search field and records where the current query came from; its mode is
 * null while paused, which turns those automatic actions off. The label filter is kept both as
 * loaded labels and as an id string that updateFilterViews keeps in step.
 */
package com.milerio.inventory.android.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.milerio.android.TApplication;
import com.milerio.inventory.R;
import com.milerio.inventory.android.BeepPlayer;
import com.milerio.inventory.android.activity.ListDetailFragmentActivity;
import com.milerio.inventory.android.storage.InventoryTemplate;
import com.milerio.inventory.android.storage.TemplateFormController;
import com.milerio.inventory.android.view.ListSelectionController;
import com.milerio.inventory.android.view.SearchBar;
import com.milerio.inventory.android.view.ToolboxButton;
import com.milerio.inventory.model.ItemSource.ItemHolder;
import com.milerio.inventory.model.Label;

import java.text.MessageFormat;

/**
 * Must be attached to an activity implementing ItemsActivityInteraction; row picks arrive through
 * onPick and onLongPick from ListSelectionController, other clicks through onClick.
 */
public class ItemsListFragment extends BluetoothFragment implements View.OnClickListener, ListDetailFragmentActivity.ListHost, ListSelectionController.SelectionListener
{
    /**
     * Where the current search text came from; USER is set on resume and after each typed change,
     * the others only arrive through setSearchQuery, and BLUETOOTH makes refreshes report a match
     * result to the Bluetooth helper.
     */
    public enum SearchSource
    {
        USER,
        CAMERA,
        BLUETOOTH
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Needed so the framework calls onCreateOptionsMenu for this fragment.
        super.setHasOptionsMenu(true);
    }

    /**
     * Set in onAttach and used by the handlers below without a null check.
     */
    private ItemsActivityInteraction activityInteraction = null;
    private ListSelectionController<ItemsCursorAdapter> listView;
    private TextView itemsCountView;
    private TextView filterLabelsView;
    private TextView filterStateView;
    /**
     * Comma-separated row ids of the active label filter, or null when no filter is set; this is
     * the form kept in saved state and passed to selectItems.
     */
    private String labelsFilterIds;
    /**
     * Loaded label holders for labelsFilterIds; can be null while the ids are set after a restore,
     * until restoreFilter or the next refresh loads them.
     */
    private ItemHolder<Label>[] filterItems;
    private SearchHandler searchHandler;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        TApplication.logInfo("ItemsListFragment onAttach");

        try {
            activityInteraction = (ItemsActivityInteraction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("ItemsListFragment must implement ActivityInteraction");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        TApplication.logInfo("ItemsListFragment onCreateView");
        View view = inflater.inflate(R.layout.fragment_itemslist, container, false/* attachToParent */);

        itemsCountView = (TextView) view.findViewById(R.id.fragment_itemslist_items_count);

        View view_info = view.findViewById(R.id.fragment_itemslist_info);
        view_info.setOnClickListener(this);

        searchHandler = new SearchHandler(inflater.getContext());
        LinearLayout panelContainer = (LinearLayout) view.findViewById(R.id.fragment_itemslist_panel);
        // The search view is built in code and inserted first in the panel; zero width with weight
        // 1 gives it whatever width the other panel children leave.
        panelContainer.addView(searchHandler.searchView, 0, new LinearLayout.LayoutParams(/* width */0, ViewGroup.LayoutParams.MATCH_PARENT));
        ((LinearLayout.LayoutParams)searchHandler.searchView.getLayoutParams()).weight = 1.0F;

        filterLabelsView = (TextView) view.findViewById(R.id.fragment_itemslist_labels_filter);
        // Hidden until updateFilterViews finds at least one filter label.
        filterLabelsView.setVisibility(View.GONE);
        filterLabelsView.setOnClickListener(this);
        filterStateView = (TextView) view.findViewById(R.id.fragment_itemslist_items_filter_state);

        // Create List.
        ListView listViewToDecorate = view.findViewById(R.id.fragment_itemslist_list);
        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(listViewToDecorate);

        // Starts with focus on the list rather than the search field.
        searchHandler.searchView.clearFocus();
        listViewToDecorate.requestFocus();

        // Its adapter is set later in onActivityCreated, once the inventory session can be read.
        listView = new ListSelectionController<>(listViewToDecorate, this);

        // Buttons.
        view.findViewById(R.id.fragment_itemslist_add).setOnClickListener(this);
        view.findViewById(R.id.fragment_itemslist_scan).setOnClickListener(this);

        // Hands the Bluetooth toggle button and its error label to BluetoothFragment.
        super.bindViews((ToolboxButton) view.findViewById(R.id.fragment_itemslist_filter_bluetooth), (TextView) view.findViewById(R.id.fragment_itemslist_bluetooth_error));

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.fragment_itemslist, menu);
    }

    /**
     * Primary column indexes captured when the context menu opens; the quantity actions use
     * element 0 as the column whose value they change.
     */
    private int[] selectedPositions;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);

        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.fragment_itemslist_context, menu);

        // The quantity actions need exactly one primary column, so with none or several they are
        // removed and cannot be chosen with an unusable selectedPositions.
        selectedPositions = activityInteraction.getInventory().getSession().getPrimaryIndexes();
        if (selectedPositions == null || selectedPositions.length != 1)
        {
            menu.removeItem(R.id.fragment_itemslist_menu_quantity_zero);
            menu.removeItem(R.id.fragment_itemslist_menu_quantity_plus1);
            menu.removeItem(R.id.fragment_itemslist_menu_quantity_minus1);
            menu.removeItem(R.id.fragment_itemslist_menu_quantity_manual);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Long id = null;

        // The checked row is the target; with no checked row the click is logged and passed to the
        // base class.
        final int pos = listView.getCheckedPosition();
        if (pos >= 0)
            id = listView.getAdapter().getItemId(pos);

        if (id == null)
        {
            TApplication.logError("No selected item");
            return super.onContextItemSelected(item);
        }

        final int itemId = item.getItemId();
        if (itemId == R.id.fragment_itemslist_menu_edit)
        {
            // When the activity refuses to open the item, the list controller's pending selection
            // is consumed.
            if (!activityInteraction.selectItem(id, true))
                listView.consumePendingSelection();
            return true;
        }
        else if (itemId == R.id.fragment_itemslist_menu_quantity_zero)
        {
            // Only the confirmation is shown here; the value changes in setQuantityToZero after
            // the user answers yes.
            int index = selectedPositions[0];
            // Only ask if the item has a quantity
            Double quantity = listView.getAdapter().getDoubleAt(pos, index);
            if (quantity != null)
            {
                new AlertDialog.Builder(getActivity()).setTitle(R.string.application_name).setMessage(R.string.messagebox_quantity_zero_message).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        setQuantityToZero();
                    }
                }).setNegativeButton(android.R.string.no, null).show();
            }
            return true;
        }
        else if (itemId == R.id.fragment_itemslist_menu_quantity_plus1)
        {
            int index = selectedPositions[0];
            Double quantity = listView.getAdapter().getDoubleAt(pos, index);
            if (quantity != null)
            {
                // Example: a stored 2.0 is reported as old 2.0 and new 3.0; the activity performs
                // the update.
                activityInteraction.onQuantityUpdated(index, id, quantity, quantity + 1.0);
            }
            return true;
        }
        else if (itemId == R.id.fragment_itemslist_menu_quantity_minus1)
        {
            int index = selectedPositions[0];
            Double quantity = listView.getAdapter().getDoubleAt(pos, index);
            if (quantity != null)
            {
                // Same as the +1 case with the value lowered by one, e.g. 2.0 reported as new 1.0.
                activityInteraction.onQuantityUpdated(index, id, quantity, quantity - 1.0);
            }
            return true;
        }
        else if (itemId == R.id.fragment_itemslist_menu_quantity_manual)
        {
            int index = selectedPositions[0];
            Double quantity = listView.getAdapter().getDoubleAt(pos, index);
            if (quantity != null)
            {
                // Passes null as the new quantity while still sending the current value as the old
                // one.
                activityInteraction.onQuantityUpdated(index, id, quantity, null);
            }
            return true;
        }
        else if (itemId == R.id.fragment_itemslist_menu_delete)
        {
            // As with edit, a refused delete consumes the controller's pending selection.
            if (!activityInteraction.deleteItem(id))
                listView.consumePendingSelection();
            return true;
        }
        else
        {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Runs later from the dialog, so it reads the checked row again and does nothing if the
     * selection has been cleared or the quantity emptied in the meantime.
     */
    private void setQuantityToZero()
    {
        int pos = listView.getCheckedPosition();
        Long id = (pos < 0 ? null : listView.getAdapter().getItemId(pos));
        // Reuses the column captured when the context menu opened.
        int index = selectedPositions[0];
        Double quantity = listView.getAdapter().getDoubleAt(pos, index);
        if (quantity != null)
            activityInteraction.onQuantityUpdated(index, id, quantity, 0.0);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Resuming resets the query mode to USER, which re-enables the automatic open or add on
        // search; onPause sets it to null to turn that off.
        searchHandler.setActive(true);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        searchHandler.setActive(false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        InventoryTemplate template = activityInteraction.getInventory().getSession();
        // The adapter starts with the session template current at this point;
        // refreshItemsWithQuery can swap in another model later.
        ItemsCursorAdapter adapter = new ItemsCursorAdapter(super.getActivity(), template);
        listView.setAdapter(adapter);

        if (savedInstanceState != null)
        {
            // Only the id string is restored; the label holders are loaded later by restoreFilter
            // or the next refresh.
            labelsFilterIds = savedInstanceState.getString("labelsFilterIds");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves null when no filter is active.
        outState.putString("labelsFilterIds", labelsFilterIds);
    }

    public boolean setSearchQuery(String component, SearchSource source)
    {
        // Returns false while paused; the text is still written into the search field, but the
        // source is not recorded.
        return searchHandler.setQuery(component, source);
    }

    public int refreshItems(boolean itemsHaveChanged, boolean allowSearch)
    {
        // Same refresh with the adapter's current model kept.
        return refreshItemsWithQuery(itemsHaveChanged, allowSearch, null);
    }

    public void restoreFilter()
    {
        // With no stored ids the loaded labels are cleared, and updateFilterViews then hides the
        // filter label.
        if (labelsFilterIds != null)
            filterItems = activityInteraction.getInventory().loadLabels(labelsFilterIds);
        else
            filterItems = null;
        updateFilterViews();
    }

    /**
     * Reruns the item query and returns the number of matching rows; itemsHaveChanged clears the
     * selection first, a non-null newModel replaces the adapter's template, and allowSearch
     * enables the automatic actions on the search text.
     */
    public int refreshItemsWithQuery(boolean itemsHaveChanged, boolean allowSearch, InventoryTemplate newModel)
    {
        final TemplateFormController inventory = activityInteraction.getInventory();
        ItemsCursorAdapter adapter = listView.getAdapter();

        int positionToSelect = -1;
        if (itemsHaveChanged)
        {
            listView.selectPosition(-1);
        }
        if (newModel != null)
        {
            adapter.setModel(newModel);
        }

        // Covers a filter restored from saved state whose labels were never loaded.
        if (labelsFilterIds != null && filterItems == null)
        {
            filterItems = activityInteraction.getInventory().loadLabels(labelsFilterIds);
            updateFilterViews();
        }

        CharSequence queryText = searchHandler.getQueryText();

        // Find all items matching the name
        Cursor cursor = inventory.selectItems(queryText, labelsFilterIds);

        // changeCursor closes the previous cursor, so the found count is read from the new one.
        adapter.changeCursor(cursor);
        int foundCount = cursor.getCount();

        boolean beep = false;
        int itemCount = inventory.countItems(false);
        String title = getString(R.string.fragment_itemslist_items_count);
        // The found count is argument 0 and the total item count argument 1 of the string
        // resource.
        itemsCountView.setText(MessageFormat.format(title, foundCount, itemCount));
        // The do/while(false) blocks let each failed precondition leave with break, skipping the
        // automatic actions but still reaching the Bluetooth feedback below.
        do
        {
            if (!allowSearch)
            {
                break;
            }

            SearchSource source = searchHandler.getQueryMode();
            if (source == null)
            {
                // A null mode means the fragment is paused.
                break;
            }
            if (queryText.length() == 0)
            {
                break;
            }

            do
            {
                /*
                 * Checks results of search (from key pad or input device),
                 * to auto open detail page or append new record, depending
                 * on the search source.
                 */
                if (foundCount == 1 && adapter.matchesKey(0, queryText))
                {
                    // A lone row is acted on only if matchesKey accepts it for the query; the
                    // activity then decides, and only its true answer selects row 0 and sets beep.
                    if (activityInteraction.onSingleMatch(queryText, adapter.getItemId(0)))
                    {
                        // Item is found
                        beep = true;
                        positionToSelect = 0;
                        listView.selectPosition(positionToSelect);
                    }
                }
                else
                {
                    // Two or more matches take no action and leave the choice to the user.
                    if (foundCount == 0)
                    {
                        // No match: try to add the query as a new item
                        if (activityInteraction.addItemFromQuery(queryText, source, filterItems))
                        {
                            listView.selectPosition(-1);
                        }
                    }
                }
            }
            while (false);
        }
        while (false);

        // Bluetooth-sourced refreshes always report: beep is true only after an accepted single
        // match and false for no match, several matches, an empty query or a refused match.
        if (allowSearch && searchHandler.getQueryMode() == SearchSource.BLUETOOTH)
            activityInteraction.getBluetoothHelper().playPrimary(beep);

        return foundCount;
    }

    private static final String NO_LABELS = "";

    private void updateFilterViews()
    {
        // Null and empty arrays both count as no filter.
        int count = (filterItems == null ? 0 : filterItems.length);

        if (count == 0)
        {
            labelsFilterIds = null;
        }
        else
        {
            StringBuilder filterLabelsTitle = new StringBuilder();
            StringBuilder filterLabelsIds = new StringBuilder();
            // Builds the id string for selectItems and the title shown to the user in the same
            // order; a comma precedes every id after the first and "; " every title after the
            // first.
            for (int i = 0; i < count; i++)
            {
                filterLabelsIds.append(i == 0 ? NO_LABELS : ",");
                filterLabelsIds.append(filterItems[i].getRowId());
                filterLabelsTitle.append(i == 0 ? NO_LABELS : "; ");
                filterLabelsTitle.append(filterItems[i].get().getText());
            }
            labelsFilterIds = filterLabelsIds.toString();
            filterLabelsView.setText(getString(R.string.fragment_itemslist_items_filter_labels, filterLabelsTitle.toString()));
        }

        filterLabelsView.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
        filterStateView.setText(count == 0 ? R.string.fragment_itemslist_items_filter_inactive : R.string.fragment_itemslist_items_filter_active);
    }

    public void focusList()
    {
        // Moves focus to the search field.
        searchHandler.searchView.requestFocus();
    }

    public CharSequence getSearchQuery()
    {
        return searchHandler.getQueryText();
    }

    public void setFilterItems(ItemHolder<Label>[] items)
    {
        filterItems = items;
        // Clearing the ids first makes updateFilterViews rebuild them from items, or leave them
        // null when items is null or empty.
        labelsFilterIds = null;
        updateFilterViews();
    }

    @Override
    public void onClick(View view)
    {
        int viewId = view.getId();
        if (viewId == R.id.fragment_itemslist_add)
        {
            // Adds from whatever is typed, with a null source because the button, not a search,
            // triggered it.
            if (activityInteraction.addItemFromQuery(searchHandler.getQueryText(), null, filterItems))
                listView.selectPosition(-1);
        }
        else if (viewId == R.id.fragment_itemslist_scan)
        {
            activityInteraction.startScan();
        }
        else if (viewId == R.id.fragment_itemslist_info || view == filterLabelsView)
        {
            // Both the info area and the filter label open the same dialog with the current
            // labels.
            activityInteraction.openFilterDialog(filterItems);
        }
        else
        {
            // Remaining clicks go to BluetoothFragment.
            super.onClick(view);
        }
    }

    public Long getSelectedItemId()
    {
        int pos = listView.getCheckedPosition();
        return (pos < 0 ? null : listView.getAdapter().getItemId(pos));
    }

    @Override
    public boolean onPick(AdapterView<?> parent, View view, int position, long id)
    {
        // A pick is refused when the activity cannot leave its current detail page; in the
        // two-pane layout the item is also loaded into the detail pane before the row's context
        // menu opens.
        if (activityInteraction.canLeaveDetail(true))
        {
            if(activityInteraction.isBothPanesShown()){
                activityInteraction.selectItem(id, false);
            }
            listView.showContextMenu(position, getActivity());
            return true;
        }
        return false;
    }

    /**
     * Wraps the search widget and remembers the source of the current query; a null queryMode
     * means inactive, so text changes are not forwarded and setQuery records no source.
     */
    public class SearchHandler implements SearchView.OnQueryTextListener, SearchBar.QueryListener
    {
        /**
         * Typed as View so it can hold either a SearchView or a SearchBar; the constructor always
         * builds a SearchView.
         */
        private View searchView;
        private SearchSource queryMode = null;

        public SearchHandler(Context context)
        {
            searchView = new SearchView(context);

            SearchView searchView = (SearchView) this.searchView;

            // Kept expanded so the text field stays visible.
            searchView.setIconified(false);
            searchView.setQueryHint(context.getString(R.string.fragment_itemslist_key));
            searchView.setSubmitButtonEnabled(false);
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose()
                {
                    // We don't want to close the SearchView
                    return true;
                }
            });
            searchView.setOnQueryTextListener(this);
        }

        private boolean setQuery(CharSequence component, SearchSource source)
        {
            // Example: while resumed a caller passes CAMERA; the text set below fires
            // onQueryTextChange, which forwards it to onQueryChanged while the mode is still
            // CAMERA and only then resets it to USER, so only that one change carries the source.
            boolean wasActive = (queryMode != null);
            // The source is only taken over while the search is active
            if (wasActive)
                queryMode = source;
            if (searchView instanceof SearchBar)
            {
                ((SearchBar) searchView).setQuery(component);
            }
            else
            {
                ((SearchView) searchView).setQuery(component, true/* submit */);
            }
            return wasActive;
        }

        public SearchSource getQueryMode()
        {
            return queryMode;
        }

        public CharSequence getQueryText()
        {
            return (searchView instanceof SearchBar ? ((SearchBar) searchView).getQuery() : ((SearchView) searchView).getQuery());
        }

        public void setActive(boolean active)
        {
            // Resuming always starts with USER, dropping any earlier camera or Bluetooth source.
            queryMode = (active ? SearchSource.USER : null);

            if (searchView instanceof SearchBar)
            {
                ((SearchBar) searchView).setQueryListener(active ? this : null);
            }
        }

        public boolean onQueryTextChange(String newText)
        {
            if (queryMode != null)
            {
                activityInteraction.onQueryChanged(newText);
                queryMode = SearchSource.USER;
            }

            return true;
        }

        public boolean onQueryTextSubmit(String query)
        {
            // Submits are consumed; results come from the text change alone.
            return true;
        }
    }

    @Override
    public boolean onLongPick(AdapterView<?> parent, View view, int position, long id)
    {
        // Returns whether the activity opened the item.
        Long itemId = activityInteraction.selectItem(id, false) ? id : null;
        return (itemId != null);
    }

    /**
     * Callbacks the host activity must provide; onQuantityUpdated gets null as newQuantity for the
     * manual entry action.
     */
    public static interface ItemsActivityInteraction extends BluetoothFragment.BluetoothInteraction, BaseDialog.ResultListener
    {
        public TemplateFormController getInventory();

        public boolean selectItem(long itemId, boolean allowScan);

        public boolean deleteItem(long itemId);

        public boolean onQueryChanged(CharSequence query);

        public boolean onSingleMatch(CharSequence query, long itemId);

        public boolean addItemFromQuery(CharSequence query, SearchSource source, ItemHolder<Label>[] filterItems);

        public boolean canLeaveDetail(boolean createNew);

        public boolean startScan();

        public boolean openFilterDialog(ItemHolder<Label>[] filterItems);

        public boolean onQuantityUpdated(int index, Long itemId, double oldQuantity, Double newQuantity);

        public BeepPlayer getBluetoothHelper();

        public boolean isBothPanesShown();
    }

}
