/*
 * Edits a color stored as a string, showing the string itself, or a "no color" text when there is
 * none, with the text tinted in the parsed color. Tapping the field opens a picker dialog seeded
 * with the current value. OK stores the picker's hex value, Reset clears it to null, and both do
 * so with status 2, while Cancel changes nothing. The value is saved to the bundle as a string and
 * restored through setValue with status 0.
 */
package com.milerio.inventory.android.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;

import com.milerio.android.view.ColorPicker;
import com.milerio.inventory.R;

/**
 * Implement a color field of a template.
 * 
 */
public class TemplateColorPicker extends ClickableTextField<String> {

    /**
     * Creates a new instance
     * 
     * @param context
     *            the application context
     * @param attrs
     *            the view attributes
     */
    public TemplateColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Creates a new instance
     * 
     * @param context
     *            the application context
     */
    public TemplateColorPicker(Context context) {
        super(context);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.milerio.inventory.android.view.ClickableTextField#setValue(java.lang.Object , int)
     */
    @Override
    public boolean setValue(Object value, int status) {
        // update text
        String updatedText;
        String updatedValue;
        // A null value shows the localized "no color" text while the stored value stays null.
        if (value == null) {
            updatedText = super.getContext().getString(R.string.templatecolorpicker_no_color);
            updatedValue = null;

        } else {
            updatedText = value.toString();
            updatedValue = updatedText;
        }

        // test for validity
        Integer color = null;
        // Only a non-null value is parsed, so the "no color" label is never passed to parseColor.
        if (updatedValue != null) {
            try {
                // Color.parseColor accepts forms such as "#FF0000" and throws
                // IllegalArgumentException on unknown strings; color then stays null but the
                // string is still stored below.
                color = Color.parseColor(updatedText);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        // Gets the parsed color, or null when the value is absent or could not be parsed.
        super.setTextColor(color);

        return super.updateValue(updatedValue, updatedText, status, null);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.milerio.inventory.android.view.ClickableTextField#onActivate()
     */
    @Override
    protected boolean onActivate() {
        ColorPickerDialog dialog = new ColorPickerDialog();
        // Seeds the picker with the current value, which may be null.
        dialog.setColor(super.getValue());
        dialog.showDialog();
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.milerio.inventory.android.view.ClickableTextField#saveState(android .os.Bundle, java.lang.String)
     */
    @Override
    public void saveState(Bundle outState, String bundleKey) {
        super.saveState(outState, bundleKey);
        outState.putString(bundleKey, super.getValue());
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.milerio.inventory.android.view.ClickableTextField#restoreState(android .os.Bundle, java.lang.String)
     */
    @Override
    public void restoreState(Bundle inState, String bundleKey) {
        super.restoreState(inState, bundleKey);
        this.setValue(inState.getString(bundleKey), 0);
    }

    private class ColorPickerDialog extends ColorPicker implements DialogInterface.OnClickListener {

        public ColorPickerDialog() {
            super(TemplateColorPicker.this.getContext());
        }

        /**
         * Shows the dialog
         */
        public void showDialog() {
            // Cancel has no listener, so it only dismisses the dialog and leaves the value as it
            // was.
            new AlertDialog.Builder(TemplateColorPicker.this.getContext()).setTitle(TemplateColorPicker.this.getContext().getString(R.string.templatecolorpicker_title)).setView(super.getView()).setPositiveButton(R.string.commons_button_ok, this).setNeutralButton(R.string.commons_button_reset, this).setNegativeButton(R.string.commons_button_cancel, null).create().show();
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.content.DialogInterface.OnClickListener#onClick(android .content.DialogInterface, int)
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only OK and Reset change the value; any other button is ignored here.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    TemplateColorPicker.this.setValue(this.getColorHex(), 2);
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    TemplateColorPicker.this.setValue(null, 2);
                    break;
            }
        }
    }
}
