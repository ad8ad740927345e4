/*
 * Read-only field that shows a set of labels as joined text and asks the event listener for a
 * picker when activated. setValue turns null, a ParcelableEntries or an ItemHolder array into the
 * Labels wrapper, builds its text with TagList.join, and decides whether this is a change by
 * comparing with the text already shown. saveState stores that wrapper, so restoreState can feed
 * it straight back through setValue.
 */
package com.milerio.inventory.android.view;

import android.content.Context;
import android.os.Bundle;

import com.milerio.android.TApplication;
import com.milerio.inventory.android.ParcelableEntries;
import com.milerio.inventory.model.ItemSource.ItemHolder;
import com.milerio.inventory.model.Label;
import com.milerio.inventory.model.TagList;

public class LabelsField extends ClickableTextField<ItemHolder<Label>[]> {

	private ParcelableEntries Labels;

	public LabelsField(Context context) {
		super(context);
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean setValue(Object value, int state) {
		if (value == null) {
			this.Labels = null;
		} else if (value instanceof ParcelableEntries) {
			this.Labels = (ParcelableEntries) value;
		} else {
			try {
				this.Labels = new ParcelableEntries(((ItemHolder[]) value));
			} catch (ClassCastException e) {
				TApplication.logError("Invalid labels instance " + value.getClass());
				this.Labels = null;
			}
		}

		boolean hasValueChanged = false;
		String Labels_text = "";

		// A change is reported when the box was empty and labels arrive, when the joined text
		// differs, or when a filled box is cleared ("" against shown text); clearing an already
		// empty box is no change. Example: labels whose joined text equals the shown text give
		// false.
		if ((this.Labels != null) || (!super.isEmpty())) {
			if (this.Labels != null) {
				Labels_text = TagList.join(this.Labels.getEntries());
			}
			if (super.isEmpty() || !Labels_text.contentEquals(super.getValueText())) {
				hasValueChanged = true;
			}
		}

		// A non-null flag makes updateValue use it instead of comparing values.
		return super.updateValue((this.Labels == null ? null : this.Labels.getEntries()), Labels_text, state, hasValueChanged);
	}

	@Override
	protected boolean onActivate() {
		if (eventListener != null) {
			eventListener.onFieldCheck(this, 1011);
		}
		return true;
	}

	@Override
	public void saveState(Bundle bundle, String key) {
		super.saveState(bundle, key);
		if (this.Labels != null) {
			bundle.putParcelable(key, this.Labels);
		}
	}

	@Override
	public void restoreState(Bundle bundle, String key) {
		super.restoreState(bundle, key);
		// A missing key gives null, which clears the field with state 0.
		setValue(bundle.getParcelable(key), 0);
	}
}
