/*
 * Edits one template column: its name, source name, title, type, required and read-only flags,
 * value list or currency, default value, numeric limits and colour. The inner form holder keeps
 * the widgets and also implements the column interface, so its getters read the current input when
 * the base detail fragment saves it. The type combo box lists every column type and then existing
 * inventory items; picking an existing item fills the empty text fields and takes that item's id
 * and role. Field events are handled only between onResume and onPause. Each handled event stamps
 * setRecordId with the current time. The host activity must implement ActivityInteraction, which
 * answers the uniqueness, in-use and deletable checks.
 */
package com.milerio.inventory.android.fragment;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.milerio.inventory.R;
import com.milerio.inventory.android.BeepPlayer;
import com.milerio.inventory.android.InventoryItem;
import com.milerio.inventory.android.view.FormField;
import com.milerio.inventory.android.view.TemplateCheckBox;
import com.milerio.inventory.android.view.TemplateColorPicker;
import com.milerio.inventory.android.view.TemplateComboBox;
import com.milerio.inventory.android.view.TemplateEditNumber;
import com.milerio.inventory.android.view.TemplateEditText;
import com.milerio.inventory.android.view.ToolboxButton;
import com.milerio.inventory.model.ConditionBuilder;
import com.milerio.inventory.model.DefaultTemplate;
import com.milerio.inventory.model.SelectOption;
import com.milerio.inventory.model.Template.ColumnAccess;
import com.milerio.inventory.model.Template.ColumnRole;
import com.milerio.inventory.model.Template.ColumnType;
import com.milerio.inventory.model.Template.ValueOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Currency;
import java.util.Locale;

/**
 * The host activity is cast in onAttach and the form is built in createForm, so both steps come
 * before any callback or form method runs.
 */
public class TemplateFieldDetailFragment extends DetailFragment {

    /**
     * Set only by createForm. onResume, onPause, onOptionsItemSelected and bindField all
     * dereference it without a null check.
     */
    private FormViewHolder    form;

    /**
     * The host activity, cast in onAttach; discardEdits, onRecordSaved, delete and saveRecord
     * delegate their checks to it.
     */
    private ActivityInteraction callback;

    public TemplateFieldDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this flag the fragment's menu is not inflated, so the "more" toggle would not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // If the activity does not implement the interface, the cast fails at attach time with a
        // message naming the activity, rather than later at first use.
        try {
            callback = (ActivityInteraction) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity + " must implement ActivityInteraction");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Events are handled only while the fragment is resumed, so widget values set during
        // binding or state restore before this point do not trigger the type and name reactions.
        form.setListening(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Events arriving while the fragment is paused are ignored until the next onResume.
        form.setListening(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_templatefielddetails, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The source-name widget's visibility serves as the toggle state, because
        // setPanelVisibility shows and hides it together with the colour picker; for example GONE
        // becomes VISIBLE for both.
        if (id == R.id.fragment_templatefielddetails_more) {
            int visibility = form.synchroName.getVisibility();
            visibility = visibility == View.GONE ? View.VISIBLE : View.GONE;
            form.setPanelVisibility(visibility);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected DetailForm createForm(LayoutInflater inflater, ViewGroup container) {
        // Inflated without attaching and then added explicitly; the holder is kept in form and
        // returned to the base class.
        View view = inflater.inflate(R.layout.fragment_templatefielddetail, container, false);
        container.addView(view);
        return form = new FormViewHolder(view);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View res = super.onCreateView(inflater, container, savedInstanceState);

        // The drawable is sized to its intrinsic width and height before it replaces the save
        // button image.
        Drawable okDrawable = getResources().getDrawable(R.drawable.button_ok);
        okDrawable.setBounds(0, 0, okDrawable.getIntrinsicWidth(), okDrawable.getIntrinsicHeight());

        // The base view may be null; only when present is the save button given the OK icon and
        // the cancel button hidden.
        if (res != null) {
            ToolboxButton toolboxButton = (ToolboxButton) res.findViewById(R.id.fragment_detail_btn_save);
            toolboxButton.setImageDrawable(okDrawable);
            View leftButton = res.findViewById(R.id.fragment_detail_btn_cancel);
            leftButton.setVisibility(View.GONE);
        }

        return res;
    }

    /**
     * The form is filled before the read-only state is applied, so the read-only step works on the
     * newly bound values; a null field gives a blank new-field form.
     */
    public void bindField(DefaultTemplate.ExtendedColumn field, boolean editable, InventoryItem[] existingItems) {
        form.setTemplateField(field, existingItems);
        setReadOnly(editable == false);
    }

    @Override
    public int save() {
        // The base returns an error count; a negative count plays no sound, zero plays the tone
        // with true, and any positive count plays it with false.
        int errors = super.save();

        if (errors >= 0) {
            final BeepPlayer beepPlayer = BeepPlayer.getInstance(getActivity());
            beepPlayer.playTertiary(errors == 0);
        }

        return errors;
    }

    @Override
    protected boolean discardEdits() {
        // Delegates to the host, keyed by the form's field id, which is -1 for a new field.
        return callback.isFieldInUse(form.getId());
    }

    @Override
    protected boolean onRecordSaved(long template) {
        // The uniqueness decision belongs to the host, which receives the whole form as the edited
        // column.
        return callback.isFormUnique(form, template);
    }

    @Override
    protected boolean delete() {
        // Deletion is allowed only when the host reports the field id as deletable.
        return callback.isFieldDeletable(form.getId());
    }

    /**
     * Maps each listed column type to its localized label; any constant not listed falls back to
     * its enum name. These labels also set the alphabetical order of the type combo box.
     */
    protected String getTypeName(ColumnType value) {
        switch (value) {
        case BOOLEAN:
            return getString(R.string.fragment_templatefielddetail_form_type_boolean);
        case DATE:
            return getString(R.string.fragment_templatefielddetail_form_type_date);
        case DATE_EXPIRATION:
            return getString(R.string.fragment_templatefielddetail_form_type_date_expiration);
        case DECIMAL:
            return getString(R.string.fragment_templatefielddetail_form_type_decimal);
        case QUANTITY:
            return getString(R.string.fragment_templatefielddetail_form_type_stock);
        case IMAGE:
            return getString(R.string.fragment_templatefielddetail_form_type_image);
        case IMAGEFILE:
            return getString(R.string.fragment_templatefielddetail_form_type_imagefile);
        case INTEGER:
            return getString(R.string.fragment_templatefielddetail_form_type_integer);
        case MULTIPLE_VALUE:
            return getString(R.string.fragment_templatefielddetail_form_type_multiple_value);
        case TEXT:
            return getString(R.string.fragment_templatefielddetail_form_type_text);
        case TIME:
            return getString(R.string.fragment_templatefielddetail_form_type_time);
        case TIMESTAMP:
            return getString(R.string.fragment_templatefielddetail_form_type_timestamp);
        case COLOR:
            return getString(R.string.fragment_templatefielddetail_form_type_color);
        case PRICE:
            return getString(R.string.fragment_templatefielddetail_form_type_price);
        }
        return value.name();
    }

    /**
     * Widget holder and edited column in one; fieldId, fieldRole and options are state that no
     * widget shows, and getters read the widgets live.
     */
    private class FormViewHolder implements DefaultTemplate.ExtendedColumn, DetailForm, FormField.FieldEventListener {

        private TemplateEditText    description;
        private TemplateCheckBox   readOnlyBox;

        private TemplateEditText    name;
        private TemplateEditText    synchroName;
        private TemplateCheckBox   required;
        private TemplateComboBox       typeBox;
        private TemplateEditText    values;
        private TemplateEditNumber minValue;
        private TemplateEditNumber maxValue;
        private TemplateEditText    defaultValue;
        private TemplateCheckBox   defaultValueUpdateable;
        private TemplateColorPicker   colorPicker;

        private View           behaviorPanel;
        private View           valuePanel;

        /**
         * Filled only by saveRecord from the decoded value list; reset to null at the start of
         * each save and left null when the list is empty or fails to decode.
         */
        private ValueOption[]  options;
        /**
         * -1 marks a new field; choosing an existing item sets it to that item's id. applyReadOnly
         * enables the type box only while it is negative.
         */
        private long           fieldId;

        /**
         * Taken from the loaded field or chosen existing item, otherwise GENERIC; drives
         * updateVisibility, isEditableType and canDelete.
         */
        private ColumnRole fieldRole;

        /**
         * While true, text typed into name is copied into the source name or description; a new
         * field starts with both true, a loaded one with both false, and a change event on either
         * target field clears its flag.
         */
        private boolean        synchroNameDirty, descriptionDirty;
        private boolean        listening = false;

        public FormViewHolder(View view) {

            // Name and description
            description = view.findViewById(R.id.fragment_templatefielddetail_form_desc);
            readOnlyBox = view.findViewById(R.id.fragment_templatefielddetail_form_readonly);
            name = view.findViewById(R.id.fragment_templatefielddetail_form_name);
            synchroName = view.findViewById(R.id.fragment_templatefielddetail_form_synchro_name);

            // Behavior
            required = view.findViewById(R.id.fragment_templatefielddetail_form_required);
            typeBox = view.findViewById(R.id.fragment_templatefielddetail_form_type);
            values = view.findViewById(R.id.fragment_templatefielddetail_form_values);

            // Color
            colorPicker = view.findViewById(R.id.fragment_templatefielddetail_form_color); 

            // Value
            defaultValueUpdateable = view.findViewById(R.id.fragment_templatefielddetail_form_default_value_updateable);
            defaultValue = view.findViewById(R.id.fragment_templatefielddetail_form_default_value);
            minValue = view.findViewById(R.id.fragment_templatefielddetail_form_limit_min);
            maxValue = view.findViewById(R.id.fragment_templatefielddetail_form_limit_max);

            // Panels
            behaviorPanel = view.findViewById(R.id.fragment_templatefielddetail_panel_behavior);
            valuePanel = view.findViewById(R.id.fragment_templatefielddetail_panel_value);

            // The value list stays hidden until updateVisibility picks a type that uses it
            // (multiple value or price), and the advanced panel starts collapsed.
            values.setVisibility(View.GONE);
            setPanelVisibility(View.GONE);

            description.setOnFieldEventListener(this);
            readOnlyBox.setOnFieldEventListener(this);
            name.setOnFieldEventListener(this);
            synchroName.setOnFieldEventListener(this);
            required.setOnFieldEventListener(this);
            typeBox.setOnFieldEventListener(this);
            values.setOnFieldEventListener(this);
            colorPicker.setOnFieldEventListener(this);
            defaultValueUpdateable.setOnFieldEventListener(this);
            defaultValue.setOnFieldEventListener(this);
            minValue.setOnFieldEventListener(this);
            maxValue.setOnFieldEventListener(this);

            // Must be set before setTemplateField, which casts the combo box adapter to
            // FieldTypeAdapter.
            typeBox.setAdapter(new FieldTypeAdapter());

            // Starts in the blank new-field state, with no existing items offered.
            setTemplateField(null, null);
        }

        // Listening to field change
        public void setListening(boolean value) {
            // Toggled only by onResume and onPause; it is not saved or restored with the form
            // state.
            listening = value;
        }

        @Override
        public void onFieldChanged(FormField<?> field) {
            // Shortcut if listening is not yet turned on
            if (!listening) {
                // Events before onResume, or after onPause, are dropped without the time stamp.
                return;
            }

            // First of all, record the time of the change
            TemplateFieldDetailFragment.this.setRecordId(System.currentTimeMillis(), field);

            // Shortcut when field is disabled
            if (!field.isEnabled()) {
                // A disabled field has already been stamped above; only the reactions below are
                // skipped.
                return;
            }

            // A type choice resets role, id, the required and read-only boxes and the default
            // value, then refreshes visibility for the new type.
            if (field == typeBox) {
                FieldTypeOption option = (FieldTypeOption) typeBox.getSelectedItem();
                // For a plain type this is null, which clears the default value. For an existing
                // item it is that item's default value.
                Object defaultValueForNewField = option.getDefaultValue();
                // Only the type comes from the option; an existing item's id and role are copied
                // in the branch below.
                ColumnType fieldType = option.getType();
                boolean requiredEnabled = true;
                // Only empty text fields are filled from the existing item, so text the user
                // already typed is kept.
                if (option instanceof ExistingFieldItem) {
                    ExistingFieldItem item = (ExistingFieldItem) option;
                    if (description.isEmpty()) {
                        description.setValue(item.item.getTitle(), 2);
                    }
                    if (synchroName.isEmpty()) {
                        synchroName.setValue(item.item.getSourceName(), 2);
                    }
                    if (name.isEmpty()) {
                        name.setValue(item.item.getName(), 2);
                    }
                    // Taking the item's role and id makes getId return that id, and later role
                    // checks treat the form as that existing field.
                    fieldRole = item.item.getRole();
                    fieldId = item.item.getId();
                    required.setValue(false, 0);
                    // Read-only is checked for the origin, creation and modification timestamp,
                    // total quantity and UID roles; required is always cleared for existing items.
                    readOnlyBox.setValue(fieldRole == ColumnRole.ORIGIN || fieldRole == ColumnRole.TIMESTAMP_CREATED || fieldRole == ColumnRole.TIMESTAMP_MODIFIED || fieldRole == ColumnRole.TOTAL_QUANTITY
                            || fieldRole == ColumnRole.UID, 0);
                } else {
                    // A plain type drops any earlier existing-item choice by going back to the
                    // GENERIC role and id -1.
                    fieldRole = ColumnRole.GENERIC;
                    fieldId = -1;
                    required.setValue(false, 0);
                    readOnlyBox.setValue(false, 0);
                    switch (fieldType) {
                    // A boolean field is forced to required and the box is locked; requiredEnabled
                    // is applied after the branch.
                    case BOOLEAN:
                        required.setValue(true, 2);
                        requiredEnabled = false;
                        break;
                    case PRICE:
                        // Price prefills the value list with the currency symbol of the default
                        // locale; a locale whose country has no ISO currency makes getInstance
                        // throw, leaving the list empty.
                        final Locale now = Locale.getDefault();
                        Currency curRef = null;
                        try {
                            curRef = now != null ? Currency.getInstance(now) : null;
                        } catch (IllegalArgumentException e) {
                            // No currency for this locale; the list starts empty
                        }
                        // getSymbol gives the symbol, not the ISO code; for example a US English
                        // default locale yields "$".
                        final String curRefCode = curRef != null ? curRef.getSymbol() : "";

                        // Price then falls into the default case, so its limits are switched to
                        // decimal entry as well.
                        values.setValue(curRefCode, 0);
                        // Falls through to update the number limits
                    default:
                        // Only price, decimal and integer change the limit fields' number mode;
                        // other types leave the previous mode in place.
                        updateNumberLimits(fieldType);
                    }
                }
                // Every choice except a plain boolean re-enables the box, which undoes an earlier
                // boolean lock.
                required.setEnabled(requiredEnabled);

                // For a plain type this clears the default; for an existing item it copies that
                // item's default.
                defaultValue.setValue(defaultValueForNewField, 0);
                // Runs after fieldRole is updated above, so role-based hiding reflects the new
                // choice.
                updateVisibility(fieldType);
            } else if (field == name) {
                // Copies the name into each target field that still follows it, as recorded by the
                // dirty flags.
                if (synchroNameDirty) {
                    synchroName.setValue(name.getValue(), 0);
                }
                if (descriptionDirty) {
                    description.setValue(name.getValue(), 0);
                }
            } else if (field == synchroName) {
                // Once the source name itself is changed, it no longer follows the name.
                synchroNameDirty = false;
            } else if (field == description) {
                // Once the description itself is changed, it no longer follows the name.
                descriptionDirty = false;
            }
        }

        @Override
        public long getId() {
            return fieldId;
        }

        @Override
        public void applyReadOnly(boolean readOnly) {
            // Text fields simply follow the read-only flag; the required and read-only boxes and
            // the type box below have extra conditions.
            description.setEnabled(readOnly == false);
            name.setEnabled(readOnly == false);
            synchroName.setEnabled(readOnly == false);

            // A checked required box keeps the read-only box disabled, so a required field cannot
            // be toggled read-only here.
            readOnlyBox.setEnabled(readOnly == false && !required.isCheckedState());
            // Required stays locked for key, modification timestamp and total quantity roles, as
            // decided by isEditableType.
            required.setEnabled(readOnly == false && isEditableType());

            // The type can only be changed for a new field, where fieldId is negative.
            typeBox.setEnabled(readOnly == false && fieldId < 0);
            
            values.setEnabled(readOnly == false);
            minValue.setEnabled(readOnly == false);
            maxValue.setEnabled(readOnly == false);
            defaultValueUpdateable.setEnabled(readOnly == false);
            defaultValue.setEnabled(readOnly == false);
            colorPicker.setEnabled(readOnly == false);

            // getType reads the current combo selection, so visibility matches what is shown.
            updateVisibility(getType());

            // Going read-only resets the record id to 0 through revertWithReason.
            if (readOnly) {
                revertWithReason("applyReadOnly=true");
            }
        }

        /**
         * The advanced panel consists of the source name and colour picker; onOptionsItemSelected
         * reads the source name's visibility as its state.
         */
        private void setPanelVisibility(int visible) {
            synchroName.setVisibility(visible);
            colorPicker.setVisibility(visible);
        }

        /**
         * Decides, from role and then type, which value-panel parts show; when all three are off
         * the panel is hidden and its child visibilities are left unchanged.
         */
        private void updateVisibility(ColumnType fieldType) {
            boolean canBehave = true;
            boolean showDefaultValue = true;
            boolean canHaveLimit = false;

            // TAGS hides only the default value; the two timestamp roles and total quantity also
            // hide the behavior panel. Limits appear only for other roles whose type returns true
            // from acceptsRole(null).
            switch (getRole()) {
            case TAGS:
                showDefaultValue = false;
                break;
            case TIMESTAMP_CREATED:
            case TIMESTAMP_MODIFIED:
            case TOTAL_QUANTITY:
                showDefaultValue = false;
                canBehave = false;
                break;
            default:
                canHaveLimit = fieldType.acceptsRole(null);
                break;
            }

            behaviorPanel.setVisibility(canBehave ? View.VISIBLE : View.GONE);

            boolean showValueList = false;

            // Multiple value shows the list titled as values with a how-to note; images hide list
            // and default; price shows the list titled as currency; other types keep the list
            // hidden.
            switch (fieldType) {
            case MULTIPLE_VALUE:
                showValueList = true;
                values.setTitle(getString(R.string.fragment_templatefielddetail_form_values), true);
                values.setHowTo(getString(R.string.fragment_templatefielddetail_form_values_note));
                break;
            case IMAGE:
            case IMAGEFILE:
                showValueList = false;
                showDefaultValue = false;
                break;
            case PRICE:
                showValueList = true;
                values.setTitle(getString(R.string.fragment_templatefielddetail_form_currency), true);
                values.setHowTo(null);
            }

            // For example a TEXT field with role TAGS has no list, no default and no limits, so
            // the whole panel is hidden.
            if (showValueList == false && showDefaultValue == false && canHaveLimit == false) {
                valuePanel.setVisibility(View.GONE);
            } else {
                valuePanel.setVisibility(View.VISIBLE);
                values.setVisibility(showValueList ? View.VISIBLE : View.GONE);
                int visible = showDefaultValue ? View.VISIBLE : View.GONE;
                defaultValue.setVisibility(visible);
                defaultValueUpdateable.setVisibility(visible);
                visible = canHaveLimit ? View.VISIBLE : View.GONE;
                minValue.setVisibility(visible);
                maxValue.setVisibility(visible);
            }
        }

        /**
         * Returns false for key, modification timestamp and total quantity roles; applyReadOnly
         * uses it to lock the required box.
         */
        public boolean isEditableType() {
            switch (fieldRole) {
            case KEY:
            case TIMESTAMP_MODIFIED:
            case TOTAL_QUANTITY:
                return false;
            default:
                return true;
            }
        }

        /**
         * Rebuilds the type choices first, so the typeBox.setValue calls below can find either a
         * type name or an existing item's id among the new entries.
         */
        public void setTemplateField(DefaultTemplate.ExtendedColumn field, InventoryItem[] existingItems) {
            ((FieldTypeAdapter) typeBox.getAdapter()).rebuildItems(existingItems);

            if (field == null) {
                // A new field: empty texts, TEXT type, GENERIC role, id -1 and both dirty flags
                // true, so the name typed first also fills source name and description.
                fieldId = -1;
                description.setValue("", 0);
                readOnlyBox.setValue(false, 0);
                name.setValue("", 0);
                synchroName.setValue("", 0);
                required.setValue(false, 0);
                typeBox.setValue(ColumnType.TEXT.name(), 0);
                values.setValue("", 0);
                fieldRole = ColumnRole.GENERIC;
                synchroNameDirty = true;
                descriptionDirty = true;

                colorPicker.setValue(null, 0);
                defaultValueUpdateable.setValue(null, 0);
                defaultValue.setValue(null, 0);
                minValue.setValue(null, 0);
                maxValue.setValue(null, 0);
            } else {
                // An existing field is loaded widget by widget; each getter below reads the same
                // widget back, so the values keep their meaning after saving.
                ColumnType fieldType = field.getType();
                fieldId = field.getId();
                description.setValue(field.getTitle(), 1);
                readOnlyBox.setValue(field.getAccess() == ColumnAccess.READONLY, 1);
                name.setValue(field.getName(), 1);
                synchroName.setValue(field.getSourceName(), 1);
                required.setValue(field.isRequired(), 1);
                typeBox.setValue(field.getType().name(), 1);
                // Options are encoded with a price flag, so a price field's currency list is
                // encoded in price form.
                values.setValue(SelectOption.encode(field.getOptions(), fieldType == ColumnType.PRICE), 1);
                colorPicker.setValue(field.getHint(), 1);
                // A size of exactly 1 shows as checked; getSize writes 1 or 0 back from the box.
                defaultValueUpdateable.setValue(field.getSize() == 1, 1);
                defaultValue.setValue(fieldType.format(field.getDefaultValue()), 1);
                // Min and max limits are stored in the column's extra value and extra label, read
                // back by getExtraValue and getExtraLabel.
                minValue.setValue(field.getExtraValue(), 1);
                maxValue.setValue(field.getExtraLabel(), 1);

                fieldRole = field.getRole();
                // Loaded names are never overwritten by typing in the name field.
                synchroNameDirty = false;
                descriptionDirty = false;

                updateNumberLimits(fieldType);
            }

            // Every bind ends by resetting the record id to 0, with the field's string form as the
            // reason.
            revertWithReason("setTemplateField " + field);
        }

        /**
         * Price and decimal allow decimal limits, integer allows whole numbers only, and every
         * other type leaves the limit fields as they were.
         */
        private void updateNumberLimits(ColumnType fieldType) {
            switch (fieldType) {
            case PRICE:
            case DECIMAL:
                minValue.setDecimal(true);
                maxValue.setDecimal(true);
                break;
            case INTEGER:
                minValue.setDecimal(false);
                maxValue.setDecimal(false);
                break;
            default:
            }
        }

        @Override
        public void saveState(Bundle outState) {
            // Keys must match those read in restoreState; each widget saves itself under its own
            // key.
            outState.putLong("form.fieldId", fieldId);
            description.saveState(outState, "form.fldDesc");
            readOnlyBox.saveState(outState, "form.fldReadOnly");
            name.saveState(outState, "form.fldName");
            synchroName.saveState(outState, "form.fldSynchroName");
            required.saveState(outState, "form.fldRequired");
            typeBox.saveState(outState, "form.fldType");
            values.saveState(outState, "form.fldValues");
            colorPicker.saveState(outState, "form.fldColor");
            defaultValueUpdateable.saveState(outState, "form.defaultValueUpdateable");
            defaultValue.saveState(outState, "form.defaultValue");
            minValue.saveState(outState, "form.minValue");
            maxValue.saveState(outState, "form.maxValue");
            // The role is stored by ordinal, so it restores correctly only while the ColumnRole
            // constant order stays the same.
            outState.putInt("form.content", fieldRole.ordinal());
            outState.putBoolean("form.synchroNameDirty", synchroNameDirty);
            outState.putBoolean("form.descriptionDirty", descriptionDirty);
        }

        @Override
        public void restoreState(Bundle savedState) {
            // Restores in the same key set as saveState; the listening flag is not part of the
            // state.
            fieldId = savedState.getLong("form.fieldId");
            description.restoreState(savedState, "form.fldDesc");
            readOnlyBox.restoreState(savedState, "form.fldReadOnly");
            name.restoreState(savedState, "form.fldName");
            synchroName.restoreState(savedState, "form.fldSynchroName");
            required.restoreState(savedState, "form.fldRequired");
            typeBox.restoreState(savedState, "form.fldType");
            values.restoreState(savedState, "form.fldValues");
            colorPicker.restoreState(savedState, "form.fldColor"); 
            defaultValueUpdateable.restoreState(savedState, "form.defaultValueUpdateable");
            defaultValue.restoreState(savedState, "form.defaultValue");
            minValue.restoreState(savedState, "form.minValue");
            maxValue.restoreState(savedState, "form.maxValue");
            // Indexes ColumnRole.values() with the stored ordinal; a missing key reads as 0, the
            // first constant.
            fieldRole = ColumnRole.values()[savedState.getInt("form.content")];
            synchroNameDirty = savedState.getBoolean("form.synchroNameDirty");
            descriptionDirty = savedState.getBoolean("form.descriptionDirty");
        }

        @Override
        public void revertWithReason(String action) {
            // Resets the record id to 0, passing the reason text to the base class.
            TemplateFieldDetailFragment.this.setRecordId(0, action);
        }

        @Override
        public int saveRecord() {
            // Name and source name must each be set and unique; the third argument to isNameUnique
            // is true only for the name.
            FormField<?>[] single = { name, synchroName };
            int errors = 0;
            for (int i = 0; i < single.length; i++) {
                String value = (String) single[i].getValue();
                if (value == null) {
                    showError(single[i], R.string.templateformview_validator_field_required);
                } else if (callback.isNameUnique(fieldId, value, i == 0) == false) {
                    // Only the failing branches reach the increment below; valid entries skip it
                    // by continuing.
                    showError(single[i], R.string.templateformview_validator_field_nounique);
                } else {
                    continue;
                }
                errors++;
            }
            // The min and max pair is checked by ConditionBuilder.matches; a mismatch is reported
            // on the min field.
            if (ConditionBuilder.matches(minValue.getValue(), maxValue.getValue()) == false) {
                showError(minValue, R.string.templateformview_validator_field_invalid);
                errors++;
            }
            if (checkRequired(description) == false) {
                errors++;
            }
            // Cleared first, so options from an earlier save never outlive a failed or empty list.
            options = null;
            // An empty list is an error only for multiple value; other types return the count
            // unchanged.
            if (values.isEmpty()) {
                if (getType() == ColumnType.MULTIPLE_VALUE) {
                    showError(values, R.string.fragment_templatefielddetail_form_values_invalid);
                } else {
                    // Empty is accepted for other types
                    return errors;
                }
            } else {
                // A list that decodes returns at once; a decode failure falls through to the final
                // increment. For example a missing name with an otherwise valid form returns 1.
                try {
                    options = SelectOption.decode(values.getValue());
                    return errors;
                } catch (Exception e) {
                    showError(values, R.string.fragment_templatefielddetail_form_values_invalid);
                }
            }
            // Reached only after an error on the value list, which adds one error.
            errors++;
            return errors;
        }

        /**
         * Only a null value counts as missing; the field shows the required error.
         */
        private boolean checkRequired(FormField<?> formField) {
            if (formField.getValue() == null) {
                showError(formField, R.string.templateformview_validator_field_required);
                return false;
            }
            return true;
        }

        private void showError(FormField<?> field, int messageId) {
            // Shows the localized message on the field itself.
            field.setError(getString(messageId));
        }

        @Override
        public String getName() {
            return name.getValue();
        }

        @Override
        public String getSourceName() {
            return synchroName.getValue();
        }

        @Override
        public String getTitle() {
            return description.getValue();
        }

        @Override
        public boolean isRequired() {
            return required.isCheckedState();
        }

        @Override
        public ColumnAccess getAccess() {
            return readOnlyBox.isCheckedState() ? ColumnAccess.READONLY : ColumnAccess.EDITABLE;
        }

        @Override
        public ColumnType getType() {
            // Null when the combo box has no selection; otherwise the selected option's type,
            // including an existing item's type.
            FieldTypeOption fieldType = (FieldTypeOption) typeBox.getSelectedItem();
            return fieldType == null ? null : fieldType.getType();
        }

        @Override
        public ColumnRole getRole() {
            return fieldRole;
        }

        @Override
        public ValueOption[] getOptions() {
            return options;
        }

        @Override
        public boolean canDelete() {
            // Only the key role blocks deletion here; the host check in delete is separate.
            return fieldRole != ColumnRole.KEY;
        }

        @Override
        public Object getDefaultValue() {
            return defaultValue.getValue();
        }

        @Override
        public String getHint() {
            return colorPicker.getValue();
        }

        @Override
        public int getSize() {
            // Encodes the update checkbox as size 1 or 0, matching how setTemplateField reads it.
            return defaultValueUpdateable.isCheckedState() ? 1 : 0;
        }

        @Override
        public Object getExtraValue() {
            return minValue.getValue();
        }

        @Override
        public Object getExtraLabel() {
            return maxValue.getValue();
        }

        @Override
        public boolean onFieldCheck(FormField<?> field, int state) {
            // Do nothing...
            return false;
        }
    }

    /**
     * Supplies the type combo box: plain types sorted by label, then a separator string, then
     * existing items sorted by label.
     */
    private class FieldTypeAdapter extends BaseAdapter implements TemplateComboBox.ComboBoxAdapter {

        /**
         * Null until first built; getCount builds it with no existing items if setTemplateField
         * has not done so.
         */
        private Object[] items      = null;
        /**
         * Position of the separator string, or -1 when no existing items are listed; that position
         * is disabled.
         */
        private int separatorIndex = -1;

        public FieldTypeAdapter() {
            // Nothing to do
        }

        /**
         * Rebuilt on every bind, so the choices always reflect the items passed in.
         */
        private void rebuildItems(InventoryItem[] existingItems) {
            ArrayList<Object> values = new ArrayList<Object>();

            for (ColumnType type : ColumnType.values()) {
                values.add(new FieldTypeOption(type));
            }

            // Set to the number of plain types, which is where the sort below places the
            // separator.
            separatorIndex = values.size();
            for (int i = 0, len = existingItems == null ? 0 : existingItems.length; i < len; i++) {
                // UID and checks-state items are never offered as choices.
                switch (existingItems[i].getRole()) {
                case UID:
                case CHECKS_STATE:
                    break;
                default:
                    values.add(new ExistingFieldItem(existingItems[i]));
                }
            }
            // The separator is added only when at least one existing item follows it.
            if (values.size() > separatorIndex) {
                values.add(getString(R.string.fragment_templatefielddetail_form_type_separator));
            } else {
                separatorIndex = -1;
            }

            Object[] items = new Object[values.size()];
            values.toArray(items);
            // Only the sign matters: plain types sort first, the separator next, existing items
            // last. With N types and two items, the separator lands at N and the items at N+1 and
            // N+2.
            Arrays.sort(items, new Comparator<Object>() {

                @Override
                public int compare(Object lhs, Object rhs) {
                    // Same class means two plain types, two existing items or, for a String, the
                    // single separator; the first two compare by label.
                    if (lhs.getClass() == rhs.getClass()) {
                        // Class are the same
                        if (lhs instanceof String) {
                            return 0;
                        }

                        final FieldTypeOption l = (FieldTypeOption) lhs;
                        final FieldTypeOption r = (FieldTypeOption) rhs;

                        return l.getLabel().compareTo(r.getLabel());
                    }
                    // Classes differ: order by kind
                    if (lhs instanceof ExistingFieldItem) {
                        // An existing item always sorts after a plain type or the separator.
                        return 200;
                    } else if (rhs instanceof ExistingFieldItem) {
                        // Anything else sorts before an existing item.
                        return -300;
                    } else if (lhs instanceof FieldTypeOption) {
                        return -400;
                    } else if (rhs instanceof FieldTypeOption) {
                        return 500;
                    }
                    // Completely un-identified
                    return 600;
                }
            });

            // Swapped in only after sorting, so the separator index and the array agree.
            this.items = items;
        }

        @Override
        public int getCount() {
            // Builds lazily, so the adapter works even before the first bind.
            if (items == null) {
                rebuildItems(null);
            }

            return items.length;
        }

        @Override
        public ValueOption getItemAt(int position) {
            // Casts to ValueOption, so it suits every position except the separator's.
            return (ValueOption) items[position];
        }

        @Override
        public boolean isEnabled(int position) {
            // Disables the separator row; with no separator (-1) every row is enabled.
            return position != separatorIndex;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // True only when no separator is present.
            return separatorIndex < 0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The collapsed combo uses the form's field text style.
            TextView view = createItemView(position, convertView, android.R.layout.simple_spinner_item, parent, false);
            view.setTextAppearance(getActivity(), R.style.TextAppearance_TemplateFormView_field);
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // The dropdown list uses the platform dropdown row layout.
            return createItemView(position, convertView, android.R.layout.simple_spinner_dropdown_item, parent, true);
        }

        /**
         * An existing item shows its name in the dropdown but its type label when collapsed; the
         * separator string uses the category layout.
         */
        private TextView createItemView(int position, View convertView, int layoutId, ViewGroup parent, boolean dropDown) {
            String label;
            if (items[position] instanceof ExistingFieldItem) {
                ExistingFieldItem item = (ExistingFieldItem) items[position];
                label = dropDown ? item.item.getName() : item.getLabel();
            } else if (items[position] instanceof ValueOption) {
                ValueOption item = (ValueOption) items[position];
                label = item.getLabel();
            } else {
                label = items[position].toString();
                // Only the separator reaches this branch, so the layout switch marks it as a
                // heading.
                layoutId = android.R.layout.preference_category;
            }

            // A fresh view is inflated for each call.
            TextView view = (TextView) LayoutInflater.from(getActivity()).inflate(layoutId, parent, false);
            view.setText(label);

            return view;
        }

        /**
         * Finds an entry by getValue: the enum name for types, or the item id as a string for
         * existing fields. Returns 0 when the value is null or not found.
         */
        @Override
        public int positionOf(Object value) {
            Object key = value;
            // The loop ends at once for a null key, giving position 0.
            for (int i = 0; key != null && i < items.length; i++) {
                // The separator is a String and cannot be cast to ValueOption, so it is skipped.
                if (i == separatorIndex) {
                    continue;
                }
                ValueOption option = (ValueOption) items[i];
                if (option.getValue().equals(key)) {
                    return i;
                }
            }
            return 0;
        }
    }

    /**
     * A plain type entry: its value is the enum name, its label the localized type name, and it
     * has no default value.
     */
    public class FieldTypeOption implements ValueOption {

        private ColumnType type;

        public FieldTypeOption(ColumnType type) {
            this.type = type;
        }

        /**
         * Used by onFieldChanged and getType to read the chosen column type.
         */
        public ColumnType getType() {
            return type;
        }

        public String getEnumName() {
            return type.name();
        }

        @Override
        public String getLabel() {
            return getTypeName(type);
        }

        @Override
        public String toString() {
            // Label plus enum name; for an existing item the second part is its id, as getEnumName
            // is overridden.
            return getLabel() + " " + getEnumName();
        }

        /**
         * The enum name is the key that positionOf matches and that setTemplateField passes to the
         * combo box.
         */
        @Override
        public Object getValue() {
            return getEnumName();
        }

        /**
         * A null default makes a plain type choice clear the default value field.
         */
        public Object getDefaultValue() {
            return null;
        }
    }

    /**
     * An existing inventory field offered as a type choice; its type comes from the item and its
     * combo key is the item id.
     */
    public class ExistingFieldItem extends FieldTypeOption {
        private InventoryItem item;

        public ExistingFieldItem(InventoryItem item) {
            // The item's type is passed on, so getType reports the type of the existing field.
            super(item.getType());
            this.item = item;
        }

        @Override
        public Object getValue() {
            return getEnumName();
        }

        /**
         * A choice of this item copies its default into the form.
         */
        @Override
        public Object getDefaultValue() {
            return item.getDefaultValue();
        }

        /**
         * Returns the id as a string, so getValue and positionOf match existing items by id rather
         * than by type name.
         */
        @Override
        public String getEnumName() {
            return String.valueOf(item.getId());
        }
    }

    /**
     * Implemented by the host activity; onAttach rejects any activity that does not implement it.
     */
    public interface ActivityInteraction extends BaseDialog.ResultListener {
        /**
         * Called by discardEdits with the form's field id.
         */
        boolean isFieldInUse(long fieldId);

        /**
         * Called by onRecordSaved with the whole form and the saved record id.
         */
        boolean isFormUnique(DefaultTemplate.ExtendedColumn editedField, long fieldId);

        /**
         * Called by delete to decide whether the field may be removed.
         */
        boolean isFieldDeletable(long fieldId);

        /**
         * Called by saveRecord for the name and the source name, with the last argument true only
         * for the name.
         */
        boolean isNameUnique(long clientField, String value, boolean showError);
    }
}
