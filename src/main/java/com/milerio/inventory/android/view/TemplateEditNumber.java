package com.milerio.inventory.android.view;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import com.milerio.commons.datetime.ConversionException;
import com.milerio.commons.datetime.Converter;
import com.milerio.inventory.R;

/**
 * Implement a {@code EditText} for a numeric template field
 * 
 */
public class TemplateEditNumber extends TemplateFormField<Number> implements TextWatcher {

    private EditText editText;

    private boolean decimal;

    /**
     * Creates a new instance.
     * 
     * @param context
     *            the associated context
     * @param attrs
     *            associated attributes
     */
    public TemplateEditNumber(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Creates a new instance.
     * 
     * @param context
     *            the associated context
     */
    public TemplateEditNumber(Context context) {
        super(context);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.milerio.inventory.android.view.TemplateFormField#createContentView(android.content.Context, android.util.AttributeSet)
     */
    @Override
    protected View createContentView(Context context, AttributeSet attrs) {
        // create view
        this.editText = new EditText(context, null, R.attr.templateFormViewEditText);
        this.editText.setId(TemplateFormField.nextId());

        // force TOP alignment
        if (!super.isInEditMode()) {
            // Settings are skipped in the layout editor, where the listener would call
            // finishUpdate.
            this.editText.setGravity(Gravity.TOP);
            // Decimal input is the default; setDecimal(false) switches to integers.
            this.setDecimal(true);
            this.editText.addTextChangedListener(this);
        }

        return this.editText;
    }

    /**
     * Converts a value to a number
     * 
     * @param value
     *            the value to convert
     * @return the converted number
     */
    public Number parse(Object value) throws ConversionException {
        // In decimal mode the checked conversion is used; otherwise Converter.toNumber is used.
        return this.decimal ? Converter.toNumberChecked(value) : Converter.toNumber(value);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.milerio.inventory.android.view.TemplateFormField#setValue(java.lang.Object, int)
     */
    @Override
    public boolean setValue(Object value, int status) {
        // update status
        this.state = status;

        // set text
        this.editText.setText(value != null ? value.toString() : null);

        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.milerio.inventory.android.view.TemplateFormField#isEmpty()
     */
    @Override
    public boolean isEmpty() {
        return this.editText.getText().length() == 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.milerio.inventory.android.view.TemplateFormField#getValue()
     */
    @Override
    public Number getValue() {
        try {
            // The Editable is passed as it is, with the conversion done by parse.
            return this.parse(this.editText.getText());

        } catch (Throwable e) {
            // catch all for avoiding crash
            Log.e("TemplateEditNumber", "Error while converting to number", e);
        }

        // When conversion fails, no value is returned.
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.milerio.inventory.android.view.TemplateFormField#setHint(java. lang.CharSequence)
     */
    @Override
    public void setHint(CharSequence hint) {
        this.editText.setHint(hint);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.milerio.inventory.android.view.TemplateFormField#applyEnabled(boolean)
     */
    @Override
    protected void applyEnabled(boolean enabled) {
        this.editText.setEnabled(enabled);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.milerio.inventory.android.view.TemplateFormField#saveState(android.os.Bundle, java.lang.String)
     */
    @Override
    public void saveState(Bundle outState, String bundleKey) {
        super.saveState(outState, bundleKey);
        outState.putString(bundleKey, this.editText.getText().toString());
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.milerio.inventory.android.view.TemplateFormField#restoreState(android.os.Bundle, java.lang.String)
     */
    @Override
    public void restoreState(Bundle inState, String bundleKey) {
        super.restoreState(inState, bundleKey);
        // Restored text uses status 1, whereas TemplateCheckBox uses 0.
        this.setValue(inState.getString(bundleKey), 1);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every keystroke, and every setValue, ends in finishUpdate.
        super.finishUpdate(true);
    }

    /**
     * Selects whether numbers with decimals may be entered
     * 
     * @param decimal
     *            {@code true} enables values with decimals
     * @return the modified instance of this {@code TemplateEditNumber}
     */
    public TemplateEditNumber setDecimal(boolean decimal) {
        // Signed input is always allowed; the decimal flag only adds the decimal separator.
        int inputType = decimal ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;

        // enable signed numbers only with or without decimals
        this.decimal = decimal;
        this.editText.setInputType(inputType);
        return this;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.milerio.inventory.android.view.TemplateFormField# setTextColorStateList(int)
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void setTextColorStateList(int colorId) {
        this.editText.setTextColor(getResources().getColorStateList(colorId));
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // nothing to do
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
     */
    @Override
    public void afterTextChanged(Editable s) {
        // nothing to do
    }
}
