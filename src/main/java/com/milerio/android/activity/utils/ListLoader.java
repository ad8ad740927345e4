package com.milerio.android.activity.utils;

import android.content.AsyncTaskLoader;
import android.content.Context;

import java.util.List;

/**
 * Uses the raw AsyncTaskLoader type, so results pass as Object and are cast back to List<T>.
 */
public abstract class ListLoader<T> extends AsyncTaskLoader {

    private List<T> items;

    public ListLoader(Context context) {
        super(context);
    }

    // ### Load and Deliver functions

    @SuppressWarnings("unchecked")
    @Override
    public void deliverResult(Object data) {
        deliverItems(( List<T>) data);
    }

    @Override
    public Object loadInBackground() {
        return loadItems();
    }

    // ### Load the data

    public List<T> loadItems() {
        return queryItems();
    }

    protected abstract List<T> queryItems();

    // ### Deliver the data

    @SuppressWarnings("unchecked")
    public void deliverItems(List<T> items) {
        // If we are currently reset, then we should not deliver any items
        if (isReset()) {
            // A loader that is reset throws away late results by clearing the list instead of
            // delivering it.
            if (items != null) {
                items.clear();
            }
            return;
        }

        // Keep a reference to the current data
        List<T> oldItems = this.items;

        // Replace the old data with the new one
        this.items = items;

        // The list is kept even while stopped, so onStartLoading can hand it over later.
        if (isStarted()) {
            // If the loader is currently started, we can immediately deliver its results
            super.deliverResult(items);
        }

        // If we have previous data available and it's new, we can discard them
        if (oldItems != null && oldItems != items && oldItems.size() > 0) {
            oldItems.clear();
        }
    }

    // ### Behavior to start/stop the loading

    @Override
    protected void onStartLoading() {
        // If we currently have a result available, deliver it immediately
        if (items != null) {
            // Delivering the same list again does not clear it, because of the identity check in
            // deliverItems.
            deliverItems(items);
        }

        // Forces a new load on the first start or after a content change.
        if (takeContentChanged() || items == null) {
            // If the data has changed, force and load
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible
        cancelLoad();
    }

    /**
     * A result from a cancelled load is cleared and never delivered.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onCanceled(Object data) {
        clearItems((List<T>) data);
    }

    public void clearItems(List<T> items) {
        if (items != null && items.size() > 0) {
            items.clear();
        }
    }

    @Override
    protected void onReset() {
        // Ensure the loader is stopped
        super.onReset();
        // Cancels any load still running before the cached list is cleared and dropped.
        onStopLoading();

        // Discard the result
        if (items != null && items.size() > 0) {
            items.clear();
        }
        items = null;
    }

}
