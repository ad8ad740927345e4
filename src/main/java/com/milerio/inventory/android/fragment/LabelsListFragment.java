/*
 * Lists the inventory labels and lets the user pick, add, rename and delete them, reporting picks
 * to the host activity through LabelsActivityInteraction. The adapter holds the current selection:
 * clicks and long clicks go through setSelectedItem, which updates it and calls onLabelChosen,
 * while onSelectionChanged, the adapter's selection listener, keeps the ListView's checked row in
 * step. Rename and delete open dialogs; renameSelected, deleteSelected and addLabel write through
 * the activity's TemplateFormController and then reload the cursor. The list is requeried on each
 * resume and its cursor closed in onDestroy.
 */
package com.milerio.inventory.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.milerio.android.TApplication;
import com.milerio.inventory.R;
import com.milerio.inventory.android.ApplicationInventory;
import com.milerio.inventory.android.InventoryPreferences;
import com.milerio.inventory.android.activity.PreferencesActivity;
import com.milerio.inventory.android.storage.TemplateFormController;
import com.milerio.inventory.model.ItemSource.ItemHolder;
import com.milerio.inventory.model.Label;

public class LabelsListFragment extends androidx.fragment.app.Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, LabelsCursorAdapter.SelectionListener
{

    /**
     * Set in onAttach; supplies the TemplateFormController used for every query and write.
     */
    protected LabelsActivityInteraction callbacks;

    /**
     * Stays null when the activity had no data store in onActivityCreated; reloadItems then shows
     * the empty view.
     */
    protected LabelsCursorAdapter adapter;

    /**
     * Application-level preferences handed to the adapter, separate from the
     * TemplateFormController returned by callbacks.
     */
    protected InventoryPreferences dataStore;

    private ListView labelsListView;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        TApplication.logInfo("LabelsListFragment onCreateView");
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_labelslist, container, false/* attachToParent */);
        this.labelsListView = (ListView) view.findViewById(R.id.fragment_labelslist_list);
        this.labelsListView.setOnItemClickListener(this);
        this.labelsListView.setOnItemLongClickListener(this);
        // Long clicks also open the context menu directly after selecting the row, see
        // onItemLongClick.
        registerForContextMenu(labelsListView);
        return view;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        TApplication.logInfo("LabelsListFragment onAttach");

        try
        {
            callbacks = (LabelsActivityInteraction) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException("LabelsListFragment must implement ActivityInteraction");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        TApplication.logInfo("LabelsListFragment onActivityCreated");

        dataStore = ((ApplicationInventory) getActivity().getApplication()).getInventory();

        TemplateFormController inventory = callbacks.getDataStore();
        // The adapter is created and filled only when the activity already has a data store.
        if (inventory != null)
        {
            adapter = new LabelsCursorAdapter(getActivity(), dataStore, inventory.getSession(),
                    this);
            labelsListView.setAdapter(adapter);

            reloadItems();
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        TApplication.logInfo("LabelsListFragment onDestroy");

        // Reads the adapter from the ListView, which has none when onActivityCreated skipped
        // creating it.
        LabelsCursorAdapter adapter = ((LabelsCursorAdapter) this.labelsListView.getAdapter());
        if (adapter != null)
            adapter.closeCursor();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Requeries on each resume so the cursor reflects changes made while paused.
        reloadItems();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.fragment_labelslist_context, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int itemId = item.getItemId();
        // Acts on the adapter's selection rather than the menu's target row; with nothing selected
        // the action is dropped and false returned.
        final LabelsCursorAdapter.Selection selection = this.adapter.getSelection();
        if (selection.getId() == null)
        {
            TApplication.logError("No selected item");
            return false;
        }
        if (itemId == R.id.fragment_labelslist_menu_rename)
        {
            // The rename dialog starts with the label's current text.
            TextInputDialog.showRenameLabel(this, selection.getText());
            return true;
        }
        else if (itemId == R.id.fragment_labelslist_menu_delete)
        {
            MessageBoxDialog.showRemoveLabel(this);
            return true;
        }
        else
        {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // A click selects the row and reports it with open set to true; a long click reports false
        // and then opens the context menu.
        if (!this.setSelectedItem(false, position, id, true))
        {
            LabelsCursorAdapter.Selection selection = this.adapter.getSelection();
            this.onSelectionChanged(position, selection.getPosition(), selection.getId());
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        if (!this.setSelectedItem(false, position, id, false))
        {
            LabelsCursorAdapter.Selection selection = this.adapter.getSelection();
            this.onSelectionChanged(position, selection.getPosition(), selection.getId());
        }
        else
        {
            this.getActivity().openContextMenu(this.labelsListView);
        }
        return true;
    }

    @Override
    public void onSelectionChanged(int oldPosition, int position, Long id)
    {
        TApplication.logInfo("onItemSelected: " + id);
        if (position < 0)
        {
            if (oldPosition >= 0)
                labelsListView.setItemChecked(oldPosition, false);
        }
        else
        {
            labelsListView.setItemChecked(position, true);
        }
    }

    /**
     * positionSpec wins over idSpec when both are given; a null open selects without notifying the
     * activity. reloadItems requeries after any clearing but before a new position or id is
     * resolved.
     */
    public boolean setSelectedItem(boolean reloadItems, Integer positionSpec, Long idSpec,
            Boolean open)
    {
        // Passing neither a position nor an id clears the selection.
        TApplication.logInfo("setSelectedItem: " + idSpec + " (" + positionSpec + ")");

        boolean clearSelection = (positionSpec == null && idSpec == null);
        if (clearSelection)
            this.adapter.selectById(null);

        if (reloadItems)
        {
            reloadItems();
        }

        if (!clearSelection)
        {
            if (positionSpec != null)
                idSpec = this.adapter.selectPosition(positionSpec.intValue());
            else
                idSpec = this.adapter.selectById(idSpec);
        }

        // When the adapter yields a null id, as after clearing, no callback is made.
        if (open != null && idSpec != null)
        {
            this.callbacks.onLabelChosen(idSpec, open.booleanValue());
        }

        return true;
    }

    private boolean setAdapterData(LabelsCursorAdapter adapter)
    {
        if (adapter == null)
            return false;

        TemplateFormController controller = this.callbacks.getDataStore();

        adapter.changeCursor(controller.selectItemLabels(true));
        return true;
    }

    public void reloadItems()
    {
        TApplication.logInfo("reloadItems");
        this.setAdapterData(this.adapter);
        // Zero rows, or no adapter at all, shows the empty view.
        int countItems = this.adapter == null ? 0 : this.adapter.getCount();
        View emptyView = super.getActivity().findViewById(R.id.fragment_labelslist_empty);
        emptyView.setVisibility(countItems == 0 ? View.VISIBLE : View.GONE);
    }

    public boolean addLabel(String newText)
    {
        TemplateFormController controller = callbacks.getDataStore();
        // A null id target creates a new label; a null result means nothing was saved and the list
        // is left as is.
        ItemHolder<Label> id = controller.saveLabel(newText, null);
        if (id == null)
            return false;

        /* Reloads labels */
        reloadItems();
        return true;
    }

    public boolean renameSelected(String newText)
    {
        Long id = adapter.getSelection().getId();
        if (id == null)
            return false;

        TemplateFormController controller = callbacks.getDataStore();
        // Saving with the selected id renames that label.
        ItemHolder<Label> newId = controller.saveLabel(newText, id);
        if (newId == null)
            return false;

        /* Reloads labels */
        reloadItems();
        return true;

    }

    public boolean deleteSelected()
    {
        Long id = adapter.getSelection().getId();
        if (id == null)
            return false;

        TemplateFormController controller = callbacks.getDataStore();
        // No result is checked, so the list is reloaded and true returned whenever a label was
        // selected.
        controller.deleteLabel(id);

        /* Reloads labels */
        reloadItems();
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.fragment_labelslist, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == R.id.fragment_labelslist_menu_add)
        {
            TextInputDialog.showNewLabel(this);
            return true;
        }
        else if (itemId == R.id.fragment_labelslist_menu_settings)
        {
            // Settings open in a separate activity.
            startActivity(new Intent(super.getActivity(), PreferencesActivity.class));
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Host activity callbacks; onLabelChosen gets the resolved id as Object and the open flag from
     * setSelectedItem as selected.
     */
    public static interface LabelsActivityInteraction extends BaseDialog.ResultListener
    {

        public TemplateFormController getDataStore();

        public void onLabelChosen(Object labelId, boolean selected);

    }
}
