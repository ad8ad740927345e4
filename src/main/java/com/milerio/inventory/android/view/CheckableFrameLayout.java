package com.milerio.inventory.android.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import com.milerio.inventory.R;

/**
 * Simple class to highlight a checked item with a selection background.
 * 
 */
public class CheckableFrameLayout extends RelativeLayout implements Checkable {

    /**
     * Checkable row for list views: the checked state is shown only through the background.
     */
    private boolean checked;

    private ColorDrawable checkedBackground;

    /**
     * Default constructor
     * 
     * @param context
     *            The application context
     * @param attrs
     *            The layout attributes
     */
    public CheckableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Resources are not read in the layout editor, so the checked background stays null there.
        if (!this.isInEditMode()) {
            this.checkedBackground = new ColorDrawable(super.getResources().getColor(R.color.Item_selected));
        }
    }

    /**
     * Default constructor
     * 
     * @param context
     *            The application context
     */
    public CheckableFrameLayout(Context context) {
        super(context);
        if (!this.isInEditMode()) {
            this.checkedBackground = new ColorDrawable(super.getResources().getColor(R.color.Item_selected));
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Checkable#setChecked(boolean )
     */
    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        // Unchecking removes the background entirely rather than restoring any earlier one.
        this.setBackgroundDrawable(checked ? this.checkedBackground : null);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Checkable#isChecked()
     */
    @Override
    public boolean isChecked() {
        return this.checked;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Checkable#toggle()
     */
    @Override
    public void toggle() {
        this.setChecked(!this.checked);
    }

}
