/*
 * Parcelable column definition that copies a template Column, plus the extras of an
 * ExtendedColumn, into its own fields and exposes them again through the ExtendedColumn interface,
 * so it can stand in for the source column. Lower and upper bounds are kept as strings. The bound
 * setters report whether the value stayed the same, and update combines those results to tell
 * callers whether condition data changed. writeToParcel and the parcel constructor must handle the
 * fields in the same order.
 */
package com.milerio.inventory.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.milerio.android.TApplication;
import com.milerio.inventory.model.DefaultTemplate.ExtendedColumn;
import com.milerio.inventory.model.SelectOption;
import com.milerio.inventory.model.Template.Column;
import com.milerio.inventory.model.Template.ColumnAccess;
import com.milerio.inventory.model.Template.ColumnRole;
import com.milerio.inventory.model.Template.ColumnType;
import com.milerio.inventory.model.Template.ValueOption;

public class InventoryItem implements Parcelable, ExtendedColumn {

    public static final Parcelable.Creator<InventoryItem> CREATOR = new Parcelable.Creator<InventoryItem>() {
        @Override
        public InventoryItem createFromParcel(Parcel in) {
            return new InventoryItem(in);
        }

        @Override
        public InventoryItem[] newArray(int size) {
            return new InventoryItem[size];
        }
    };

    private long id;
    private String title;
    private String value;
    private String description;
    private boolean flagged;

    private ColumnType type;
    protected ColumnAccess visibility;
    protected ColumnRole kind;
    private int decimals;
    private String text;
    private String lowerBound;
    private String upperBound;
    private String note;

    private ValueOption[] options;

    /**
     * Type and role are set only here, so update never changes them. The row keeps its type and
     * role through later updates.
     */
    public InventoryItem(long id, Column col) {
        this.id = id;

        this.type = col.getType();
        this.kind = col.getRole();
        update(col);
    }

    /**
     * Returns false when either bound changed. Example: a lower bound of "5" updated with an extra
     * value of 7 becomes "7", so update returns false. For a plain Column the bounds are cleared
     * without comparison, and update returns true even if bounds existed before.
     */
    public boolean update(Column col) {
        this.title = col.getName();

        boolean valid = true;
        if (col instanceof ExtendedColumn) {
            // Extended columns carry source name, size and bounds.
            ExtendedColumn sourceCol = (ExtendedColumn) col;

            // For extended columns the source name becomes the value and the size becomes the
            // decimals. Otherwise the name is reused as the value and decimals are 0.
            this.value = sourceCol.getSourceName();
            this.decimals = sourceCol.getSize();

            // The non-short-circuit &= makes both setters run even when the first one already
            // reports a change.
            valid &= this.setLowerBound(sourceCol.getExtraValue());
            valid &= this.setUpperBound(sourceCol.getExtraLabel());
        } else {
            this.value = col.getName();
            this.decimals = 0;
            this.lowerBound = null;
            this.upperBound = null;
        }

        this.description = col.getTitle();
        this.options = col.getOptions();
        this.flagged = col.isRequired();

        this.visibility = col.getAccess();
        this.text = toStringOrNull(col.getDefaultValue());
        this.note = col.getHint();

        return valid;
    }

    /**
     * Returns true when the stored text is unchanged; for example, null followed by null gives
     * true.
     */
    public boolean setLowerBound(Object lowerBound) {
        String prev    = this.lowerBound;
        this.lowerBound = toStringOrNull(lowerBound);

        return valuesEqual(prev, this.lowerBound);
    }

    public boolean setUpperBound(Object upperBound) {
        String prev    = this.upperBound;
        this.upperBound = toStringOrNull(upperBound);

        return valuesEqual(prev, this.upperBound);
    }

    /**
     * Null-aware equality: two nulls are equal, and null against a non-null string is not.
     */
    private boolean valuesEqual(String v1, String v2) {
        if(v1 == null) {
            return (v2 == null);
        } else if(v1 != null && v2 == null) {
            return false;
        } else {
            return v1.equals(v2);
        }
    }

    private String toStringOrNull(Object obj) {
        if(obj == null) {
            return null;
        } else {
            // Non-strings are stored as their toString, so an Integer 10 becomes "10".
            return (obj instanceof String ? (String)obj : obj.toString());
        }
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getName() {
        return title;
    }

    @Override
    public String getSourceName() {
        return value;
    }

    @Override
    public ColumnType getType() {
        return type;
    }

    @Override
    public String getTitle() {
        return description;
    }

    @Override
    public boolean isRequired() {
        return flagged;
    }

    @Override
    public ColumnAccess getAccess() {
        return visibility;
    }

    @Override
    public ColumnRole getRole() {
        return kind;
    }

    @Override
    public ValueOption[] getOptions() {
        return options;
    }

    @Override
    public int getSize() {
        return decimals;
    }

    @Override
    public Object getDefaultValue() {
        return getText();
    }

    public String getText() {
        return this.text;
    }

    /**
     * The extra value is the lower bound and the extra label is the upper bound.
     * InventoryList.hasConditionValue reads bounds through this pairing.
     */
    @Override
    public Object getExtraValue() {
        return getLowerBoundText();
    }

    public String getLowerBoundText() {
        return this.lowerBound;
    }

    @Override
    public Object getExtraLabel() {
        return getUpperBoundText();
    }

    public String getUpperBoundText() {
        return this.upperBound;
    }

    @Override
    public String getHint() {
        return this.note;
    }

    @Override
    public String toString() {
        return title + " " + flagged + " " + type;
    }

    @Override
    public void writeToParcel(Parcel out, int datumGroup) {
        // This order must match the parcel constructor. The enums are written as ordinals, so
        // visibility, type and kind must be non-null, and reordering their constants changes what
        // a reader gets back.
        out.writeLong(this.id);
        out.writeString(this.title);
        out.writeString(this.value);
        out.writeString(this.description);
        out.writeInt((this.flagged ? 1 : 0));

        out.writeInt(this.visibility.ordinal());
        out.writeInt(this.type.ordinal());
        out.writeInt(this.kind.ordinal());

        // All five details are written for every datum group, since the reader always reads them.
        switch (datumGroup) {
        case 2:
            out.writeInt(this.decimals);
            out.writeString(this.text);
            out.writeString(this.lowerBound);
            out.writeString(this.upperBound);
            out.writeString(this.note);
            break;

        case 1:
            out.writeInt(this.decimals);
            out.writeString(this.text);
            out.writeString(this.lowerBound);
            out.writeString(this.upperBound);
            out.writeString(this.note);
            break;

        default:
            out.writeInt(this.decimals);
            out.writeString(this.text);
            out.writeString(this.lowerBound);
            out.writeString(this.upperBound);
            out.writeString(this.note);
            break;
        }

        // Options are written as a count followed, only when the count is positive, by one encoded
        // string. The reader reads that string under the same condition.
        int count = (this.options == null ? 0 : this.options.length);
        out.writeInt(count);
        if (count > 0) {
            out.writeString(SelectOption.encode(this.options, false));
        }
    }

    private InventoryItem(Parcel in) {
        this.id = in.readLong();
        this.title = in.readString();
        this.value = in.readString();
        this.description = in.readString();
        this.flagged = (in.readInt() == 1);
        this.visibility = ColumnAccess.values()[in.readInt()];
        this.type = ColumnType.values()[in.readInt()];
        this.kind = ColumnRole.values()[in.readInt()];

        this.decimals = in.readInt();
        this.text = in.readString();
        this.lowerBound = in.readString();
        this.upperBound = in.readString();
        this.note = in.readString();

        // If decoding fails, the error is logged and options stay null. The string has already
        // been read, so the read position still lines up with anything that follows.
        if (in.readInt() > 0) {
            String data = null;
            try {
                data = in.readString();
                this.options = SelectOption.decode(data);
            } catch (Throwable e) {
                TApplication.logException("Error while parsing [" + data + "]", e);
            }
        }
    }

    @Override
    public int describeContents() {
        return 2;
    }
}
