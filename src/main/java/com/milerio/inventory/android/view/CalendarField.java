/*
 * Holds an optional Calendar value and shows it through two clickable text inputs, one for the
 * date and one for the time, each opening a platform picker dialog. A pick edits the stored
 * calendar, or a new one set to now, and writes it back through setValue with state 2. That
 * refreshes both texts and, through the inherited finishUpdate, notifies the listener. A reset
 * button, offered only when the field is not required, clears the value. The open dialog is kept
 * in one shared field so it can be dismissed when the view leaves the window.
 */
package com.milerio.inventory.android.view;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.milerio.android.TApplication;
import com.milerio.commons.datetime.Converter;
import com.milerio.inventory.R;
import com.milerio.inventory.model.Template;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * An input field that lets the user choose a date and/or time.
 */
public class CalendarField extends TemplateFormField<Calendar> {
    /**
     * Set by setTitle; when true the picker dialogs get no reset button, so the user cannot clear
     * the value from them.
     */
    private boolean required;
    private boolean allowEmpty;
    /**
     * The current value, or null when empty; the pickers edit this same instance in place, so a
     * Calendar passed to setValue can be changed by later picks.
     */
    private Calendar calendar;
    /**
     * The most recently created picker dialog, shared by both inputs; only this one is dismissed
     * on detach.
     */
    private AlertDialog dialog;

    protected DateInput datePicker;
    protected TimeInput timePicker;

    public CalendarField(Context context) {
        super(context);
    }

    @Override
    public void setTitle(String title, boolean required) {
        super.setTitle(title, required);
        this.required = required;
    }

    /**
     * Runs inside the superclass constructor, before this class's field initializers would run, so
     * the values assigned here survive only because these fields declare no initializer; adding
     * one would overwrite them after construction.
     */
    @Override
    protected View createContentView(Context context, AttributeSet attrs) {
        allowEmpty = false;
        datePicker = new DateInput(context);
        timePicker = new TimeInput(context);
        // The default shows both inputs; callers narrow it with setDisplayMode.
        setDisplayMode(Template.ColumnType.TIMESTAMP);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // Both inputs get equal weight, and a GONE input is left out of the row.
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.5F);
        layout.addView(datePicker, lParams);
        layout.addView(timePicker, lParams);
        return layout;
    }

    /**
     * TIME hides the date input, DATE and DATE_EXPIRATION hide the time input, and any other type,
     * such as TIMESTAMP, shows both.
     */
    public CalendarField setDisplayMode(Template.ColumnType type) {
        datePicker.setVisibility(type == Template.ColumnType.TIME ? View.GONE : View.VISIBLE);
        timePicker.setVisibility((type == Template.ColumnType.DATE || type == Template.ColumnType.DATE_EXPIRATION)
                ? View.GONE : VISIBLE);
        return this;
    }

    public CalendarField setAllowEmpty(boolean allowEmpty) {
        this.allowEmpty = allowEmpty;
        return this;
    }

    /**
     * Numbers and Dates are read as epoch milliseconds, a Calendar is returned as the same
     * instance, and anything else goes through Converter.toTimestamp on its string form; null
     * gives null. For example Long 0 becomes the epoch in the default time zone.
     */
    public Calendar toCalendar(Object data) {
        if (data == null)
            return null;
        if (data instanceof Number)
            return newCalendar(((Number) data).longValue());
        if (data instanceof Date)
            return newCalendar(((Date) data).getTime());
        if (data instanceof Calendar)
            return (Calendar) data;
        return newCalendar(Converter.toTimestamp(data.toString()).longValue());
    }

    @Override
    public boolean setValue(Object data, int state) {
        // Any conversion failure leaves the field empty and is logged rather than thrown.
        try {
            calendar = toCalendar(data);
            // With allowEmpty on, a null written with state 0, as restoreState does, becomes the
            // current time instead of staying empty.
            if (calendar == null && state == 0 && allowEmpty)
                calendar = newCalendar(null);
        } catch (Throwable w) {
            TApplication.logException("Invalid calendar " + data, w);
            calendar = null;
        }
        datePicker.setText(calendar);
        timePicker.setText(calendar);
        // Stored before finishUpdate so it sees the caller's state: only state 2 notifies the
        // listener, so restoreState passing 0 raises no change event.
        this.state = state;
        // Always reports a change, even when the new value equals the old one.
        return finishUpdate(true);
    }

    @Override
    public boolean isEmpty() {
        return calendar == null;
    }

    /**
     * A null timestamp keeps the current time that getInstance starts with.
     */
    private Calendar newCalendar(Long timestamp) {
        Calendar calendar = GregorianCalendar.getInstance();
        if (timestamp != null)
            calendar.setTimeInMillis(timestamp);
        return calendar;
    }

    /**
     * Gives the pickers a starting point: the stored instance itself, or a new calendar at the
     * current time when empty.
     */
    private Calendar getCalendar() {
        return (calendar == null ? GregorianCalendar.getInstance() : calendar);
    }

    @Override
    public Calendar getValue() {
        return calendar;
    }

    @Override
    public void saveState(Bundle state, String key) {
        super.saveState(state, key);
        // Nothing is written when empty, so restoreState later reads the default 0.
        if (calendar != null)
            state.putLong(key, calendar.getTimeInMillis());
    }

    @Override
    public void restoreState(Bundle state, String key) {
        super.restoreState(state, key);
        // 0 stands for no stored value, so a saved time of exactly the epoch also restores as
        // empty.
        long timestamp = state.getLong(key, 0L);
        setValue(timestamp == 0L ? null : timestamp, 0);
    }

    @Override
    protected void applyEnabled(boolean enable) {
        datePicker.setEnabled(enable);
        timePicker.setEnabled(enable);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Closes a still-showing dialog when the field leaves the window and drops the reference.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Shows the date part in the user's date format; a picked date keeps the time of day already
     * in the stored calendar.
     */
    protected class DateInput extends PickerDialogBase implements DatePickerDialog.OnDateSetListener {
        public DateInput(Context context) {
            super(context);
        }

        @Override
        protected String formatText(Calendar calendar) {
            return DateFormat.getDateFormat(super.getContext()).format(calendar.getTime());
        }

        @Override
        public void onDateSet(DatePicker dummy, int year, int month, int day) {
            // Skipped after a reset in the same dialog session, so a date callback cannot bring
            // back a value the user just cleared.
            if (super.resetting == false) {
                Calendar calendar = getCalendar();
                calendar.set(Calendar.YEAR, year);
                // Calendar months are zero-based, like the picker's month argument, so no
                // adjustment is needed.
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);
                CalendarField.this.setValue(calendar, 2);
            }
        }

        @Override
        protected AlertDialog createDialog(Context context, Calendar calendar) {
            return new DatePickerDialog(context, this, calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }
    }

    /**
     * Picked times zero the seconds and milliseconds, e.g. picking 14:05 on 09:30:45.123 gives
     * 14:05:00.000 on the same day.
     */
    private class TimeInput extends PickerDialogBase implements TimePickerDialog.OnTimeSetListener {
        public TimeInput(Context context) {
            super(context);
        }

        @Override
        protected String formatText(Calendar calendar) {
            return DateFormat.getTimeFormat(super.getContext()).format(calendar.getTime());
        }

        @Override
        public void onTimeSet(TimePicker dummy, int hour, int minute) {
            if (super.resetting == false) {
                Calendar calendar = getCalendar();
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                CalendarField.this.setValue(calendar, 2);
            }
        }

        @Override
        protected AlertDialog createDialog(Context context, Calendar calendar) {
            // The clock style follows the device's 24-hour setting.
            return new TimePickerDialog(context, this, calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(context));
        }
    }

    /**
     * notifyClick builds the subclass's dialog from the current calendar or now, and the neutral
     * reset button routes back to onClick here.
     */
    private abstract class PickerDialogBase extends ClickableTextField.ClickableEditText
            implements DialogInterface.OnClickListener, View.OnClickListener {
        /**
         * True from a reset until the next dialog opens; the set callbacks check it before
         * applying a pick.
         */
        private boolean resetting;

        public PickerDialogBase(Context context) {
            super(context, null, null);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the neutral reset button clears the value; other buttons are left to the
            // dialog.
            if (which == DialogInterface.BUTTON_NEUTRAL) {
                // Set before setValue so a set callback arriving afterwards is ignored.
                resetting = true;
                CalendarField.this.setValue(null, 2);
            }
        }

        @Override
        protected void notifyClick() {
            Context context = super.getContext();
            Calendar calendar = getCalendar();
            // Stored in the outer field so onDetachedFromWindow can dismiss it.
            dialog = createDialog(context, calendar);
            // The reset button is added only for optional fields.
            if (required == false)
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                        context.getString(R.string.commons_button_reset), this);
            // Clears a flag left by an earlier reset so picks in this dialog apply.
            resetting = false;
            dialog.show();
        }

        public void setText(Calendar calendar) {
            // An empty value shows as empty text rather than a formatted date.
            super.setText(calendar == null ? "" : formatText(calendar));
        }

        protected abstract AlertDialog createDialog(Context context, Calendar calendar);

        protected abstract String formatText(Calendar calendar);
    }
}
