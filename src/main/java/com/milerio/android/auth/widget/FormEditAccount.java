package com.milerio.android.auth.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milerio.android.auth.AuthResources;

/**
 * Control to edit accounts
 */
public class FormEditAccount extends LinearLayout {

    /**
     * Null if the inflated layout has no view with that id, which would make the accessors below
     * fail.
     */
    TextView control;

    public FormEditAccount(Context context) {
        super(context);
        inflateLayout(context, null);
    }

    public FormEditAccount(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context, attrs);
    }

    public FormEditAccount(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateLayout(context, attrs);
    }

    private void inflateLayout(Context context, AttributeSet attrs) {
        // The layout is inflated into this LinearLayout as its parent; attrs is not used.
        View.inflate(context, AuthResources.NotificationIds.widget_edit_account, this);
        control = (TextView) findViewById(AuthResources.ViewIds.edit_account_button);
    }

    /**
     * Get the button control
     * 
     * @return button widget
     */
    public TextView getControl() {
        return control;
    }

    /**
     * Set the text for the control
     * 
     * @param text
     */
    public void setText(String text) {
        control.setText(text);
    }

    /**
     * Get the text of the control
     * 
     * @return charsequence
     */
    public CharSequence getText() {
        return control.getText();
    }

    /**
     * Register the given listener
     * 
     * @param l
     *            listener
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // Clicks are forwarded to the inner control, not to this layout.
        control.setOnClickListener(l);
    }

}
