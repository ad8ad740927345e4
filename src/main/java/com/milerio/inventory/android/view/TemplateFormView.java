package com.milerio.inventory.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milerio.android.TApplication;
import com.milerio.inventory.R;
import com.milerio.inventory.android.ApplicationInventory;
import com.milerio.inventory.model.Condition;
import com.milerio.inventory.model.Condition.ConditionEntry;
import com.milerio.inventory.model.ItemSource.ItemHolder;
import com.milerio.inventory.model.Label;
import com.milerio.inventory.model.Template;
import com.milerio.inventory.model.Template.Column;
import com.milerio.inventory.model.Template.ColumnAccess;
import com.milerio.inventory.model.Template.ColumnRole;
import com.milerio.inventory.model.Template.ColumnType;
import com.milerio.inventory.model.ValueAccessor;

import java.util.Enumeration;

/**
 * Edition form, based on a {@link Template}.
 */
public class TemplateFormView extends LinearLayout implements ItemHolder<ValueAccessor>,
        ValueAccessor, Condition, FormField.FieldEventListener {

    /** Placeholder value returned for the tags of a persistent row whose tags were not modified */
    static private final String IGNORE_ME = "***IGNORE*ME****";

    /** Key prefix for the saved state of each field */
    static private final String KEY_FIELD_COUNT = "form.field#";

    /** Key identifying number rowId */
    static private final String KEY_ROWID = "form.rowId";

    /** Key identifying last date the row was modified */
    static private final String KEY_LAST_MODIFIED = "form.lastDateModified";

    /** Key identifying field's state */
    static private final String KEY_STATE = "form.state";
    
    /** Key identifying tags as modified */
    static private final String KEY_MODIFIED_TAGS = "form.isTagsModified";

    /**
     * State of a form.
     */
    public enum FormState {
        READ_ONLY, MODIFIED, UNMODIFIED
    };

    /**
     * Callback for the key's uniqueness check.
     */
    static public interface RowKeyValidator {
        /**
         * Checks whether the key text is unique.
         * 
         * @param rowId
         *            current row's id
         * @param key
         *            key to be checked
         * @return true if the key is unique
         */
        boolean isKeyAvailable(Object rowId, String key);

        int getMaxItems();
    };

    // Event handler
    private FormField.FieldEventListener fieldEventListener;

    // Row Info
    private Template template;
    private long rowId;
    private long lastModified;
    private FormState state;

    private FormField<?> fields[];
    private int checksStateIndex;
    private int totalQuantityIndex, uidIndex, keyIndex, originIndex;
    private int timestampCreatedIndex, timestampModifiedIndex;
    private int firstInputIndex, tagsIndex, conditionFlags;
    private Condition conditionSource;
    private TextView messageView;
    private boolean tagsModified;
    
    /**
     * Creates a new template form in Java code.
     * 
     * @param context
     *            the context
     */
    public TemplateFormView(Context context) {
        super(context);
    }

    /**
     * Creates a new template form during inflation.
     * 
     * @param context
     *            the context
     * @param attrs
     *            up to now nothing in particular
     */
    public TemplateFormView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Template ------------------------------------------------------------------------------------

    /**
     * Returns the template currently used in this form.
     * 
     * @return template, null if the form is yet unloaded
     */
    public Template getTemplate() {
        return template;
    }

    /**
     * Sets the form template and creates a field for each column that is not hidden.
     * 
     * @param template
     *            form template
     * @param source
     *            the source of conditions
     */
    public void setTemplate(Template template, Condition source) {
        // The index fields, except the key index, start at -1 and are reassigned only for roles
        // present in the template.
        int x, y, fieldIndex;
        View item;
        LayoutParams lp;
        ColumnRole role;

        this.conditionSource = source;
        this.template = template;
        this.firstInputIndex = 0;
        this.totalQuantityIndex = this.uidIndex = this.originIndex = this.tagsIndex = -1;
        this.timestampCreatedIndex = this.timestampModifiedIndex = this.checksStateIndex = -1;
        // One slot per column, so fields[i] always lines up with template column i; hidden columns
        // leave their slot null.
        this.fields = new FormField<?>[template.getColumnCount()];
        this.rowId = -1;
        // Clears the row id, the timestamp and the tags flag so a newly set template never
        // inherits the previous row's state.
        this.setPersistentInfo(null);

        // Create fields
        fieldIndex = 0;
        Context context = super.getContext();
        lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        for (x = 0; x < template.getColumnCount(); ++x) {
            Column column = template.getColumn(x);
            role = column.getRole();

            // y is the column index for visible columns and -1 for hidden ones, so originIndex,
            // tagsIndex and uidIndex become -1 when their column is hidden and fieldForRole then
            // returns null for them.
            y = column.getAccess() == ColumnAccess.HIDDEN ? -1 : x;
            switch (role) {
            // KEY, TOTAL_QUANTITY, the timestamps and CHECKS_STATE keep the real index even when
            // hidden, because getValue must still answer for them without a field.
            case KEY:
                keyIndex = x;
                break;
            case ORIGIN:
                originIndex = y;
                break;
            case TOTAL_QUANTITY:
                totalQuantityIndex = x;
                break;
            case TAGS:
                tagsIndex = y;
                break;
            case TIMESTAMP_CREATED:
                timestampCreatedIndex = x;
                break;
            case TIMESTAMP_MODIFIED:
                timestampModifiedIndex = x;
                break;
            case CHECKS_STATE:
                checksStateIndex = x;
                break;
            case UID:
                uidIndex = y;
                break;

            default:
                break;
            }

            if (y >= 0) {
                // NOTE columns get a three-line editor; every other text field gets one line.
                this.fields[x] = this.createField(context, x, column, role == ColumnRole.NOTE ? 3
                        : 1);
                this.fields[x].setItemConditions(source == null ? null : source.entries(x));
                this.fields[x].setAccess(column.getAccess());
                this.fields[x].setTitle(column.getName(), column.isRequired());
                this.fields[x].setEnabled(true);
                this.fields[x].setValue(column.getDefaultValue(), 0);

                item = this.fields[x].getView();
                // fieldIndex counts only the views added, so child positions stay contiguous when
                // hidden columns are skipped.
                super.addView(item, fieldIndex++, lp);

                // The focus target after a query is the first column right after the key, and only
                // if that column is visible; otherwise firstInputIndex stays 0.
                if (x == keyIndex + 1) {
                    firstInputIndex = x;
                }
            }
        }
    }

    /**
     * Creates a new field, based on a corresponding {@link Column}.
     *
     * @param context
     *            the Context the view is running in
     * @param index
     *            the field index
     * @param column
     *            the template, on which this field will be based
     * @param lines
     *            number of lines to be displayed, if applicable
     * 
     * @return the created field
     */
    private FormField<?> createField(Context context, int index, Column column, int lines) {
        TemplateFormField<?> field;
        ColumnType type = column.getType();
        ColumnRole role = column.getRole();

        ColumnType numberType = null;
        // The role is checked before the type, so an ORIGIN, TOTAL_QUANTITY or TAGS column ignores
        // its declared type.
        switch (role) {
        case ORIGIN:
            field = new TemplateEditText(context);
            break;

        case TOTAL_QUANTITY:
            // The total quantity is shown without +/- buttons, since getValue may compute it from the
            // other quantity fields.
            field = new QuantityField(context).setButtonsVisibility(View.GONE);
            break;

        case TAGS:
            field = new LabelsField(context);
            break;

        default:
            switch (type) {
            case IMAGE:
                field = new BitmapImageField(context);
                break;

            case IMAGEFILE:
                field = new UriImageField(context);
                break;

            case TIME:
            case DATE:
            case TIMESTAMP:
                // Only the creation timestamp may be left empty.
                field = new CalendarField(context).setAllowEmpty(role == ColumnRole.TIMESTAMP_CREATED).setDisplayMode(type);
                break;

            case DATE_EXPIRATION:
                field = new WarnCalendarField(context).setAllowEmpty(role == ColumnRole.TIMESTAMP_CREATED).setDisplayMode(type);
                break;
                
            // PRICE and QUANTITY store decimals; numberType selects the editors attached below.
            case PRICE:
                numberType = ColumnType.DECIMAL;
                field = new UnitNumberField(context).setUnits(column.getOptions());
                break;

            case DECIMAL:
                numberType = ColumnType.DECIMAL;
                field = new TemplateEditNumber(context).setDecimal(true);
                break;

            case INTEGER:
                numberType = ColumnType.INTEGER;
                field = new TemplateEditNumber(context).setDecimal(false);
                break;

            case QUANTITY:
                numberType = ColumnType.DECIMAL;
                field = new QuantityField(context);
                break;
                
            case BOOLEAN:
                field = new TemplateCheckBox(context);
                break;
                
            case COLOR:
                field = new TemplateColorPicker(context);
                break;
                
            case MULTIPLE_VALUE:
                field = new TemplateComboBox(context).setItems(column.getOptions(), column.isRequired()).setPrompt(column.getName());
                break;

            default:
                field = new TemplateEditText(context).setLines(lines);
                break;
            }
            break;
        }
        field.setId(index);
        field.setHint(column.getTitle());
        field.setOnFieldEventListener(this);
        if (numberType != null) {
            // Two separate editor instances are passed, each wired to this form so its edits raise
            // onFieldChanged.
            field.setLimits(createNumericEditor(context, numberType), createNumericEditor(
                    context, numberType));
        }
        
        String hintColor = column.getHint();
        if (hintColor != null && hintColor.length() > 0) {
            // A hint color that Color.parseColor cannot read is logged and ignored, so one bad
            // column setting cannot stop the form from being built.
            try {
                field.setTitleColor(Color.parseColor(hintColor));
            }
            catch (Throwable ex) {
                TApplication.logError("Error while setting color " + hintColor);
            }
        }
        field.getView().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.templatefield_group));
        return field;
    }

    /**
     * Returns the input field, that corresponds to the given {@link Column} role.
     * 
     * @param role
     *            column role
     * 
     * @return field, null if the form does not contain such field
     */
    public FormField<?> fieldForRole(ColumnRole role) {
        int index;
        switch (role) {
        case KEY:
            index = keyIndex;
            break;
        case ORIGIN:
            index = originIndex;
            break;
        case TOTAL_QUANTITY:
            index = totalQuantityIndex;
            break;
        case TAGS:
            index = tagsIndex;
            break;
        case TIMESTAMP_CREATED:
            index = timestampCreatedIndex;
            break;
        case TIMESTAMP_MODIFIED:
            index = timestampModifiedIndex;
            break;
        case UID:
            index = uidIndex;
            break;
        default:
            index = -1;
        }
        
        // Roles without a stored index, such as NOTE or CHECKS_STATE, return null here.
        return index < 0 ? null : fields[index];
    }
    
    /**
     * Returns the field at the given column index.
     * 
     * @param column
     *            column index
     * @return field, null if the index is out of range or the column has no field
     */
    private final FormField<?> fieldAt(int column) {
        return column < 0 || column >= fields.length ? null : fields[column];
    }

    // General -------------------------------------------------------------------------------------

    /**
     * Applies the given query to this form.
     * 
     * @param isEmpty
     *            if {@code true} all fields are reset
     * @param query
     *            the query; {@code null} or an empty string is accepted, and will leave all data
     *            fields untouched.
     * @param tags
     *            the current tags
     * @param requestFocus
     *            if {@code true}, the first relevant field will request the focus upon success
     * @return {@code true} if the query could be applied
     */
    public boolean applyQuery(boolean isEmpty, CharSequence query, ItemHolder<Label> tags[],
            boolean requestFocus) {
        Object value;

        if (fields == null) {
            Log.i("DADE", "Missing setTemplate call");
            return false;
        }

        // Any query starts a new, unsaved row, so the row id is reset before the fields are
        // filled.
        this.setPersistentInfo(null);
        for (int i = 0; i < fields.length; ++i) {
            // A non-empty query goes into the key field; the tags field always receives the
            // current tags; other fields are reset to defaults only when isEmpty is set and are
            // left alone otherwise.
            if (i == keyIndex && query != null && query.length() > 0) {
                value = query;
            }
            else if (i == tagsIndex) {
                value = tags;
            }
            else if (isEmpty) {
                value = template.getColumn(i).getDefaultValue();
            }
            else {
                continue;
            }
            this.setFieldValue(i, value, conditionSource, 0);
        }
        if (requestFocus) {
            // With a query the key is already filled, so focus moves to the first input after it;
            // without one the key field gets focus. A hidden key column would leave this slot
            // null.
            this.fields[query != null && query.length() != 0 ? firstInputIndex
                    : keyIndex].getView().requestFocus();
        }
        return true;
    }

    /**
     * Binds an entry to this form.
     * 
     * @param item
     *            entry to be bound
     * @param source
     *            the source of conditions, if any.
     * @param tags
     *            current tags
     * @throws RuntimeException
     *             if there is no template
     */
    public void bindEntry(ItemHolder<ValueAccessor> item, Condition source, ItemHolder<Label> tags[]) {
        int flags;
        ValueAccessor valueHolder;
        Condition fallbackSource;
        Object value;

        if (fields == null) {
            throw new RuntimeException("Missing setTemplate call");
        }
        if (item == null) {
            valueHolder = null;
            fallbackSource = conditionSource;
            flags = 0;
        }
        else {
            // For an existing item, the item's own conditions are used, falling back to the form's
            // source column by column.
            fallbackSource = new FallbackItemSource(source);
            valueHolder = item.get();
            // Flag 1 tells the fields the value comes from a stored item rather than a default.
            flags = 1;
        }

        this.setPersistentInfo(item);
        for (int i = 0; fields != null && i < fields.length; ++i) {
            // Tags come from the argument, never from the item; with no item every column gets its
            // template default.
            value = i == tagsIndex ? tags : valueHolder == null ? template.getColumn(i)
                    .getDefaultValue() : valueHolder.getValue(i);
            this.setFieldValue(i, value, fallbackSource, flags);
        }
    }

    /**
     * Returns the value associated to the given column in the underlying template. Timestamp
     * columns return the last modified time.
     * 
     * @param index
     *            column index
     * @return value, may be {@code null}
     */
    @Override
    public Object getValue(int index) {
        // Both timestamp columns report the single lastModified value, which setState updates on
        // every change.
        if (index == timestampCreatedIndex || index == timestampModifiedIndex) {
            return getLastModified();
        }
        if (index == uidIndex) {
            // A new row (rowId -1) reports no uid.
            return rowId >= 0 ? Long.valueOf(rowId) : null;
        }
        if (index == checksStateIndex) {
            return conditionFlags != 0 ? Integer.valueOf(conditionFlags) : null;
        }
        if (index == totalQuantityIndex) {
            // An enabled total field holds a value the user typed; otherwise the total is the sum
            // of all other quantity fields, and empty fields count as 0. For example 2.5 and 4
            // give 6.5.
            if (fields[index] != null && fields[index].isEnabled()) {
                return fields[index].getValue();
            }
            // Sum of all other quantity fields
            double total;
            Double quantity;
            total = 0f;
            for (int i = 0; i < fields.length; ++i) {
                if (i != totalQuantityIndex && fields[i] != null
                        && fields[i] instanceof QuantityField) {
                    quantity = ((QuantityField) fields[i]).getNumberValue();
                    if (quantity != null) {
                        total += quantity;
                    }
                }
            }
            return total;
        }
        if (index == tagsIndex) {
            LabelsField labels = (LabelsField) fieldForRole(Template.ColumnRole.TAGS);
            // For a stored row whose tags were not touched, the IGNORE_ME placeholder is returned
            // instead of the list, so the stored tags can be left as they are.
            return rowId >= 0 && !tagsModified ? IGNORE_ME : labels.getValue();
        }
        return fields[index] == null ? null : fields[index].getValue();
    }

    // Conditions --------------------------------------------------------------------------
    /**
     * Returns the conditions of the field at the given column.
     */
    @Override
    public Enumeration<ConditionEntry> entries(int column) {
        if (fields[column] == null) {
            return null;
        }
        return fields[column].getItemConditions(false);
    }

    // State ------------------------------------------------------------------------------------
    /**
     * Sets persistent information to the form: the row id and the last modified time of the
     * item. The form state is reset to unmodified and the message view is hidden.
     * 
     * @param item
     *            the item to be associated to the form, {@code null} to reset
     * @return {@code true} on success
     */
    public boolean setPersistentInfo(ItemHolder<ValueAccessor> item) {
        long modified;
        if (item != null) {
            // Assumes the item's row id is a Number; another type causes a ClassCastException
            // here.
            rowId = ((Number) item.getRowId()).longValue();
            modified = item.getLastModified();
        }
        else {
            rowId = -1;
            modified = 0;
        }
        this.setState(FormState.UNMODIFIED, modified, "setPersistentInfo");
        if (messageView != null) {
            messageView.setVisibility(INVISIBLE);
        }
        return true;
    }

    public void setState(FormState state, long lastModified, Object source) {
        this.lastModified = lastModified;
        this.state = state;
        // Every state other than MODIFIED clears the tags flag; a MODIFIED state sets it only when
        // the change came from the labels field, and any other change leaves it as it was.
        if (state != FormState.MODIFIED) {
            this.tagsModified = false;
        }
        else if (source instanceof LabelsField) {
            this.tagsModified = true;
        }
    }

    /**
     * Returns the form state, as set by the {@link #setState(FormState, long, Object)} method.
     * 
     * @return
     *        the state
     */
    public FormState getState() {
        return state;
    }

    /**
     * Saves the state of input fields to a bundle.
     * 
     * @param bundle
     *            instance state container
     * @return {@code false} if no template is set
     */
    public boolean saveState(Bundle bundle) {
        if (this.fields == null) {
            return false;
        }
        for (int i = 0; i < fields.length; ++i) {
            if (fields[i] != null) {
                // Each field is saved under its column index, so restoring needs the same template
                // with the columns in the same order.
                fields[i].saveState(bundle, KEY_FIELD_COUNT + i);
            }
        }
        bundle.putLong(KEY_ROWID, rowId);
        bundle.putLong(KEY_LAST_MODIFIED, lastModified);
        bundle.putInt(KEY_STATE, state.ordinal());
        bundle.putBoolean(KEY_MODIFIED_TAGS, tagsModified);
        return true;
    }

    /**
     * Restores the state of the fields content, as previously saved by
     * {@link #saveState(Bundle)}.
     * 
     * @param bundle
     *            instance state container
     * @return {@code false} if no template is set
     */
    public boolean restoreState(Bundle bundle) {
        if (this.fields == null) {
            return false;
        }
        for (int i = 0; i < this.fields.length; ++i) {
            if (fields[i] != null) {
                fields[i].restoreState(bundle, KEY_FIELD_COUNT + i);
            }
        }
        rowId = bundle.getLong(KEY_ROWID, -1);
        // setPersistentInfo is called on this form itself so rowId and lastModified are reread,
        // but it also resets the state and the tags flag. The saved values are therefore assigned
        // after it; swapping these lines would lose them.
        setPersistentInfo(rowId < 0 ? null : this);
        lastModified = bundle.getLong(KEY_LAST_MODIFIED);
        // Relies on the ordinal of FormState; reordering the enum values would break saved
        // bundles.
        state = FormState.values()[bundle.getInt(KEY_STATE, 0)];
        tagsModified = bundle.getBoolean(KEY_MODIFIED_TAGS);
        return true;
    }

    // Fields --------------------------------------------------------------------------------------

    /**
     * Sets the value and the conditions of the field at the given index, and clears its error.
     * 
     * @param index
     *            field index
     * @param value
     *            value to be set
     * @param source
     *            the source of conditions, if any.
     * @param flags
     *            flags passed to the field
     * @return {@code true} yes, the value was set
     */
    private boolean setFieldValue(int index, Object value, Condition source, int flags) {
        FormField<?> template = this.fields[index];
        if (template != null) {
            template.setItemConditions(source == null ? null : source.entries(index));
            template.setValue(value, flags);
            // Any earlier validation error is cleared once a new value is set.
            template.setError(null);
        }
        return template != null;
    }

    // Read only ------------------------------------------------------
    /**
     * Returns the row's id.
     * 
     * @return the row's id, may be {@code null} if the row is new
     */
    @Override
    public Long getRowId() {
        return rowId < 0 ? null : Long.valueOf(rowId);
    }

    /**
     * Returns the last modified date of the row
     * 
     * @return the last modified time in milliseconds.
     */
    @Override
    public long getLastModified() {
        return lastModified;
    }

    /**
     * Sets the form to read only mode, or disables it. Timestamp fields are always disabled.
     * 
     * @param readOnly
     *            {@code true} to set read-only mode
     */
    public void setReadOnly(boolean readOnly) {
        for (int i = 0; fields != null && i < fields.length; ++i) {
            if (fields[i] != null) {
                // Timestamp fields are always disabled, whether or not the form is read-only.
                if (i == timestampCreatedIndex || i == timestampModifiedIndex) {
                    fields[i].setEnabled(false);
                }
                else {
                    fields[i].setEnabled(!readOnly);
                }
            }
        }
        // Leaving read-only mode marks the form unmodified, which also clears the tags flag.
        this.setState(readOnly ? FormState.READ_ONLY : FormState.UNMODIFIED, lastModified,
                "setReadOnly");
    }

    /**
     * Toggles the visibility of the item conditions of all fields, based on the current
     * visibility of the first field.
     * 
     * @return {@code true} if a visibility was applied
     */
    public boolean updateVisibility() {
        int visibility = -1;
        for (int i = 0; i < fields.length; ++i) {
            if (fields[i] == null) {
                continue;
            }
            // The first visible field decides one target visibility for all fields: shown ones are
            // hidden, hidden ones are shown. With no fields, nothing is applied and the method
            // returns false.
            if (visibility < 0) {
                switch (fields[i].getItemConditionsVisibility()) {
                case View.VISIBLE:
                    visibility = View.GONE;
                    break;

                case View.INVISIBLE:
                case View.GONE:
                    visibility = View.VISIBLE;
                    break;
                }
            }
            fields[i].setItemConditionsVisibility(visibility);
        }
        return visibility >= 0;
    }

    // Column image ---------------------------------------------------

    /**
     * Sets the image displayed in a form field.
     * 
     * @param column
     *            column
     * 
     * @param data
     *            image data
     * 
     * @return {@code true} if the column has a field
     */
    public boolean setImage(int column, Bitmap data) {
        FormField<?> field = fieldAt(column);
        if (field == null) {
            return false;
        }
        field.setValue(data, 2);
        return true;
    }

    /**
     * Sets the image file displayed in a form field.
     * 
     * @param index
     *            column index
     * @param data
     *            image {@link Uri}
     * @return {@code true} if the column has a field
     */
    public boolean setImageUri(int index, Uri data) {
        FormField<?> field = fieldAt(index);
        if (field == null) {
            return false;
        }
        field.setValue(data, 2);
        return true;
    }

    // Column quantity ------------------------------------------------

    /**
     * Replaces the current value displayed in a quantity form entry and updates the conditions
     * state of the form.
     * 
     * @param index
     *            field index, assumed to contain a {@link QuantityField}
     * @param value
     *            quantity value to be set
     * @param original
     *            flags passed to the field
     * 
     * @return {@code false} if the column does not contain a {@link QuantityField}, {@code true}
     *         otherwise
     */
    public Boolean setDecimal(int index, double value, int original) {
        FormField<?> field = fieldAt(index);
        if (field == null || !(field instanceof QuantityField)) {
            return Boolean.FALSE;
        }
        field.setValue(Double.valueOf(value), original);
        // The assignment inside the comparison stores the field's state first. If it is unchanged,
        // nothing else needs updating.
        if (conditionFlags == (conditionFlags = field.getItemConditionsState())) {
            return Boolean.TRUE;
        }
        // Condition state changed, recompute.
        for (conditionFlags = 0, index = 0; conditionFlags == 0 && index < fields.length; ++index) {
            if (fields[index] != null && fields[index].getItemConditionsState() != 0) {
                conditionFlags = 1;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Returns {@code false} if any of the fields has an active item condition.
     * 
     * @return {@code true} if no field has an active item condition
     */
    public boolean isValid() {
        return conditionFlags == 0;
    }

    /**
     * Validates all fields in the form against their respective item conditions and template
     * constraints.
     * 
     * @param validator
     *            key validator, {@code null} if the key is yet unhandled
     * 
     * @return the number of validation errors
     * @see #isValid()
     */
    public int validate(RowKeyValidator validator) {
        Column column;
        FormField<?> field;
        Object value;
        String rejectReason;

        int errors = 0;
        // The condition flag is rebuilt from scratch: a negative field state counts as an error,
        // and a positive one marks an active item condition.
        this.conditionFlags = 0;
        for (int index = 0; index < template.getColumnCount(); ++index) {
            field = fields[index];
            if (field == null) {
                continue;
            }
            int itemConditionsState = field.getItemConditionsState();
            if (itemConditionsState < 0) {
                ++errors;
            }
            else if (itemConditionsState > 0) {
                conditionFlags |= 1;
            }
            column = template.getColumn(index);
            rejectReason = null;

            // Required and alternate types
            value = field.getValue();
            if (value == null) {
                if (column.isRequired()) {
                    rejectReason = super.getContext().getString(
                            R.string.templateformview_validator_field_required);
                }
            }
            else {
                try {
                    // Values are converted to the column type only to check them; the converted
                    // value is used below only as the key text.
                    value = column.getType().convert(value);
                }
                catch (NumberFormatException ex) {
                    rejectReason = super.getContext().getString(
                            R.string.templateformview_validator_field_no_numeric);
                }
                catch (Throwable t) {
                    ApplicationInventory.logException(
                            "Error while validating field " + column.getName(), t);
                    rejectReason = super.getContext().getString(
                            R.string.templateformview_validator_field_invalid);
                }
            }

            // Primary key uniqueness
            if (rejectReason == null && value != null && validator != null && template.indexOfRole(ColumnRole.KEY) == index) {
                if (!validator.isKeyAvailable(rowId, value.toString())) {
                    rejectReason = super.getContext().getString(
                            R.string.templateformview_validator_field_key_nounique);
                }
            }
            if (rejectReason != null) {
                field.setError(rejectReason);
                // Only the first rejected field gets focus. Condition errors counted earlier also
                // count toward this, so in that case no field gets focus here.
                if (++errors == 1) {
                    field.getView().requestFocus();
                }
            }
        }
        return errors;
    }

    // Field events ---------------------------------------------------

    /**
     * Marks the form as modified and forwards the event, for enabled fields and quantity fields.
     */
    @Override
    public void onFieldChanged(FormField<?> field) {
        // Without a listener, even the form state is left unchanged.
        if (fieldEventListener == null) {
            return;
        }

        boolean itemRelated = field.isEnabled();
        // A quantity field counts as a change even when disabled, since quantities can change
        // outside normal editing.
        if (field instanceof QuantityField) {
            // Quantity fields notify even when disabled
            itemRelated = true;
        }

        if (itemRelated) {
            this.setState(FormState.MODIFIED, System.currentTimeMillis(), field);
            fieldEventListener.onFieldChanged(field);
        }
    }

    /**
     * Forwards the event.
     * 
     * @param field field
     * @param action action
     * @return if action if handled
     */
    @Override
    public boolean onFieldCheck(FormField<?> field, int action) {
        if (fieldEventListener != null)
            return fieldEventListener.onFieldCheck(field, action);
        
        return false;
    }

    /**
     * Set the field event listener of this form.
     * 
     * @param l listener
     */
    public void setFieldEventListener(FormField.FieldEventListener l) {
        this.fieldEventListener = l;
    }

    // Utilities

    /**
     * Creates a numeric editor for the given column type.
     * 
     * @param context
     *            the {@link Context} the view is running in
     * @param type
     *            quantity, price, integer or decimal
     * @return a matching field, {@code null} if what is needed is not a number
     */
    private FormField<?> createNumericEditor(Context context, ColumnType type) {
        FormField<?> field;
        switch (type) {
        case PRICE:
        case DECIMAL:
        case QUANTITY:
            field = new TemplateEditNumber(context).setDecimal(true);
            break;

        case INTEGER:
            field = new TemplateEditNumber(context).setDecimal(false);
            break;

        default:
            // Returns null for non-numeric types; createField only calls this with DECIMAL or
            // INTEGER.
            return null;
        }
        field.setOnFieldEventListener(this);
        return field;
    }

    /**
     * Conditions of a source, falling back to the conditions of the form's own source.
     */
    private class FallbackItemSource implements Condition {
        private Condition source;

        private FallbackItemSource(Condition source) {
            this.source = source;
        }

        @Override
        public Enumeration<ConditionEntry> entries(int column) {
            // Falls back to the form's own condition source only when the given source has nothing
            // for this column.
            Enumeration<ConditionEntry> results = source == null ? null : source.entries(column);
            return results == null && conditionSource != null ? conditionSource.entries(column)
                    : results;
        }
    }

    /**
     * Returns this form as value accessor.
     * 
     * @see com.milerio.inventory.model.ItemSource.ItemHolder#get()
     * @see #getValue(int)
     */
    @Override
    public ValueAccessor get() {
        return this;
    }
}
