package com.milerio.inventory.android.view;

import android.content.Context;

import com.milerio.inventory.model.Template;
import com.milerio.inventory.model.TemplateFormat;

/**
 * An input field that only accepts decimal numbers, these numbers are
 * specified in certain units that are represented as part of the title.
 */
public class UnitNumberField extends TemplateEditNumber {
    private String unit;

    public UnitNumberField(Context context) {
        super(context);
        super.setDecimal(true);
    }

    /**
     * Only the first option's label is used as the unit; a null or empty array means no unit.
     */
    public UnitNumberField setUnits(Template.ValueOption[] units) {
        this.unit = (units == null || units.length == 0) ? null : units[0].getLabel();
        return this;
    }

    @Override
    public boolean setValue(Object value, int state) {
        if (value != null) {
            if (value instanceof String) {
                value = value.toString();
            } else {
                value = TemplateFormat.formatNumber(value, null);
            }
        }
        return super.setValue(value, state);
    }

    @Override
    public void setTitle(String title, boolean required) {
        if (unit != null) {
            title += " (" + unit + ")";
        }
        super.setTitle(title, required);
    }
}
