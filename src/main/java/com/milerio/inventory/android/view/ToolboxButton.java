package com.milerio.inventory.android.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.milerio.inventory.R;

/**
 * Toolbox button showing a drawable icon, the label being shown as tooltip on long click.
 */
public class ToolboxButton extends Button implements View.OnLongClickListener {
    
    private String label;

    /**
     * New instance.
     * 
     * @param context the context
     */
    public ToolboxButton(Context context) {
        this(context, null);
    }
    
    /**
     * New instance.
     * 
     * @param context the context
     * @param attrs attributes
     */
    public ToolboxButton(Context context, AttributeSet attrs) {
        // Uses the toolbarButton theme attribute as the default style.
        super(context, attrs, R.attr.toolbarButton);

        applyImageAttribute(context, attrs);
        // A long click shows the label as tooltip.
        setOnLongClickListener(this);
    }
    
    private void applyImageAttribute(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // The icon is taken from the standard android:src attribute; 0 means it is not set.
            int drawableId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
            if (drawableId != 0)
                setImageDrawable(drawableId);
        }
    }
    
    /**
     * Sets the image to be shown.
     * 
     * @param resourceId 
     *            resource id of the image
     */
    public void setImageDrawable(int resourceId) {
        Context context = super.getContext();
        Drawable drawable = context.getResources().getDrawable(resourceId);
        
        // Compound drawables need explicit bounds; this uses the drawable's natural size.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        setImageDrawable(drawable);
    }
    
    /**
     * Sets the image to be shown.
     * 
     * @param drawable 
     *            drawable
     */
    public void setImageDrawable(Drawable drawable) {
        // Draws the icon above the (empty) text area.
        this.setCompoundDrawables(null, drawable, null, null);
    }
    
    /**
     * Stores the label to be shown as tooltip; the button itself shows no text.
     * 
     * @param text
     *            title to be set
     * @param buffer
     *            buffer type
     */
    @Override
    public void setText(CharSequence text, TextView.BufferType buffer) {
        // The label is kept only for the tooltip. A null text throws here, and the button itself
        // always shows no text.
        this.label = text.toString();
        super.setText(null, buffer);
    }
    
    /* (non-Javadoc)
     * @see android.view.View.OnLongClickListener#onLongClick(android.view.View)
     */
    @Override
    public boolean onLongClick(View arg0) {
        if (label != null) {
            // Always returns true, which consumes the long click even when there is no label to
            // show.
            Toast.makeText(super.getContext(), label, Toast.LENGTH_SHORT).show();
        }
        return true;
    }
}
