/*
 * Parcelable list definition made of InventoryItem rows. It is built from a template and its
 * conditions, edited through add, insert, remove, move and update, and can be re-synced with a
 * remote Template. hiddenCount is kept alongside rows, and countRows and getRowsByVisibility
 * depend on it, so every change to a row's visibility or membership must adjust it. lastModified
 * and flags record structural edits, and the template constructor and syncWithTable reset both to
 * 0. buildConditions turns the row bounds back into condition terms. The list serves as its own
 * Template and ItemHolder, with get and asTable returning the list itself.
 */
package com.milerio.inventory.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.milerio.android.TApplication;
import com.milerio.commons.datetime.ConversionException;
import com.milerio.inventory.model.Condition;
import com.milerio.inventory.model.Condition.ConditionEntry;
import com.milerio.inventory.model.Condition.ConditionOperator;
import com.milerio.inventory.model.ConditionBuilder;
import com.milerio.inventory.model.DefaultTemplate;
import com.milerio.inventory.model.DefaultTemplate.DefaultColumn;
import com.milerio.inventory.model.DefaultTemplate.ExtendedColumn;
import com.milerio.inventory.model.ItemSource;
import com.milerio.inventory.model.Template;

import java.util.ArrayList;
import java.util.Enumeration;

public class InventoryList implements Parcelable, ItemSource.ItemHolder, Template {

    public static final Parcelable.Creator<InventoryList> CREATOR = new Parcelable.Creator<InventoryList>() {
        @Override
        public InventoryList createFromParcel(Parcel in) {
            return new InventoryList(in);
        }

        @Override
        public InventoryList[] newArray(int size) {
            return new InventoryList[size];
        }
    };

    private long id;
    private String name;
    private ArrayList<InventoryItem> rows;
    private long lastModified;

    /*
     * Flags keep track of modifications of the table structure: FLAG_ADDED when
     * a column was added, FLAG_CHANGED when a column with condition data was
     * removed or changed.
     */
    private static final short FLAG_ADDED = 1;
    private static final short FLAG_CHANGED = 2;
    /**
     * A bit set of FLAG_ADDED and FLAG_CHANGED, tested with hasFlag.
     */
    private short flags;
    /**
     * The number of rows whose access is HIDDEN. It must stay in step with rows, because
     * getRowsByVisibility sizes its arrays from it.
     */
    private int hiddenCount;

    /**
     * Assembles a list definition from a template (including its conditions).
     */
    public InventoryList(long listId, DefaultTemplate template,
            Condition conditions) {

        // Create one row per template column
        int size = template.getColumnCount();
        InventoryItem row;

        this.id = listId;
        this.name = template.getName();
        this.rows = new ArrayList<InventoryItem>(size);
        for (int i = 0; i < size; i++) {
            DefaultColumn col = template.getColumn(i);
            // Each row takes its id from the template column. The hidden count follows the
            // template column's access.
            row = new InventoryItem(col.getId(), col);
            hiddenCount += (col.getAccess() == ColumnAccess.HIDDEN ? 1 : 0);
            rows.add(row);

            // Assign conditional values when required
            Enumeration<ConditionEntry> entries = (conditions == null ? null
                    : conditions.entries(i));
            while (entries != null && entries.hasMoreElements()) {
                ConditionEntry entry = entries.nextElement();
                switch (entry.getOperator()) {
                case LESS:
                case EQUALS_LESS:
                    row.setUpperBound(entry.getOperand());
                    break;
                case GREATER:
                case EQUALS_GREATER:
                    row.setLowerBound(entry.getOperand());
                    break;
                default:
                    TApplication.logError("Wrong condition for " + row.getName());
                    break;
                }
            }
        }

        this.lastModified = 0;
        this.flags = 0;
    }

    public boolean hasFlag(short flag) {
        // A zero flag is true only when no flag is set; a non-zero flag requires every one of its
        // bits. Example: with flags 3, hasFlag(1) is true and hasFlag(0) is false.
        return (flag == 0 ? flags == flag : (flags & flag) == flag);
    }

    /**
     * For each column whose type accepts its role, adds the lower bound as EQUALS_GREATER and the
     * upper bound as EQUALS_LESS, after converting them with the column type. Bounds read from
     * strict operators therefore come back as inclusive terms.
     */
    public ConditionBuilder buildConditions() {
        ConditionBuilder conditions = new ConditionBuilder();
        String value = null;
        InventoryItem row = null;

        for (int i = 0; i < getColumnCount(); i++) {
            try {
                row = getRowAt(i);

                // Add the lower bound when the column type supports the role.
                value = row.getLowerBoundText();
                if (row.getType().acceptsRole(row.getRole())) {
                    conditions.addTerm(i, ConditionOperator.EQUALS_GREATER, row
                            .getType().convert(value));
                }

                // Add the upper bound when the column type supports the role.
                value = row.getUpperBoundText();
                if (row.getType().acceptsRole(row.getRole())) {
                    conditions.addTerm(i, ConditionOperator.EQUALS_LESS, row
                            .getType().convert(value));
                }
            } catch (ConversionException e) {
                TApplication.logException("Error while setting condition for "
                        + row.getName(), e);
            }
        }

        return conditions;
    }

    /*
     * Resets the structure to mirror the remote structure.
     */
    public void syncWithTable(Template asTable) {
        // Mark as hidden all columns which are not key.
        InventoryItem quantityFallback = null;
        for (int i = 0; i < rows.size(); i++) {
            // Reset the visibility to the default.
            InventoryItem current = rows.get(i);

            // KEY rows become editable. Of the GENERIC rows, only the first QUANTITY row is kept,
            // as a fallback; every other GENERIC row is removed. Rows with any other role are
            // hidden until the table brings them back.
            switch (current.getRole()) {
            case KEY:
                current.visibility = ColumnAccess.EDITABLE;
                break;

            case GENERIC:
                if (quantityFallback == null
                        && current.getType() == ColumnType.QUANTITY) {
                    quantityFallback = current;
                } else {
                    // The index is decremented so the element that shifted into slot i is not
                    // skipped.
                    rows.remove(i--);
                }
                break;

            default:
                current.visibility = ColumnAccess.HIDDEN;
                break;
            }
        }

        // Add new roles / change existing roles.
        // quantityFallback is null OR a GENERIC column (after the loop above.)
        InventoryItem existing;
        Column columnAsTable;
        for (int i = 0; i < asTable.getColumnCount(); i++) {
            columnAsTable = asTable.getColumn(i);

            // indexOfRole is negative for GENERIC, null and absent roles. A matching row is
            // updated and moved to position i, so the rows follow the table's column order.
            int index = indexOfRole(columnAsTable.getRole());
            if (index >= 0) {
                existing = rows.get(index);
                existing.update(columnAsTable);
                moveRow(index, i);
            } else if (quantityFallback != null
                    && columnAsTable.getType() == ColumnType.QUANTITY) {
                existing = quantityFallback;
                existing.update(columnAsTable);
                // Although the role didn't match, its type did.
                moveRow(rows.indexOf(existing), i);
                // The current column was processed already.
                quantityFallback = null;
            } else {
                // This sets FLAG_ADDED and lastModified through createRow, but both are reset to 0
                // at the end of the method.
                insertRow(i, columnAsTable);
            }
        }

        // Recounted from scratch, because the loops above changed visibilities and removed rows.
        this.hiddenCount = 0;
        for (InventoryItem row : rows) {
            hiddenCount += (row.getAccess() == ColumnAccess.HIDDEN ? 1 : 0);
        }

        // The structure now mirrors the table; reset the change tracking.
        this.lastModified = 0;
        this.flags = 0;
    }

    /**
     * Registers the removal of a column. This method only renders the column as
     * hidden or removes the column, if it's a generic column.
     */
    public boolean removeRow(long id) {
        // A non-GENERIC row is hidden, and counted only if it wasn't hidden already. A GENERIC row
        // is removed, and the count drops if it was hidden. FLAG_CHANGED is set only when the
        // removed row had bounds. lastModified is updated in both cases.
        InventoryItem item = findRowById(id);
        if (item == null) {
            return false;
        }

        if (item.getRole() != ColumnRole.GENERIC) {
            this.hiddenCount += (item.getAccess() == ColumnAccess.HIDDEN ? 0 : 1);
            item.visibility = ColumnAccess.HIDDEN;
        } else {
            this.hiddenCount -= (item.getAccess() == ColumnAccess.HIDDEN ? 1 : 0);
            rows.remove(item);
            flags |= (hasConditionValue(item) ? FLAG_CHANGED : 0);
        }

        lastModified = System.currentTimeMillis();
        return true;
    }

    /**
     * Checks whether a column has condition data.
     */
    public static boolean hasConditionValue(Column col) {
        // Only an ExtendedColumn can carry bounds, and InventoryItem is one.
        if (col instanceof ExtendedColumn) {
            ExtendedColumn spec = (ExtendedColumn) col;
            return (spec.getExtraValue() != null || spec.getExtraLabel() != null);
        }

        return false;
    }

    /**
     * Returns null without changing the list when a row with the same non-GENERIC role already
     * exists, so callers must check the result.
     */
    public InventoryItem addRow(Column col) {
        InventoryItem row = createRow(col);
        if (row != null) {
            rows.add(row);
        }

        return row;
    }

    public InventoryItem insertRow(int pos, Column col) {
        InventoryItem row = createRow(col);
        if (row != null) {
            rows.add(pos, row);
        }

        return row;
    }

    private InventoryItem createRow(Column col) {
        ColumnRole type = col.getRole();
        // GENERIC columns never block creation. Any other role blocks it when indexOfRole finds
        // that role, that is, when the index is 0 or more.
        int index = (type == ColumnRole.GENERIC ? -1 : indexOfRole(type));

        // The column kind already exists in the row list.
        if (index >= 0) {
            return null;
        }

        // The id comes from the current time and is incremented until unused. Example: if 1000 and
        // 1001 are taken, the row gets 1002, which also becomes lastModified.
        long rowId = System.currentTimeMillis();
        while (findRowById(rowId) != null) {
            rowId++;
        }
        InventoryItem row = new InventoryItem((lastModified = rowId), col);

        flags |= FLAG_ADDED;
        return row;
    }

    public InventoryItem updateColumn(ExtendedColumn col) {
        ExtendedColumn sourceCol = null;
        InventoryItem target = null;

        // Lookup for the column reference.
        sourceCol = (col.getRole() == ColumnRole.GENERIC ? col : null);
        for (int i = 0; i < rows.size(); i++) {
            InventoryItem current = rows.get(i);
            if (target == null && current.getId() == col.getId()) {
                target = current;
            }

            // no role matched or the role changed.
            if (sourceCol == null && current.getRole() == col.getRole()) {
                sourceCol = current;
            }
        }

        // Column based on the same id was not found or it's a new role.
        if (target == null || sourceCol == null || sourceCol.getRole() != col.getRole()) {
            return null;
        }

        // Update the hidden count.
        if (target.getAccess() == ColumnAccess.HIDDEN) {
            this.hiddenCount--;
        }

        // FLAG_CHANGED is set when update reports that a bound differs from before.
        boolean match = target.update(col);
        lastModified = System.currentTimeMillis();
        flags |= (!match ? FLAG_CHANGED : 0);

        return target;
    }

    /**
     * Rows are matched by identity, and the scan stops once both are found. If either is missing,
     * its index stays -1 and moveRow returns false. Example: start at 1 and end at 4 moves the
     * start row to index 4, and the end row shifts to 3.
     */
    public boolean moveRowBetween(Column start, Column end) {
        if (start == null || end == null || start == end) {
            return false;
        }

        int startAt = -1, endAt = -1, count = 0;
        for (int i = 0; count < 2 && i < rows.size(); i++) {
            Column current = rows.get(i);
            if (current == start) {
                count++;
                startAt = i;
            } else if (current == end) {
                count++;
                endAt = i;
            }
        }

        return moveRow(startAt, endAt);
    }

    /**
     * The row is removed and then reinserted at to. Example: [A,B,C,D] with moveRow(0, 2) gives
     * [B,C,A,D]. When from equals to it returns true, and lastModified is not touched.
     */
    public boolean moveRow(int from, int to) {
        if (from < 0 || to < 0 || from >= rows.size() || to >= rows.size()) {
            return false;
        }

        if (from != to) {
            InventoryItem startCol = rows.remove(from);
            lastModified = System.currentTimeMillis();
            rows.add(to, startCol);
        }

        return true;
    }

    public Long getId() {
        return id;
    }

    @Override
    public long getLastModified() {
        return lastModified;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int indexOfRole(ColumnRole role) {
        // Returns -1 for null or GENERIC and -2 when no row has the role. Callers here only test
        // for 0 or more.
        if (role == null || role == ColumnRole.GENERIC) {
            return -1;
        }

        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getRole() == role) {
                return i;
            }
        }
        return -2;
    }

    @Override
    public int getColumnCount() {
        return rows.size();
    }

    public int countRows(boolean hidden) {
        return (hidden ? hiddenCount : rows.size() - hiddenCount);
    }

    public InventoryItem getRowAt(int index) {
        if (index < 0 || index >= rows.size()) {
            return null;
        }
        return rows.get(index);
    }

    @Override
    public Column getColumn(int index) {
        return getRowAt(index);
    }

    public InventoryItem findRowById(long id) {
        for (int i = 0; i < rows.size(); i++) {
            InventoryItem item = rows.get(i);
            if (item.getId() == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * The array is sized from hiddenCount, so that count must match the rows' actual access values
     * for every slot to be filled.
     */
    public InventoryItem[] getRowsByVisibility(boolean hidden) {
        int index = 0;

        InventoryItem[] result = new InventoryItem[countRows(hidden)];
        for (int i = 0; i < rows.size(); i++) {
            InventoryItem current = rows.get(i);
            if (hidden && current.getAccess() == ColumnAccess.HIDDEN) {
                result[index++] = current;
            } else if (!hidden && current.getAccess() != ColumnAccess.HIDDEN) {
                result[index++] = current;
            }
        }

        return result;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match the parcel constructor.
        out.writeLong(this.id);
        out.writeLong(this.lastModified);
        out.writeString(this.name);
        // The short field is written as an int and cast back to short by the parcel constructor.
        out.writeInt(this.flags);
        out.writeInt(this.hiddenCount);

        int size = this.rows.size();
        out.writeInt(size);
        for (int i = 0; i < size; i++) {
            InventoryItem item = this.rows.get(i);
            // Items are written with datum group 2, all the details the reader reads.
            out.writeParcelable(item, 2);
        }
    }

    private InventoryList(Parcel in) {
        this.id = in.readLong();
        this.lastModified = in.readLong();
        this.name = in.readString();
        this.flags = (short) in.readInt();
        this.hiddenCount = in.readInt();

        int size = in.readInt();
        this.rows = new ArrayList<InventoryItem>(size);
        for (int i = 0; i < size; i++) {
            // Each item is rebuilt through InventoryItem.CREATOR, found with that class's loader.
            rows.add((InventoryItem) in.readParcelable(InventoryItem.class.getClassLoader()));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public Object get() {
        return asTable();
    }

    public Template asTable() {
        return this;
    }

    @Override
    public Object getRowId() {
        // The row id is the list id, boxed as a Long.
        return getId();
    }
}
