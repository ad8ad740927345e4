package com.milerio.android.vending.billing.activity;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milerio.android.TApplication;
import com.milerio.android.activity.utils.ListLoader;
import com.milerio.android.vending.billing.TIabBroadcastReceiver;
import com.milerio.android.vending.billing.ProductRef;
import com.milerio.android.vending.billing.SkuDetails;
import com.milerio.android.vending.billing.BillingException;
import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This Activity lists the available in-app products and MOAS licenses and lets the user select the product she/he wants to buy.
 */
public abstract class IabListActivity_Base extends Activity implements LoaderManager.LoaderCallbacks<List<ProductRef>>,
        AdapterView.OnItemClickListener, TIabBroadcastReceiver.BroadcastListener {

    /**
     * Shared with IabListController, which logs through this same logger so both classes write
     * under one tag.
     */
    protected static Logger2 log = LoggerFactory.getLogger("TEC-IT IabListActivity");

    /**
     * Holds the product list; subclasses bind these views in bindViews().
     */
    RelativeLayout listLayout;

    RelativeLayout errorLayout;

    TextView titleView;
    TextView subtitleView;
    TextView emptyView;
    TextView errorView;
    TextView errorMessageView;
    TextView statusView;

    ListView listView;
    Button actionButton;

    /**
     * Cleared on every resume, after the purchases have been loaded again.
     */
    boolean needsReload;
    /**
     * Held in one field so that every delayed refresh posts the same Runnable instance to the UI
     * thread.
     */
    private Runnable updateRunnable = this::onDelayedRefresh;
    /**
     * Created and attached in onCreate before state is restored, because restoreState writes into
     * it.
     */
    private IabListController controller;
    private IabItemAdapter adapter;

    private TIabBroadcastReceiver receiver;

    /**
     * Nothing needs a reload when the activity is first built; onResume loads purchases anyway.
     */
    public IabListActivity_Base() {
        super();

        this.needsReload = false;
    }

    @Override
    public void onLoadFinished(Loader<List<ProductRef>> loader, List<ProductRef> data) {
        // Every finished load goes straight to the adapter, which is left untouched if no adapter
        // has been set yet.
        updateAdapter(loader, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The controller must exist before restoreState runs; otherwise the saved SKU, error and
        // progress would have nowhere to go.
        this.controller = new IabListController();
        this.controller.attach(this);

        // Restore saved instance state
        this.restoreState(savedInstanceState);

        // Views are set up only after state is restored, so the first progress display sees the
        // restored controller values.
        this.initialize();
    }

    /**
     * When Activity becomes visible (on start), m_receiver is registered
     *
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();

        log.debug("-- onStart: m_receiver = new TIabBroadcastReceiver");
        // A new receiver is made on every start and is unregistered again in onStop, so broadcasts
        // arrive only while the activity is visible.
        this.receiver = new TIabBroadcastReceiver(this, this);
        log.debug("-- onStart: m_receiver.register()");
        this.receiver.register();
    }

    /**
     * When the activity is not visible, the broadcast receiver m_receiver is unregistered.
     *
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Expects onStart to have run first, since the receiver is only created there.
        this.receiver.unregister();
        log.debug("-- onStop: m_receiver.unregister()");
    }

    /**
     * The Activity is already visible, we just need to load the purchase details again.
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Load purchases on resume
        this.loadPurchases(true);
        // Cleared after loading, because this load already covers any pending reload request.
        this.needsReload = false;
    }

    /**
     * Just paused, no purchases to load
     *
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Loads the purchases: either updates the purchase information or refreshes the purchase session. Errors are reported via
     * {@link #onError(String)}.
     *
     * @param show_progress
     */
    protected void loadPurchases(boolean show_progress) {
        // A BillingException from the billing layer is not thrown further; its message goes to
        // onError, which records it and shows it.
        try {
            // true updates the purchase info; false only refreshes the SKU details of the current
            // purchase session.
            this.controller.setLoading(show_progress);
        } catch (BillingException e) {
            onError(e.getMessage());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.saveState(outState);
    }

    /**
     * The order matters: views are looked up before they are bound, and progress is shown last,
     * once the views exist.
     */
    protected void initialize() {
        this.initViews();
        this.bindViews();

        // Update display
        this.showProgress(true);
    }

    protected void initViews() {
        // Set listeners in GUI components
    }

    /**
     * Subclasses must assign the views and the adapter here, because updateListView and
     * onItemClick use them without null checks.
     */
    protected abstract void bindViews();

    /**
     * Updates the empty and error views and, if requested, restarts the loader of the list items.
     */
    protected void updateListView(boolean setEmpty) {

        // Build items
        final List<ProductRef> items = controller.buildItems();

        // Get error
        final boolean bEmpty = items.isEmpty();
        // Read as non-null: isEmpty() is called on it below, so an empty string means "no error"
        // and null is not allowed.
        final String sErrorMsg = controller.getErrorMessage();

        log.debug("-- updateListView: sErrorMsg=%s", sErrorMsg);

        // ///// Show empty view (or hide if not empty) and error with message (or hide if no message)
        emptyView.setVisibility(bEmpty ? View.VISIBLE : View.GONE);
        errorView.setText(sErrorMsg);
        // Both error views follow the same rule: hidden when the message is empty, shown
        // otherwise.
        errorView.setVisibility(sErrorMsg.isEmpty() ? View.GONE : View.VISIBLE);

        errorMessageView.setText(sErrorMsg);
        errorMessageView.setVisibility(sErrorMsg.isEmpty() ? View.GONE : View.VISIBLE);

        // ///////////////// Reload the items of the listView adapter
        if (setEmpty) {
            final LoaderManager loaderManager = this.getLoaderManager();
            // Loader id 0 is the only list loader; restarting it runs queryItems again and
            // rebuilds the list from the controller.
            loaderManager.restartLoader(0, null, this);
        }
    }

    /**
     * Builds a fresh list on every call and sorts it in place with ProductComparator; called from
     * the loader's background query.
     */
    public List<ProductRef> getSortedItems() {
        List<ProductRef> items = controller.buildItems();
        if (items != null) {
            Collections.sort(items, new ProductRef.ProductComparator());
        }
        return items;
    }

    /**
     * Handles the status updates sent by the billing broadcast receiver.
     */
    @Override
    public void onIabEvent(TIabBroadcastReceiver.BroadcastAction action) {
        // Every handled action clears the old error first, so a message from an earlier failure
        // does not stay on screen after a later success.
        switch (action) {
            case DETAILS_LOADED:
                // Clear error
                clearError();
                // Details are ready, so the wait layer is hidden before progress is redrawn.
                this.controller.setShowWaitLayout(false);
                this.showProgress(true);
                break;
            case MOAS_ACTIVATION_CODE_READ:
            case MOAS_LICENSE_READ:
            case OWNED_ITEMS_LOADED:
                // Clear error
                clearError();
                // Owned items or a MOAS license changed, so only the SKU details of the session
                // are refreshed, without the full purchase update.
                loadPurchases(false);
                this.showProgress(true);
                break;
        }
    }

    /**
     * Call when error but try to show it only while main Layout is displayed
     *
     * @param message
     * @see com.milerio.android.vending.billing.TIabBroadcastReceiver$BroadcastListener#onError(java.lang.String)
     */
    @Override
    public void onError(String message) {
        log.debug("-- onError: sErrorMsg=%s", message);

        // This service error is handled by restarting the billing helper before the message is
        // shown like any other error.
        if (!TextUtils.isEmpty(message) && message.contains("-1012:Google Play Service not started")) {
            log.error("IabListActivity - error -10001:Google Play Service not started");
            log.error("try killing Iab and restarting it");
            TApplication app = (TApplication) getApplication();

            app.getBillingHelper().shutdown();

            if (app.getBillingHelper() != null) {
                app.getBillingHelper().startup();
            } else {
                app.initBilling();
            }

        }

        // Hide progress
        this.controller.setShowWaitLayout(false);

        // Show error
        showError(message);
    }

    protected abstract void showProgress(boolean show);

    /**
     * Shows the error message
     **/
    protected void showError(final String message) {
        log.debug("-- showError: sErrorMsg=%s", message);
        // The message is stored first; the screen picks it up on the next refresh.
        this.controller.setErrorMessage(message);

        // Try to show error (probably not shown until next refresh)
        Timer timer = new Timer();
        // The refresh runs after 50 ms on a Timer thread and is then posted to the UI thread,
        // because views may only be touched there. A new Timer is created for each error.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                refreshOnUiThread();
            }
        }, 50);
    }

    private void refreshOnUiThread() {
        runOnUiThread(this.updateRunnable);
    }

    private void onDelayedRefresh() {
        // false is passed here, while the broadcast handlers pass true.
        this.showProgress(false);
    }

    /**
     * Clear error message
     *
     * @see #showError(String)
     */
    protected void clearError() {
        // An empty string, not null, means "no error"; updateListView relies on this when it calls
        // isEmpty().
        this.controller.setErrorMessage("");
        log.debug("-- hideError: sErrorMsg=%s", "--");
    }

    /**
     * Restore saved parameters
     *
     * @param savedInstanceState
     */
    protected void restoreState(Bundle savedInstanceState) {
        // Restore saved instance state

        if (savedInstanceState != null) {
            // On a first start there is no Bundle and the controller keeps its defaults.
            this.controller.restoreState(savedInstanceState);
        }
    }

    protected void saveState(Bundle savedInstanceState) {
        this.controller.saveState(savedInstanceState);
    }

    public void updateAdapter(Loader<List<ProductRef>> loader, List<ProductRef> data) {
        if (this.adapter != null) {
            // Progress is hidden as soon as data arrives, even when the list is empty.
            this.showProgress(false);

            // Update adapter
            this.adapter.clear();
            // A null result leaves the adapter cleared instead of failing.
            if (data != null) {
                this.adapter.addAll(data);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        if (this.adapter != null) {
            // The loader's data is no longer valid, so the adapter must not keep showing it.
            this.adapter.clear();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // We get the item selected from the list
        final ProductRef item = (ProductRef) this.listView.getItemAtPosition(position);

        // Call appropriate item, when available
        switch (item.getType()) {
            // Only SKU rows start a purchase; MOAS rows do nothing when clicked.
            case SKU:
                SkuDetails skuDetails = item.getSku();
                if (skuDetails != null) {
                    controller.purchaseItem(skuDetails);
                }
                break;
        }
    }

    protected void setAdapter(IabItemAdapter adapter2) {
        this.adapter = adapter2;
    }

    protected IabListController getController() {
        return this.controller;
    }

    /**
     * Static, so the loader holds only the explicit activity reference and not an implicit outer
     * instance.
     */
    protected static class ItemsLoader extends ListLoader<ProductRef> {

        IabListActivity_Base activity;

        ItemsLoader(IabListActivity_Base activity) {
            super(activity);
            this.activity = activity;
        }

        @Override
        protected List<ProductRef> queryItems() {
            // Runs on the loader's thread and reads the controller's session from there.
            return this.activity.getSortedItems();
        }
    }

}
