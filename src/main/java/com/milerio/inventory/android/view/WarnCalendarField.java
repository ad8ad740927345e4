package com.milerio.inventory.android.view;

import android.content.Context;

import com.milerio.android.TApplication;
import com.milerio.android.terms.DateUtils;
import com.milerio.inventory.R;

import java.util.Calendar;

/**
 * An input field that lets the user choose a date and/or time.
 * If the given date is not after today, the field will be highlighted.
 */
public class WarnCalendarField extends CalendarField {
    public WarnCalendarField(Context context) {
        super(context);
    }

    /**
     * The highlight is worked out before the value is stored; a date on or before today gets the
     * warning color. Example: an expiry of today, truncated, is not after today, so it warns.
     */
    @Override
    public boolean setValue(Object data, int state) {
        boolean warn = false;
        if (data != null) {
            try {
                Calendar today = DateUtils.truncate(Calendar.getInstance());
                Calendar expiry = DateUtils.truncate(toCalendar(data));
                warn = expiry.after(today) == false;
            } catch (Throwable w) {
                TApplication.logException("Invalid calendar " + data, w);
            }
        }
        setTextColorStateList(warn ? R.color.templateformview_field_warn : R.color.templateformview_text);
        return super.setValue(data, state);
    }

    @Override
    protected void setTextColorStateList(int id) {
        datePicker.setTextColor(getResources().getColorStateList(id));
    }
}
