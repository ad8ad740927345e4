/*
 * Carries an array of label entries across an Android Parcel by writing a count followed by one id
 * and text pair per entry. Reading rebuilds each pair as an ItemLabel in the same order, so the
 * layout in writeToParcel and readEntries must stay in step.
 */
package com.milerio.inventory.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.milerio.inventory.model.ItemLabel;
import com.milerio.inventory.model.ItemSource.ItemHolder;
import com.milerio.inventory.model.Label;

public class ParcelableEntries implements Parcelable {

    /**
     * May be null when built with a length of zero or less. Writing then records a count of 0,
     * which reads back as an empty array rather than null.
     */
    private ItemHolder<Label>[] entries;

    @SuppressWarnings("rawtypes")
    public static final Parcelable.Creator<ParcelableEntries> CREATOR = new Parcelable.Creator<ParcelableEntries>() {

        @Override
        public ParcelableEntries[] newArray(int size) {
            return newEntryArray(size);
        }

        @Override
        public ParcelableEntries createFromParcel(Parcel in) {
            return readEntries(in);
        }

        public ParcelableEntries[] newEntryArray(int size) {
            return new ParcelableEntries[size];
        }

        public ParcelableEntries readEntries(Parcel in) {
            int count = in.readInt();
            ItemLabel[] labels = new ItemLabel[count];
            for (int i = 0; i < count; i++) {
                // Fields are read in the order writeToParcel wrote them, id first and then text.
                long nId = in.readLong();
                String sText = in.readString();
                labels[i] = new ItemLabel(nId, sText);
            }
            return new ParcelableEntries(labels);
        }
    };

    /**
     * Constructor
     */
    public ParcelableEntries(ItemHolder<Label>[] entries) {
        this.entries = entries;
    }

    public ParcelableEntries(int nLen) {
        // A length of zero or less gives a null array instead of an empty one.
        entries = nLen > 0 ? new ItemLabel[nLen] : null;
    }

    public ParcelableEntries() {
        this(0);
    }

    public ItemHolder<Label>[] getEntries() {
        return entries;
    }

    /**
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    @SuppressWarnings("unchecked")
    public void writeToParcel(Parcel out, int flags) {
        int entryCount = entries == null ? 0 : entries.length;
        out.writeInt(entryCount);

        for (int n = 0; n < entryCount; n++) {
            // Each row id is cast to Number and written as a long; for example, an Integer 7 is
            // written as 7L and read back by readLong.
            long key = ((Number) entries[n].getRowId()).longValue();
            String value = entries[n].get().getText();
            out.writeLong(key);
            out.writeString(value);
        }
    }
}
