/*
 * A label with its row id that serves as its own ItemHolder: get and asLabel return this same
 * object, and getLastModified always reports 0, since no timestamp is kept.
 */
package com.milerio.inventory.model;

public class ItemLabel implements ItemSource.ItemHolder, Label {
    protected Object rowId;
    protected String text;

    public Object get() {
        return this.asLabel();
    }

    public ItemLabel(Object rowId, String text) {
        this.rowId = rowId;
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    public Object getRowId() {
        return this.rowId;
    }

    public String toString() {
        return "{ItemLabelBean #" + this.rowId + ": " + this.text + "}";
    }

    public Label asLabel() {
        return this;
    }

    public long getLastModified() {
        return 0L;
    }
}
