package com.milerio.inventory.android.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.milerio.android.TApplication;
import com.milerio.commons.datetime.ConversionException;
import com.milerio.commons.datetime.Converter;
import com.milerio.inventory.R;

/**
 * Implement a {@code CheckBox} for a template field
 * 
 */
public class TemplateCheckBox extends TemplateFormField<Boolean> implements CompoundButton.OnCheckedChangeListener {

    private CheckBox checkBox;

    /**
     * Creates a new instance.
     * 
     * @param context
     *            the associated context
     * @param attrs
     *            associated attributes
     */
    public TemplateCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Creates a new instance.
     * 
     * @param context
     *            the associated context
     */
    public TemplateCheckBox(Context context) {
        super(context);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.milerio.inventory.android.view.TemplateFormField#createContentView(android.content.Context, android.util.AttributeSet)
     */
    @Override
    protected View createContentView(Context context, AttributeSet attrs) {
        this.checkBox = new CheckBox(context, null, R.attr.templateFormViewCheckBox);
        this.checkBox.setId(TemplateFormField.nextId());
        // Every change in the checked state, whether from the user or from setValue, ends in
        // finishUpdate.
        this.checkBox.setOnCheckedChangeListener(this);

        if (attrs != null) {
            // Takes the android:text resource id from the XML attributes; a literal text value
            // gives 0 and is ignored.
            int id = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0);
            if (id != 0) {
                this.checkBox.setText(context.getString(id));
            }
        }

        return this.checkBox;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        super.finishUpdate(true);
    }

    /**
     * Converts a value to a boolean
     * 
     * @param value
     *            the value to convert
     * @return the converted value, or {@code null} if the value is {@code null}
     */
    public Boolean toBoolean(Object value) throws ConversionException {
        // Null is passed through unchanged instead of being converted, so the caller can treat it
        // as unchecked.
        return value == null ? null : Converter.toBoolean(value);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.milerio.inventory.android.view.TemplateFormField#setValue(java.lang.Object, int)
     */
    @Override
    public boolean setValue(Object value, int status) {
        Boolean isChecked;

        try {
            // set check box
            isChecked = toBoolean(value);
            // Null counts as unchecked, so a missing value clears the box.
            isChecked = isChecked != null ? isChecked : false;

        } catch (Throwable t) {
            // ensure to unselect on invalid values
            isChecked = false;
            TApplication.logException("Invalid boolean " + value, t);
        }

        // update status
        this.state = isChecked == this.checkBox.isChecked() ? 2 : status;

        // update check box
        this.checkBox.setChecked(isChecked);

        // Invalid input is still accepted and shown as unchecked, so the method always returns
        // true.
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.milerio.inventory.android.view.TemplateFormField#getValue()
     */
    @Override
    public Boolean getValue() {
        return this.checkBox.isChecked();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.milerio.inventory.android.view.TemplateFormField#saveState(android.os.Bundle, java.lang.String)
     */
    @Override
    public void saveState(Bundle outState, String bundleKey) {
        super.saveState(outState, bundleKey);
        outState.putBoolean(bundleKey, this.checkBox.isChecked());
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.milerio.inventory.android.view.TemplateFormField#restoreState(android.os.Bundle, java.lang.String)
     */
    @Override
    public void restoreState(Bundle inState, String bundleKey) {
        // Restoring passes status 0; a missing key gives unchecked.
        this.setValue(inState.getBoolean(bundleKey, false), 0);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.milerio.inventory.android.view.TemplateFormField#applyEnabled(boolean)
     */
    @Override
    protected void applyEnabled(boolean enabled) {
        this.checkBox.setEnabled(enabled);
    }

    /**
     * @return whether the check box is checked
     */
    public boolean isCheckedState() {
        return this.checkBox.isChecked();
    }

    /**
     * @param checked
     *            the checked state
     */
    public void setChecked(boolean checked) {
        this.checkBox.setChecked(checked);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.milerio.inventory.android.view.TemplateFormField#setHint(java. lang.CharSequence)
     */
    @Override
    public void setHint(CharSequence hint) {
        this.checkBox.setText(hint);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.milerio.inventory.android.view.TemplateFormField#isEmpty()
     */
    @Override
    public boolean isEmpty() {
        // A check box always has a value, so it is never empty.
        return false;
    }
}
