package com.milerio.inventory.android.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.milerio.inventory.R;
import com.milerio.inventory.model.Template.ValueOption;

/**
 * <p>
 * Combo box for a template field.
 * </p>
 */
public class TemplateComboBox extends TemplateFormField<Object> implements Spinner.OnItemSelectedListener {

    /**
     * Adapter for a combo box
     */
    public static interface ComboBoxAdapter extends SpinnerAdapter {

        /**
         * Get position of a given value
         * 
         * @param value
         *            the value to localize
         * @return the associated position, or {@code 0} if the value is not found
         */
        int positionOf(Object value);

        /**
         * Get value at a given position
         * 
         * @param position
         *            the position (0-based)
         * @return the associated value, or {@code null}
         */
        ValueOption getItemAt(int position);
    }

    /**
     * False until the first onItemSelected call, which the spinner fires itself after its adapter
     * is set.
     */
    private boolean initialized;

    private Spinner spinner;

    /**
     * Creates a new instance.
     * 
     * @param context
     *            the current context
     * @param attrs
     *            the attributes for this view
     */
    public TemplateComboBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Creates a new instance.
     * 
     * @param context
     *            the application context
     */
    public TemplateComboBox(Context context) {
        super(context);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.milerio.inventory.android.view.TemplateFormField#createContentView(android.content.Context, android.util.AttributeSet)
     */
    @Override
    protected View createContentView(Context context, AttributeSet attrs) {
        this.spinner = new Spinner(context, null, R.attr.templateFormViewComboBox);
        this.spinner.setId(TemplateFormField.nextId());
        this.spinner.setOnItemSelectedListener(this);
        this.initialized = false;
        return this.spinner;
    }

    /**
     * Sets the prompt of the spinner
     * 
     * @param prompt
     *            a {@link java.lang.String} object.
     */
    public TemplateComboBox setPrompt(String prompt) {
        this.spinner.setPrompt(prompt);
        return this;
    }

    /**
     * <p>
     * {@code onItemSelected.}
     * </p>
     * 
     * @param parent
     *            a {@link android.widget.AdapterView} object.
     * @param view
     *            a {@link android.view.View} object.
     * @param position
     *            a int.
     * @param id
     *            a long.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // the first selection event is the spinner's initial one and is ignored
        if (this.spinner.isEnabled() && this.initialized) {
            // A disabled spinner does not report its selection changes.
            super.finishUpdate(true);
        }
        this.initialized = true;
    }

    /**
     * <p>
     * {@code onNothingSelected.}
     * </p>
     * 
     * @param parent
     *            a {@link android.widget.AdapterView} object.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // nothing to do
    }

    /**
     * Defines the items for this combo
     * 
     * @param items
     *            the items to add
     * @param withoutBlank
     *            {@code true} omits the blank value that is otherwise shown as the 1st item
     */
    public TemplateComboBox setItems(ValueOption[] items, boolean withoutBlank) {
        return this.setAdapter(new OptionsAdapter(items, withoutBlank));
    }

    /**
     * Defines the adapter
     * 
     * @param adapter
     *            the adapter to set
     * @return the modified instance of this {@code TemplateComboBox}
     */
    public TemplateComboBox setAdapter(ComboBoxAdapter adapter) {
        this.spinner.setAdapter(adapter);
        return this;
    }

    /**
     * Get the associated adapter
     * 
     * @return the associated adapter, or null if none was found
     */
    public ComboBoxAdapter getAdapter() {
        return (ComboBoxAdapter) this.spinner.getAdapter();
    }

    /**
     * Returns the selected item
     * 
     * @return a <code>ValueOption</code>
     */
    public ValueOption getSelectedItem() {
        return (ValueOption) this.spinner.getSelectedItem();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.milerio.inventory.android.view.TemplateFormField#setValue(java.lang.Object, int)
     */
    @Override
    public boolean setValue(Object value, int status) {
        ComboBoxAdapter adapter = (ComboBoxAdapter) this.spinner.getAdapter();
        // Returns 0 for an unknown or null value, so the blank entry is selected, or the first
        // option when there is no blank.
        int position = adapter.positionOf(value);

        // if it is the same position, the field is initialized
        this.state = this.spinner.getSelectedItemPosition() == position ? 2 : status;
        this.spinner.setSelection(position);
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.milerio.inventory.android.view.TemplateFormField#getValue()
     */
    @Override
    public Object getValue() {
        // get position of selected item
        int position = this.spinner.getSelectedItemPosition();
        if (position < 0) {
            // there's no selection
            return null;
        }

        // else get value of the given position
        ValueOption option = ((ComboBoxAdapter) this.spinner.getAdapter()).getItemAt(position);
        return option != null ? option.getValue() : null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.milerio.inventory.android.view.TemplateFormField#saveState(android.os.Bundle, java.lang.String)
     */
    @Override
    public void saveState(Bundle outState, String bundleKey) {
        super.saveState(outState, bundleKey);
        // Saves the position rather than the value, which assumes the same options when restoring.
        outState.putInt(bundleKey, this.spinner.getSelectedItemPosition());
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.milerio.inventory.android.view.TemplateFormField#restoreState(android.os.Bundle, java.lang.String)
     */
    @Override
    public void restoreState(Bundle inState, String bundleKey) {
        super.restoreState(inState, bundleKey);

        // set selection
        int position = inState.getInt(bundleKey, 0);
        this.spinner.setSelection(position);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.milerio.inventory.android.view.TemplateFormField#isEmpty()
     */
    @Override
    public boolean isEmpty() {
        // The blank entry's getItem is null, so selecting it counts as empty.
        return this.spinner.getSelectedItem() == null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.milerio.inventory.android.view.TemplateFormField#applyEnabled(boolean)
     */
    @Override
    protected void applyEnabled(boolean enabled) {
        this.spinner.setEnabled(enabled);
    }

    // View adapter
    private class OptionsAdapter extends BaseAdapter implements ComboBoxAdapter {

        private ValueOption[] items;

        private boolean withoutBlank;

        public OptionsAdapter(ValueOption[] items, boolean withoutBlank) {
            this.items = items;
            this.withoutBlank = withoutBlank;
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public Object getItem(int position) {
            return this.getItemAt(position);
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount() {
            int count = this.items != null ? this.items.length : 0;
            // When the blank is shown, one extra entry is placed at position 0. Example: 3 options
            // give 4 entries.
            return count + (this.withoutBlank ? 0 : 1);
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.milerio.inventory.android.view.TemplateComboBox.ComboBoxAdapter#positionOf(java.lang.Object)
         */
        @Override
        public int positionOf(Object value) {
            // The items must not be null here; getCount allows null but this loop does not.
            for (int i = 0; value != null && i < this.items.length; i++) {
                if (this.items[i].getValue().equals(value)) {
                    // Moves past the blank row: items[0] is at position 1 when the blank is shown.
                    return i + (this.withoutBlank ? 0 : 1);
                }
            }
            return 0;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.milerio.inventory.android.view.TemplateComboBox.ComboBoxAdapter#getItemAt(int)
         */
        @Override
        public ValueOption getItemAt(int position) {
            if (position < 0) {
                return null;
            }
            if (this.withoutBlank) {
                return this.items[position];
            }
            if (position == 0) {
                return null;
            }
            return this.items[position - 1];
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            if (this.withoutBlank) {
                return position;
            }
            // The blank row gets id -1, which createView shows as empty text; the other ids equal
            // the item index.
            return position == 0 ? -1 : (position - 1);
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView mView = this.createView(position, convertView, android.R.layout.simple_spinner_item, parent);
            mView.setTextAppearance(getContext(), R.style.TextAppearance_TemplateFormView_field);
            return mView;
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.widget.SpinnerAdapter#getDropDownView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return this.createView(position, convertView, android.R.layout.simple_spinner_dropdown_item, parent);
        }

        private TextView createView(int position, View convertView, int resource, ViewGroup parent) {
            TextView mView = (TextView) (convertView == null ? LayoutInflater.from(getContext()).inflate(resource, parent, false) : convertView);
            long itemId = this.getItemId(position);
            // The item id equals the array index, so one lookup serves both layouts.
            mView.setText(itemId < 0 ? "" : this.items[(int) itemId].getLabel());
            return mView;
        }

    }

}
