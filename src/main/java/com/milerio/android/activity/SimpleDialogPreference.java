package com.milerio.android.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * A DialogPreference that forwards each dialog button click to a single optional listener.
 */
public class SimpleDialogPreference extends DialogPreference
{
    /**
     * The interface to hear when a dialog button was clicked by user.
     */
    public static interface OnDialogClickListener
    {
        /**
         * Called when an dialog button was clicked by the user.
         *
         * @param preference
         *            The preference whose dialog button was clicked. Not null.
         * @param which
         *            The button which was clicked.
         */
        void onDialogClick(Preference preference, int which);
    }

    private OnDialogClickListener listener = null;

    public SimpleDialogPreference(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public SimpleDialogPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Set the dialog click listener.
     *
     * @param listener
     *            the {@link OnDialogClickListener}
     */
    public void setListener(OnDialogClickListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // The base class handles the click first, so the listener runs after DialogPreference has
        // recorded which button was pressed.
        super.onClick(dialog, which);

        // With no listener set, clicks get only the default handling. setListener replaces any
        // earlier listener, and null removes it.
        if (this.listener != null)
        {
            this.listener.onDialogClick(this, which);
        }
    }
}
