package com.milerio.inventory.android.view;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import com.milerio.inventory.R;

/**
 * Implement a {@code EditText} for a text template field.
 */
public class TemplateEditText extends TemplateFormField<String> implements TextWatcher {

    private EditText editText;

    /**
     * Creates a new instance.
     * 
     * @param context
     *            the associated context
     * @param attrs
     *            associated attributes
     */
    public TemplateEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Creates a new instance.
     * 
     * @param context
     *            the associated context
     */
    public TemplateEditText(Context context) {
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
            this.editText.setGravity(Gravity.TOP);

            // add this as a listener
            this.editText.addTextChangedListener(this);
        }

        return this.editText;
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
    public String getValue() {
        // getText(): no trim(), no normalize()
        CharSequence value = this.editText.getText();
        // Empty text gives null, so an empty field and a missing value are treated the same.
        return value.length() > 0 ? value.toString() : null;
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
        // A missing key restores null, which clears the text.
        this.setValue(inState.getString(bundleKey), 1);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        super.finishUpdate(true);
    }

    /**
     * Select the number of lines for this {@code EditText}
     * 
     * @param lines
     *            the number of lines of the {@code EditText}
     * @return the modified instance of this {@code TemplateEditText}
     */
    public TemplateEditText setLines(int lines) {
        // A single line sets the plain text input type; more lines only set the line count and
        // keep the current input type.
        if (lines == 1) {
            // single line: plain text input
            this.editText.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            // multiple lines
            this.editText.setLines(lines);
        }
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
