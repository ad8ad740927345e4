/*
 * Runs one purchase-verification pass off the UI thread and reports a single BillingResult to a
 * listener. start stores the action, billing environment and a copy of the purchases, then
 * executes the task. The background step keeps only purchased entries whose signatures verify,
 * resets the environment's inventory, then acknowledges or consumes unacknowledged purchases and
 * adds every verified one to it. A BillingException stops the pass; its message becomes the debug
 * message of a response code 6 result, otherwise code 0 is sent. The listener is called on the UI
 * thread, and AsyncTask allows each instance to execute only once.
 */
package com.milerio.android.vending.billing;

import android.content.Context;
import android.os.AsyncTask;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.milerio.android.res.AppResources;
import com.milerio.commons.logger.Logger2;

import java.util.HashSet;
import java.util.Set;

/**
 * Task verifying and processing purchases.
 */
public class PurchaseTask extends AsyncTask<Void, Void, PurchaseTask.Result> {

    /**
     * Logger.
     */
    protected static Logger2 logger = BillingEnvironment.logger;

    /**
     * Action.
     */
    public enum PurchaseAction {
        /**
         * Passed through unchanged to the listener so it can tell a load from an update.
         */
        LOAD_PURCHASES, PURCHASES_UPDATED
    }

    /**
     * Result.
     */
    class Result {

        /**
         * The only payload of a result; success or failure is carried by ResultHolder instead.
         */
        private PurchaseAction action;

        private Result(final PurchaseAction action) {
            super();
            this.action = action;
        }
    }

    private class ResultHolder {

        private Result result;
        /**
         * Stays null on success; deliverResult uses it to choose between response codes 0 and 6.
         */
        private String errorMessage;

        private ResultHolder(final PurchaseAction action) {
            this.result = new Result(action);
            this.errorMessage = null;
        }

        private void setErrorMessage(final String errorMessage) {
            this.errorMessage = errorMessage;
        }
    }

    private class PurchaseRequest {

        private PurchaseAction     action;
        private BillingEnvironment manager;
        private Set<Purchase>      purchases;

        private PurchaseRequest(final PurchaseAction action, final BillingEnvironment manager, final Set<Purchase> purchases) {
            super();

            this.action = action;
            this.manager = manager;

            // Copied so changes the caller makes to its set after start do not reach the
            // background pass.
            this.purchases = new HashSet<>(purchases);
        }
    }

    /**
     * Listener.
     */
    public interface Listener {

        /**
         * Receive result.
         *
         * @param action       Purchase action
         * @param billingResult Billing result
         */
        void onResult(PurchaseAction action, BillingResult billingResult);
    }

    private Context              context;
    private PurchaseRequest      request;
    private Listener             listener;
    private PurchaseTask.ResultHolder resultHolder;

    private PurchaseTask(final Context applicationContext) {
        super();

        // Keeps the application context so a passed-in activity is not referenced by the running
        // task.
        this.context = applicationContext.getApplicationContext();

        this.request = null;
        this.listener = null;
    }

    /**
     * Task creation.
     *
     * @param context Context
     *
     * @return Task
     */
    public static PurchaseTask create(final Context context) {
        return new PurchaseTask(context);
    }

    /**
     * Start task for requested action.
     *
     * @param action   Purchase action
     * @param manager  Billing environment
     * @param purchases Purchase details
     * @param listener Listener
     */
    void start(final PurchaseAction action, final BillingEnvironment manager, final Set<Purchase> purchases, final Listener listener) {
        // Must be set before execute, because doInBackground and initResult read request on the
        // worker thread.
        this.request = new PurchaseRequest(action, manager, purchases);
        this.listener = listener;

        /*
         * Start asynchronous validation task.
         */
        this.execute();
    }

    @Override
    protected Result doInBackground(final Void... params) {
        return verifyPurchases(params);
    }

    @Override
    protected void onPostExecute(final Result result) {
        // Runs on the UI thread, so the listener is called there.
        deliverResult(result);
    }

    /**
     * Initialize result.
     */
    private void initResult() {
        // A fresh holder per run starts with no error message.
        this.resultHolder = new ResultHolder(request.action);
    }

    /**
     * Generate payload.
     *
     * @param purchase Purchase
     *
     * @return Payload
     */
    private String generatePayload(final Purchase purchase) {
        logger.debug("-- generatePayload: purchase=%s", purchase);

        String payload = "";

        return payload;
    }

    /**
     * Check signature of purchase.
     *
     * @param purchase Purchase
     *
     * @return Signature valid
     */
    private boolean isSignatureValid(final Purchase purchase) {
        logger.debug("-- isSignatureValid");

        return SignatureVerifier.verifyPurchase(request.manager.getLicenseKey(), purchase.getOriginalJson(), purchase.getSignature());
    }

    /**
     * Validate purchase.
     *
     * @param purchase Purchase
     *
     * @return Valid purchase
     */
    private boolean isPurchaseValid(final Purchase purchase) {
        return true;
    }

    /**
     * Verify purchases and update the purchase inventory.
     *
     * @param params Parameters
     *
     * @return Resultant purchases
     */
    protected PurchaseTask.Result verifyPurchases(final Void... params) {
        try {
            // Runs first because the catch block below writes to resultHolder.
            initResult();
            BillingEnvironment manager = request.manager;
            Set<Purchase> pendingPurchases = request.purchases;
            logger.debug("-- doInBackground");
            logger.debug("--                Purchases: %s", pendingPurchases.toString());

            /*
             * Check new purchase signatures.
             */
            Set<Purchase> purchases = new HashSet<>();
            for (Purchase purchase : pendingPurchases) {
                final int state = purchase.getPurchaseState();
                // Purchase states: 1 is PURCHASED, 2 is PENDING; any other state is skipped
                // silently.
                if (state == 1) { // purchased
                    if (!isSignatureValid(purchase)) {
                        // A single bad signature aborts the whole pass before the inventory is
                        // touched, so it keeps its previous contents.
                        throw new BillingException(context.getString(AppResources.StringIds.commons_billing_license_msg_ERR_VERIFICATION_FAILED));
                    }

                    purchases.add(purchase);
                } else if (state == 2) { // pending
                    // Pending purchases are logged but neither verified nor added to the
                    // inventory.
                    logger.debug("-- purchase %s - %s is pending.", purchase.getSkus().get(0), purchase.getPurchaseToken());
                }
            }

            PurchaseInventory purchaseInventory = manager.getState();
            if (purchaseInventory == null) {
                // Thrown before clear, so a missing inventory leaves nothing half-updated.
                throw new BillingException(context.getString(AppResources.StringIds.commons_billing_iab_error_not_connected));
            }

            purchaseInventory.setSkuList(manager.getInappSkus());
            purchaseInventory.setSubSkuList(manager.getSubscriptionSkus());
            purchaseInventory.setExtraSkuList(manager.getManagedSkus());
            // Clears only the purchase map; the SKU lists set just above stay in place.
            purchaseInventory.clear();

            /*
             * Acknowledge or consume purchases and add them to the inventory.
             */
            for (Purchase purchase : purchases) {
                // Already acknowledged purchases are removed from the environment's
                // acknowledgement tracking and added directly.
                if (purchase.isAcknowledged()) {
                    /*
                     * Purchase has already been acknowledged.
                     */
                    manager.removeAcknowledged(purchase);

                    if (!isPurchaseValid(purchase)) {
                        throw new BillingException(context.getString(AppResources.StringIds.commons_billing_license_msg_ERR_VERIFICATION_FAILED));
                    }

                    purchaseInventory.addPurchase(purchase);
                } else {
                    // Unacknowledged purchases are consumed when the environment marks them
                    // managed, otherwise acknowledged, and are added to the inventory in both
                    // cases.
                    if (manager.isManagedPurchase(purchase)) {
                        manager.consumePurchase(purchase, generatePayload(purchase));
                    } else {
                        manager.acknowledgePurchase(purchase, generatePayload(purchase));
                    }

                    purchaseInventory.addPurchase(purchase);
                }
            }
        } catch (BillingException e) {
            logger.error("-- Error: %s", e.getMessage());
            // Purchases added before the exception remain in the inventory; only the reported
            // result turns to an error.
            resultHolder.setErrorMessage(e.getMessage());
        }

        // Returned in both outcomes; the error state travels in resultHolder, not in this object.
        return resultHolder.result;
    }

    /**
     * Deliver result to caller.
     */
    protected void deliverResult(final PurchaseTask.Result result) {

        BillingResult billingResult;
        // Reads the holder from the same run rather than the result parameter, which supplies only
        // the action.
        if (resultHolder.errorMessage == null) {
            // response code: OK
            billingResult = BillingResult.newBuilder().setResponseCode(0).build();
        } else {
            // response code: ERROR
            billingResult = BillingResult.newBuilder().setResponseCode(6).setDebugMessage(resultHolder.errorMessage)
                    .build();
        }

        // listener is set by start, so it is non-null only when the task was launched through
        // start.
        listener.onResult(result.action, billingResult);
    }
}
