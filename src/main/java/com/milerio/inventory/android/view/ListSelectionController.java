package com.milerio.inventory.android.view;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Selects a single option ({@link AbsListView#CHOICE_MODE_SINGLE}) from a {@link ListView},
 * asking a callback listener whether a click or long click changes the selection.
 * 
 * @param <T>
 *            adapter type
 */
public class ListSelectionController<T extends ListAdapter> implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    
    private ListView listView;
    private SelectionListener listener;
    /**
     * The last accepted position; if the listener rejects a pick, the check goes back to it.
     */
    private int checkedPosition;

    public interface SelectionListener {

        /**
         * Called when an item is long clicked.
         * 
         * @param parent
         *            The ListAdapter where the click happened
         * @param view
         *            The view within the ListAdapter that was clicked (this will be a view
         *            provided by the adapter)
         * @param position
         *            The position of the view in the ListAdapter
         * @param id
         *            The row id of the item that was clicked
         * @return {@code true} to accept the selection, {@code false} to discard it
         */
        boolean onLongPick(AdapterView<?> parent, View view, int position, long id);

        /**
         * Called when an item is clicked.
         * 
         * @param parent
         *            The ListAdapter where the click happened
         * @param view
         *            The view within the ListAdapter that was clicked (this will be a view
         *            provided by the adapter)
         * @param position
         *            The position of the view in the ListAdapter
         * @param id
         *            The row id of the item that was clicked
         * @return {@code true} to accept the selection, {@code false} to discard it
         */
        boolean onPick(AdapterView<?> parent, View view, int position, long id);
    }

    /**
     * Creates a new instance, listening to the given {@code listView}.
     * 
     * @param listView
     *            the view to be synchronized
     * @param listener
     *            selection callbacks sink
     */
    public ListSelectionController(ListView listView, SelectionListener listener) {
        this.listView = listView;
        this.listView.setOnItemClickListener(this);
        this.listView.setOnItemLongClickListener(this);
        this.listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        // INVALID_POSITION marks that no accepted position has been remembered yet.
        this.checkedPosition = AbsListView.INVALID_POSITION;
        this.listener = listener;
    }
    
    /**
     * Checks the given {@code position}, remembering the previously checked one.
     * 
     * @param position
     *            position to be marked
     */
    public void selectPosition(int position) {
        // The old check is remembered so consumePendingSelection can restore it, for example after
        // a context menu closes.
        this.checkedPosition = listView.getCheckedItemPosition();
        listView.setSelection(position);
        listView.setItemChecked(position, true);
    }
    
    /**
     * Checks again the remembered position and clears it, returning its value.
     * 
     * @return position, {@link AbsListView#INVALID_POSITION} if none was remembered
     */
    public int consumePendingSelection() {
        int position = this.checkedPosition;
        // If nothing was remembered, INVALID_POSITION is passed on to setItemChecked.
        listView.setItemChecked(position, true);
        this.checkedPosition = AbsListView.INVALID_POSITION;
        return position;
    }
    
    /**
     * Returns the current selection position.
     * 
     * @return
     *        selected position
     */
    public int getCheckedPosition() {
        return listView.getCheckedItemPosition();
    }
    
    /**
     * Sets the list adapter for this controller.
     * 
     * @param adapter
     *            the adapter
     */
    public void setAdapter(T adapter) {
        listView.setAdapter(adapter);
    }
    
    /**
     * Returns the adapter currently bound to this controller.
     * 
     * @return the adapter, which may be {@code null} if is not yet set
     */
    @SuppressWarnings("unchecked")
    public T getAdapter() {
        return (T) this.listView.getAdapter();
    }
    
    /**
     * Marks the given {@code position} and calls the {@code openContextMenu} method on the
     * supplied {@code activity}.
     * 
     * @param position
     *            position to be selected
     * @param activity
     *            affected activity
     */
    public void showContextMenu(int position, Activity activity) {
        this.selectPosition(position);
        activity.openContextMenu(listView);
    }

    /* (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, 
     *                                                                android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list has already checked the clicked row; a rejected pick checks the previous row
        // again, an accepted one becomes the new fallback.
        if (!listener.onPick(parent, view, position, id))
            listView.setItemChecked(checkedPosition, true);
        else
            checkedPosition = position;
    }

    /* (non-Javadoc)
     * @see android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(
     *                  android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (!listener.onLongPick(parent, view, position, id))
            listView.setItemChecked(checkedPosition, true);
        else
            checkedPosition = position;
        // Always returns true, so the long click is consumed even when it was rejected.
        return true;
    }
}
