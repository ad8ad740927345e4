/*
 * Turns raw cursor cells into display text for template columns, picking a formatter by the
 * column's type and, when asked, tinting the result with the warning colour. One shared instance
 * is built from the application context on first request. That context supplies both the warning
 * colour and the locale-aware date and time formats. formatCursorValue reads the cell, hands it to
 * formatNumber or formatDateTime, and passes the text to setErrorColor only when the caller flags
 * an error.
 */
package com.milerio.inventory.android;

import android.content.Context;
import android.database.Cursor;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.milerio.inventory.R;
import com.milerio.inventory.model.Template;
import com.milerio.inventory.model.TemplateFormat;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;

public class CellFormatter {

    /**
     * Created lazily by getInstance and then kept; once it exists, the context passed on later
     * calls is ignored.
     */
    private static CellFormatter instance;

    private Context context;

    private int warnColor;

    /**
     * Stores the application context rather than the caller's, so the cached instance does not
     * keep a shorter-lived context alive.
     */
    public static CellFormatter getInstance(Context context) {
        if (instance == null)
            instance = new CellFormatter(context.getApplicationContext());
        return instance;
    }

    private CellFormatter(Context context) {
        this.context = context;
        // Resolved once at construction, so the shared instance keeps this colour for as long as
        // it lives.
        this.warnColor = context.getResources().getColor(R.color.templateformview_field_warn);
    }

    /**
     * A null cell returns an empty string before any column lookup and is never coloured, even
     * with isError set. Otherwise the value is formatted by column type and only then wrapped in a
     * colour span if isError is true.
     */
    public CharSequence formatCursorValue(Template template, int nIndex, Cursor cursor, boolean isError) {

        String value;
        if (cursor.isNull(nIndex)) {
            return "";
        } else {
            // Text column type
            Template.Column column = template.getColumn(nIndex);
            // An index with no template column falls back to the cell's raw string form.
            if (column == null) {
                value = cursor.getString(nIndex);
            } else {
                switch (column.getType()) {
                    case PRICE:
                        value = TemplateFormat.formatWithField(cursor.getString(nIndex), column);
                        break;

                    case INTEGER:
                    case DECIMAL:
                    case QUANTITY:
                        // All three numeric types are read as double, and only INTEGER forces
                        // whole-number output. In an English locale a stored 2.5 shows as 2.5 in a
                        // DECIMAL column, while the integer format rounds half-even to 2 in an
                        // INTEGER column.
                        value =
                                formatNumber(
                                        Double.valueOf(cursor.getDouble(nIndex)),
                                        column.getType() == Template.ColumnType.INTEGER);
                        break;

                    case TIMESTAMP:
                    case DATE:
                    case DATE_EXPIRATION:
                    case TIME:
                        // Date-like cells are read as a long count of milliseconds; formatDateTime
                        // then picks date, time or both from the column type.
                        value =
                                formatDateTime(column.getType(), Long.valueOf(cursor.getLong(nIndex)));
                        break;

                    default:
                        value = cursor.getString(nIndex);
                        break;
                }
            }
        }

        // Check if provoke a warning
        if (!isError) {
            return value;
        }
        return setErrorColor(value);
    }

    private CharSequence setErrorColor(String value) {
        Spannable errorValue = new SpannableStringBuilder(value);
        // One span covers the whole text from 0 to its length; with an inclusive start, text
        // inserted at the front would take the colour too.
        errorValue.setSpan(new ForegroundColorSpan(warnColor), 0, value.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return errorValue;
    }

    /**
     * Format a numeric value.<br>
     * 
     * @param value number
     * @param isInt, if true integer format is forced. Default false
     * @return String formated value
     */
    private String formatNumber(Object value, boolean isInt) {
        // Uses the default-locale formats, so grouping and decimal separators follow the device
        // locale. Input that is not a Number is returned through toString unchanged.
        NumberFormat format = isInt ? NumberFormat.getIntegerInstance() : NumberFormat.getNumberInstance();
        if (value instanceof Number) {
            return format.format((Number) value);
        }
        return value.toString();
    }

    /**
     * Format a date value.<br>
     * 
     * Removes time portion from dates and pure time from times.<br>
     * 
     * @param value date to be formated
     * @param columnType output type
     * @return String formated output
     */
    public String formatDateTime(Template.ColumnType columnType, Object value) {

        // Accepts epoch milliseconds, a Date or a Calendar; any other value is returned through
        // toString without formatting.
        Date date;
        if (value instanceof Number) {
            date = new Date(((Number) value).longValue());
        } else if (value instanceof Date) {
            date = (Date) value;
        } else if (value instanceof Calendar) {
            date = ((Calendar) value).getTime();

        } else {
            // No date, nothing to do
            return value.toString();
        }

        DateFormat formatDate = null;
        DateFormat formatTime = null;

        if (columnType == Template.ColumnType.DATE
                || columnType == Template.ColumnType.DATE_EXPIRATION
                || columnType == Template.ColumnType.TIMESTAMP) {
            // Formats come from the device's user settings through the context, so their order and
            // 12- or 24-hour time follow the system choice.
            formatDate = android.text.format.DateFormat.getDateFormat(context);
        }

        if (columnType == Template.ColumnType.TIME
                || columnType == Template.ColumnType.DATE_EXPIRATION
                || columnType == Template.ColumnType.TIMESTAMP) {
            formatTime = android.text.format.DateFormat.getTimeFormat(context);
        }

        switch (columnType) {
            case DATE:
            case DATE_EXPIRATION:
                return formatDate.format(date);

            case TIME:
                return formatTime.format(date);

            // For TIMESTAMP the date part and the time part are joined by a single space.
            default:
                // Time and date
                return new StringBuilder(formatDate.format(date))
                        .append(' ')
                        .append(formatTime.format(date))
                        .toString();
        }
    }
}
