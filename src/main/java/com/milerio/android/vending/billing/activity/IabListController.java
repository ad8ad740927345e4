/*
 * Holds the state behind the billing list screen and passes its requests on to the billing layer.
 * attach gets the shared BillingEnvironment and opens a purchase session for the activity.
 * setLoading, purchaseItem and buildItems all use that session or environment. buildItems turns
 * the session's SKU details and license records into ProductRef rows for the list, and
 * purchaseItem starts a purchase or subscription flow from a tapped row. The selected SKU,
 * wait-layer flag, error text, progress and button flag are kept here and copied to and from a
 * Bundle when the activity is recreated.
 */
package com.milerio.android.vending.billing.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.milerio.android.res.AppResources;
import com.milerio.android.vending.billing.BillingEnvironment;
import com.milerio.android.vending.billing.BillingException;
import com.milerio.android.vending.billing.BillingPurchaseFlow;
import com.milerio.android.vending.billing.ProductRef;
import com.milerio.android.vending.billing.BillingLicense;
import com.milerio.android.vending.billing.SkuDetails;
import com.milerio.android.vending.billing.PurchaseInventory;
import com.milerio.commons.logger.Logger2;

import java.util.ArrayList;
import java.util.List;

class IabListController {

    /**
     * Shares the activity base class's logger, so controller and activity output appear under one
     * logger name.
     */
    private static Logger2 logger = IabListActivity_Base.log;

    private Activity activity = null;

    private BillingEnvironment billing = null;

    private BillingPurchaseFlow session = null;

    // SKU pushed for purchase
    private String selectedSku = "";

    // Progress and error layer
    private boolean showWaitLayout = true;
    /**
     * An empty string means no error: updateListView hides both error views when this is empty,
     * and clearError resets it to "".
     */
    private String errorMessage = "";

    private boolean buttonEnabled = false;
    private int progress = 0;

    /**
     * Both billing fields stay null until this runs, so attach must come before any other call
     * that loads, buys or builds items, as onCreate ensures.
     */
    void attach(Activity activity) {
        this.activity = activity;

        this.billing = BillingEnvironment.getInstance();

        this.session = this.billing.startPurchase(activity);
    }

    void restoreState(Bundle savedInstanceState) {
        // The keys must match those written by saveState; progress and the button flag fall back
        // to 0 and false when absent, while the other three get no explicit default.
        this.selectedSku = savedInstanceState.getString("SKU_SELECTED");
        this.showWaitLayout = savedInstanceState.getBoolean("SHOW_WAIT_LAYOUT");
        this.errorMessage = savedInstanceState.getString("ERROR");

        this.progress = savedInstanceState.getInt("PROGRESS", 0);
        this.buttonEnabled = savedInstanceState.getBoolean("BUTTON_ENABLED", false);
    }
    void saveState(Bundle savedInstanceState) {
        savedInstanceState.putString("SKU_SELECTED", this.selectedSku);
        savedInstanceState.putBoolean("SHOW_WAIT_LAYOUT", this.showWaitLayout);
        savedInstanceState.putString("ERROR", this.errorMessage);

        savedInstanceState.putInt("PROGRESS", this.progress);
        savedInstanceState.putBoolean("BUTTON_ENABLED", this.buttonEnabled);
    }

    /**
     * With true, as on resume, the whole purchase information is updated; with false, as after a
     * broadcast event, only the session's SKU details are refreshed. A failure surfaces as
     * BillingException, which loadPurchases turns into a shown error.
     */
    void setLoading(boolean show_progress) throws BillingException {
        // either update the purchase information or refresh the purchase session
        if (show_progress) {
            this.billing.updatePurchaseInfo();
        } else {
            this.session.refreshSkuDetails(false);
        }
    }

    void purchaseItem(SkuDetails skuDetails) {
        PurchaseInventory state = this.billing.getState();
        SkuDetails.ProductType type = skuDetails.getProductType();
        String sSku = skuDetails.getSku();

        this.setSelectedSku(sSku);

        // Ownership is checked against the inventory's owned SKUs, not against the isSelected
        // flag the adapter shows.
        boolean bIsPurchased = state.getSkus().contains(sSku);

        // An owned in-app product only shows a toast, while a subscription reaches
        // onSubscriptionSelected whether owned or not, with the toast shown first when it is
        // owned.
        switch (type) {
            case INAPP:
                if (bIsPurchased)
                    Toast.makeText(
                            this.activity,
                            this.activity.getString(AppResources.StringIds.commons_billing_iab_error_product_already_purchased),
                            Toast.LENGTH_LONG).show();
                else this.session.purchaseProduct(skuDetails);
                break;
            case SUBSCRIPTION:
                if (bIsPurchased)
                    Toast.makeText(
                            this.activity,
                            this.activity.getString(AppResources.StringIds.commons_billing_iab_error_subscription_already_purchased),
                            Toast.LENGTH_LONG).show();
                this.session.onSubscriptionSelected(skuDetails);
                break;
            default:
                break;
        }
    }

    /**
     * Builds a new list on each call, with SKU rows first and license rows after; getSortedItems
     * reorders it, and an empty result makes updateListView show the empty view.
     */
    List<ProductRef> buildItems() {
        List<ProductRef> items = new ArrayList<>();

        // Build SKU items
        List<SkuDetails> skuDetailsList = this.session.getSkuDetailsList();
        logger.debug("-- generateDataList: SKU Details=%s", skuDetailsList);

        ProductRef item;
        for (SkuDetails skuDetails : skuDetailsList) {
            item = new ProductRef(skuDetails);
            items.add(item);
        }

        // Build MOAS items
        List<BillingLicense> moasDetailsList = this.session.getPurchaseDetailsList();
        for (BillingLicense moasDetails : moasDetailsList) {
            item = new ProductRef(moasDetails);
            items.add(item);
        }

        return items;
    }

    void setSelectedSku(String selectedSku) {
        this.selectedSku = selectedSku;
    }

    boolean isShowWaitLayout() {
        return this.showWaitLayout;
    }

    void setShowWaitLayout(boolean isShowWait) {
        this.showWaitLayout = isShowWait;
    }

    String getErrorMessage() {
        return this.errorMessage;
    }

    void setErrorMessage(String sErrorMsg) {
        this.errorMessage = sErrorMsg;
    }

    int getProgress() {
        return this.progress;
    }

    void setProgress(int p) {
        this.progress = p;
    }

    void incrementProgress() {
        this.progress++;
    }

    boolean isButtonEnabled() {
        return this.buttonEnabled;
    }

    void setButtonEnabled(boolean buttonEnabled) {
        this.buttonEnabled = buttonEnabled;
    }

}
