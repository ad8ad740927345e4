/*
 * Splits a semicolon-separated string into trimmed tags and joins tags or labels back with "; ".
 */
package com.milerio.inventory.model;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class TagList {
    private String[] tags;

    public TagList(String concatenated) {
        if (concatenated != null && concatenated.length() != 0) {
            ArrayList items = new ArrayList();
            // StringTokenizer drops empty runs between adjacent semicolons, but a blank-only token
            // such as the middle of "a; ;b" trims to an empty tag; "red; blue" gives red and blue.
            StringTokenizer st = new StringTokenizer(concatenated, String.valueOf(';'));

            while (st.hasMoreTokens()) {
                items.add(st.nextToken().trim());
            }

            this.tags = new String[items.size()];
            items.toArray(this.tags);
        } else {
            // Empty or null input leaves tags null, so size reports 0 and getTag must not be
            // called.
            this.tags = null;
        }

    }

    public int size() {
        return this.tags == null ? 0 : this.tags.length;
    }

    public String getTag(int index) {
        return this.tags[index];
    }

    public static String join(ItemSource.ItemHolder<Label>[] labels) {
        if (labels == null) {
            return null;
        } else {
            StringBuffer result = new StringBuffer();

            for(int n = 0; labels != null && n < labels.length; ++n) {
                // The separator is added even for a null label, so [A, null, B] joins to "A; ; B";
                // a null array gives null.
                result.append(n == 0 ? "" : "; ");
                Label blabel = labels[n] == null ? null : labels[n].get();
                if (blabel != null) {
                    result.append(blabel.getText());
                }
            }

            return result.toString();
        }
    }

    public String toString() {
        int tagCount = this.tags == null ? 0 : this.tags.length;
        if (tagCount == 0) {
            return null;
        } else {
            StringBuffer result = new StringBuffer();

            for(int n = 0; n < tagCount; ++n) {
                result.append(n == 0 ? "" : "; ");
                result.append(this.tags[n]);
            }

            return result.toString();
        }
    }
}
