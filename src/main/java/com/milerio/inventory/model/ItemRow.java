/*
 * Holds one table row as an array of cell values sized by the template's column count, together
 * with its row id and modification time, and acts as its own ValueAccessor.
 */
package com.milerio.inventory.model;

public class ItemRow implements ItemSource.ItemHolder, ValueAccessor {
    protected Object rowId;
    protected long lastModified;
    private Template definition;
    protected Object[] cells;

    public Object get() {
        return this.asAccessor();
    }

    public ItemRow(Object rowId, long timestampLastModified, Template definition, ValueAccessor accessor) {
        this.rowId = rowId;
        this.lastModified = timestampLastModified;
        this.definition = definition;
        this.cells = new Object[definition.getColumnCount()];

        // Values are read from the accessor once, here; a null accessor leaves every cell null,
        // and later changes reach the row only through setCell.
        for(int n = 0; accessor != null && n < this.cells.length; ++n) {
            this.cells[n] = accessor.getValue(n);
        }

    }

    public Object getRowId() {
        return this.rowId;
    }

    public long getLastModified() {
        return this.lastModified;
    }

    public Object getValue(int index) {
        // Out-of-range indexes give null rather than throwing.
        return index >= 0 && index < this.cells.length ? this.cells[index] : null;
    }

    public boolean setCell(int column, Object value) {
        if (column >= 0 && column < this.cells.length) {
            this.cells[column] = value;
            return true;
        } else {
            return false;
        }
    }

    public ValueAccessor asAccessor() {
        return this;
    }
}
