/*
 * Lists labels from a cursor whose column 0 holds the label id, column 1 its text and column 2 its
 * item count, and keeps one selected label. The inner Selection copies the id, text and position
 * of the chosen row. selectById scans the rows for an id, while selectPosition loads a row
 * directly. Both then notify the SelectionListener with the old and new position and return the
 * new id. Row lookups reposition the adapter's single cursor, so any position a caller relied on
 * is lost after these calls.
 */
package com.milerio.inventory.android.fragment;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.milerio.android.TApplication;
import com.milerio.inventory.R;
import com.milerio.inventory.android.InventoryPreferences;
import com.milerio.inventory.model.Template;

/**
 * Cursor adapter showing the labels and their item counts.
 */
public class LabelsCursorAdapter extends CursorAdapter {

    /**
     * Receives the previous position, the new position and the new id, which is null and paired
     * with INVALID_POSITION when nothing is selected.
     */
    public interface SelectionListener {

        void onSelectionChanged(int oldPosition, int newPosition, Long newItemId);

    }

    /**
     * Copies the row's values so they stay readable after the shared cursor moves to other rows.
     */
    public class Selection {

        private int position;

        private Long id;

        private String text;

        /**
         * Default constructor
         */
        public Selection() {
            this.reset();
        }

        private void reset() {
            // INVALID_POSITION with null id and text is the "no selection" state that the listener
            // and callers receive.
            this.position = ListView.INVALID_POSITION;
            this.id = null;
            this.text = null;
        }

        public boolean load(Cursor cursor, int position) {
            // moveToPosition fails for positions outside 0..count-1, e.g. -1 or count, so those
            // clear the selection too.
            if (cursor.isClosed() || !cursor.moveToPosition(position)) {
                this.reset();
                return false;
            }
            this.position = position;
            // Same column layout that bindView and getItemId read: 0 is the id, 1 the label text.
            this.id = cursor.getLong(0);
            this.text = cursor.getString(1);
            return true;
        }

        /**
         * @return the position
         */
        public int getPosition() {
            return this.position;
        }

        /**
         * @return the id
         */
        public Long getId() {
            return this.id;
        }

        /**
         * @return the text
         */
        public String getText() {
            return this.text;
        }

    }

    private LayoutInflater inflater;

    private Selection selection;

    private SelectionListener listener;

    /**
     * 
     * @param context
     * @param preferences
     * @param template
     * @param listener
     */
    public LabelsCursorAdapter(Context context, InventoryPreferences preferences, Template template, SelectionListener listener) {
        super(context, null, false);
        this.inflater = LayoutInflater.from(context);
        this.selection = new Selection();
        this.listener = listener;
    }

    /*
     * (non-Javadoc)
     * 
     * @see androidx.cursoradapter.widget.CursorAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View mView = this.inflater.inflate(R.layout.fragment_labelslist_item, parent, false);
        this.bindView(mView, context, cursor);
        return mView;
    }

    /*
     * (non-Javadoc)
     * 
     * @see androidx.cursoradapter.widget.CursorAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView mLabel = (TextView) view.findViewById(R.id.fragment_labelslist_label);

        // set text
        mLabel.setText(cursor.getString(1));

        TextView mCount = (TextView) view.findViewById(R.id.fragment_labelslist_items_count);
        // The count column is read as a string and shown unformatted.
        mCount.setText(cursor.getString(2));
    }

    /**
     * @param labelId
     * @return
     */
    public Long selectById(Long labelId) {
        boolean selected = false;
        // Captured before the scan so the listener can be told which row lost the selection.
        int oldPosition = this.selection.position;
        if (labelId != null) {
            int count = 0;
            Cursor cursor;
            try {
                // getCursorAt returns null once count passes the last row or the cursor is closed,
                // which ends the scan.
                while ((cursor = this.getCursorAt(count)) != null) {
                    if (cursor.getLong(0) == labelId) {
                        selected = this.selection.load(cursor, count);
                        break;
                    }
                    count++;
                }
            } catch (Throwable e) {
                // Catch all to avoid crashes
                TApplication.logException("Error while searching item #" + labelId, e);
            }
        }
        // Reached for a null id, an id not present, a closed cursor or an exception during the
        // scan; each of these leaves no selection.
        if (!selected) {
            this.selection.reset();
        }
        // Called even when the selection did not change, e.g. from INVALID_POSITION to
        // INVALID_POSITION.
        this.listener.onSelectionChanged(oldPosition, this.selection.position, this.selection.id);
        return this.selection.id;
    }

    /**
     * 
     * @param selectedPos
     * @return
     */
    public Long selectPosition(int selectedPos) {
        int oldPosition = this.selection.position;
        // A failed load resets the selection, so an out-of-range position makes this return null.
        this.selection.load(getCursor(), selectedPos);
        this.listener.onSelectionChanged(oldPosition, this.selection.position, this.selection.id);
        return this.selection.id;
    }

    /**
     * @return the selection
     */
    public Selection getSelection() {
        return this.selection;
    }

    /*
     * (non-Javadoc)
     * 
     * @see androidx.cursoradapter.widget.CursorAdapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        Cursor cursor = this.getCursorAt(position);
        // Returns -1 when there is no row at that position.
        return cursor == null ? -1 : cursor.getLong(0);
    }

    private Cursor getCursorAt(int position) {
        Cursor cursor = getCursor();
        // A closed cursor is handled like a missing one, so callers get null instead of an
        // exception.
        if (cursor != null && !cursor.isClosed()) {
            return cursor.moveToPosition(position) ? cursor : null;
        }
        return null;
    }

    /**
     * Close the associated cursor.
     */
    public void closeCursor() {
        Cursor cursor = getCursor();
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.BaseAdapter#hasStableIds ()
     */
    @Override
    public boolean hasStableIds() {
        // Ids come from column 0 of each row, so they follow the label rather than its position.
        return true;
    }
}
