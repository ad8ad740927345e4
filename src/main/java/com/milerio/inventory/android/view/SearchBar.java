package com.milerio.inventory.android.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Instant search bar field.
 */
public class SearchBar extends LinearLayout implements TextWatcher, View.OnClickListener {
    
    /**
     * Query result listener interface.
     */
    public static interface QueryListener {
        /**
         * Observe query text change.
         * 
         * @param newText   new text
         *  
         * @return {@code true} if the change has been handled by the listener.
         */
        boolean onQueryTextChange(String newText);
    }
    
    /** Listener for query text changes. */
    public QueryListener queryListener;

    private EditText input;
    
    /** Dummy constructor. */
    protected SearchBar() {
        // Calling LinearLayout with a null context means this constructor cannot produce a usable
        // view.
        super(null);
    }
    
    /**
     * Sets the query listener.
     * 
     * @param queryListener the queryListener to set
     * @return {@code this} object
     */
    public SearchBar setQueryListener(QueryListener queryListener) {
        this.queryListener = queryListener;
        return this;
    }
    
    /**
     * Sets query text.
     * 
     * @param text text
     */
    public void setQuery(CharSequence text) {
        // Setting text this way also causes onTextChanged to notify the listener, but only if this
        // bar is registered as the input's TextWatcher.
        this.input.setText(text);
    }
    
    /**
     * Return the search text
     * 
     * @return search text
     */
    public CharSequence getQuery() {
        return this.input.getText();
    }
    
    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // The click clears the query, which notifies the listener with an empty string through
        // onTextChanged.
        input.setText("");
    }
    
    /* (non-Javadoc)
     * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (queryListener != null) {
            // Sends the whole current text rather than the changed range, and ignores the
            // listener's return value.
            queryListener.onQueryTextChange(input.getText().toString());
        }
    }

    /* (non-Javadoc)
     * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
    
    /* (non-Javadoc)
     * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
     */
    @Override
    public void afterTextChanged(Editable s) {
    }
}
