package com.milerio.inventory.android.fragment;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.milerio.android.terms.DateUtils;
import com.milerio.inventory.R;
import com.milerio.inventory.android.CellFormatter;
import com.milerio.inventory.android.storage.InventoryTemplate;
import com.milerio.inventory.model.Template.Column;
import com.milerio.inventory.model.Template.ColumnRole;

import java.util.Date;

/**
 * Cursor adapter showing the items of an inventory template.
 */
public class ItemsCursorAdapter extends CursorAdapter {

    /**
     * Column index of the item key, cached by setModel and read by matchesKey.
     */
    private int keyColumn;

    private InventoryTemplate model;

    /**
     * Column index of the check state; a non-null value there marks the row as active in bindView.
     */
    private int checkStateColumn;

    private LayoutInflater inflater;

    /**
     * Column index of the row id, used by getItemId and so by the stable ids this adapter reports.
     */
    private int idColumn;

    /**
     * @param context
     *            the associated context
     * @param model
     *            the template model
     */
    public ItemsCursorAdapter(Context context, InventoryTemplate model) {
        // No cursor yet and no auto-requery; the caller supplies the cursor later through the
        // CursorAdapter methods.
        super(context, null, false);
        this.inflater = LayoutInflater.from(context);
        this.setModel(model);
    }

    /**
     * Sets the template model and caches the indexes of its key, check state and id columns
     * 
     * @param model
     *            the template model
     */
    public void setModel(InventoryTemplate model) {
        // The cached indexes below depend on the model, so they must be refreshed together with it
        // whenever the model changes.
        this.model = model;
        this.keyColumn = model.indexOfRole(ColumnRole.KEY);
        this.checkStateColumn = model.indexOfRole(ColumnRole.CHECKS_STATE);
        this.idColumn = model.indexOfRole(ColumnRole.UID);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // view text must match to layout file resource declarations
        TextView[] viewField = {(TextView) view.findViewById(R.id.fragment_itemslist_item_quantity), (TextView) view.findViewById(R.id.fragment_itemslist_item_field1), (TextView) view.findViewById(R.id.fragment_itemslist_item_field2), (TextView) view.findViewById(R.id.fragment_itemslist_item_field3)};
        // One cursor column per text view, in the same order as viewField; the last slot,
        // getCount(), feeds the optional count line.
        int[] cursorField = {this.model.getTotalQuantityIndex(), this.model.getKeyIndex(), this.model.getDescriptionIndex(), this.model.getCount()};
        int[] datesIndexes = this.model.getSecondaryIndexes();
        CellFormatter formatter = CellFormatter.getInstance(context);

        // active item
        boolean active = !cursor.isNull(this.checkStateColumn) || this.hasDatePassed(cursor, datesIndexes);
        boolean overview = false;
        // Only the first three fields are formatted here; the last view is handled separately
        // below.
        for (int i = 0; i < viewField.length - 1; i++) {
            // format value read from cursor
            viewField[i].setText(formatter.formatCursorValue(this.model, cursorField[i], cursor, active));
            // When the count column is already one of the displayed fields, the extra count line
            // would repeat it, so it is suppressed.
            if (cursorField[i] == cursorField[viewField.length - 1]) {
                overview = true;
            }
        }

        // count field
        if (cursorField[viewField.length - 1] >= 0 && !overview) {
            Column column = this.model.getField(cursorField[viewField.length - 1]);
            viewField[viewField.length - 1].setText(column.getName() + ": " + formatter.formatCursorValue(this.model, cursorField[viewField.length - 1], cursor, false));
            viewField[viewField.length - 1].setVisibility(View.VISIBLE);
        } else {
            viewField[viewField.length - 1].setVisibility(View.GONE);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The item is bound right after inflating, so newView returns a view that is already
        // filled in.
        View mView = this.inflater.inflate(R.layout.fragment_itemslist_item, parent, false);
        this.bindView(mView, context, cursor);
        return mView;
    }

    /*
     * (non-Javadoc)
     * 
     * @see androidx.cursoradapter.widget.CursorAdapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        Cursor cursor = this.getCursorAt(position);
        // -1 stands for a missing row, either when the cursor is closed or when the position is
        // out of range.
        return cursor == null ? -1 : cursor.getLong(this.idColumn);
    }

    /**
     * Moves the shared cursor, so callers must read from it before any other positioning call.
     */
    private Cursor getCursorAt(int position) {
        Cursor cursor = getCursor();
        if (cursor != null && !cursor.isClosed()) {
            return cursor.moveToPosition(position) ? cursor : null;
        }
        return null;
    }

    /**
     * Reads a numeric field of an item
     * 
     * @param position
     *            the item's position
     * @param fieldPosition
     *            the column index of the field
     * @return the value, or {@code null} if not available
     */
    public Double getDoubleAt(int position, int fieldPosition) {
        Cursor cursor = this.getCursorAt(position);
        // A null column value yields null instead of the 0.0 that getDouble would return.
        return cursor == null || cursor.isNull(fieldPosition) ? null : cursor.getDouble(fieldPosition);
    }

    /**
     * Identifies an item based on the given key and the item's key field
     * 
     * @param position
     *            the item's position
     * @param text
     *            the key string
     * @return {@code true} if the given key matches the item with the specified position
     */
    public boolean matchesKey(int position, CharSequence text) {
        Cursor mCursor = this.getCursorAt(position);
        // A null key text or a missing row never matches.
        if (mCursor != null && text != null) {
            String key = mCursor.getString(this.keyColumn);
            // Comparison is exact and case-sensitive.
            return key != null && key.equals(text.toString());
        }
        return false;
    }

    /**
     * Checks whether any of the given date columns holds today's date or an earlier one
     * 
     * @param cursor
     *            the cursor positioned on the item
     * @param datesIndexes
     *            the column indexes of the dates to check
     * @return {@code true} if a date has been reached
     */
    private boolean hasDatePassed(Cursor cursor, int[] datesIndexes) {
        // if is null there is no dates to check
        if (datesIndexes == null) {
            return false;
        }

        boolean hasDatePassed = false;
        // Both sides are truncated to the day, so a date earlier on the same day still counts as
        // reached.
        Date today = DateUtils.truncateToDay(new Date());

        // The loop stops at the first date that has been reached.
        for (int i = 0; !hasDatePassed && i < datesIndexes.length; i++) {
            int dateIndex = datesIndexes[i];
            if (!cursor.isNull(dateIndex)) {
                long dateMiliseconds = cursor.getLong(dateIndex);
                // A value of "not after today" includes today itself.
                hasDatePassed = !DateUtils.truncateToDay(new Date(dateMiliseconds)).after(today);
            }
        }
        return hasDatePassed;
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from the id column, so they stay tied to the row rather than to its position.
        return true;
    }

}
