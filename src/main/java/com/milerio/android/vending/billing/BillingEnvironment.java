/*
 * Wraps the Play Billing client in one process-wide environment that connects to the billing
 * service, loads owned purchases, consumes or acknowledges them, and runs a separate file-based
 * MOAS license check, reporting outcomes to the app as broadcasts. A subclass creates the object
 * and registers it through install, which also binds the billing license from the application's
 * license manager. startup then builds the client, starts the asynchronous connection, creates the
 * inventory and attaches the license. Every library and task callback arrives on the inner
 * listener and is forwarded to synchronized handlers here. Those handlers pass purchases to
 * PurchaseTask and MOAS files to LicenseTask, then refresh the license and broadcast. Several
 * methods cast the stored context to TApplication, so the application must be one.
 */
package com.milerio.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.milerio.android.TApplication;
import com.milerio.android.res.AppResources;
import com.milerio.android.terms.EnumUtils;
import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;
import com.milerio.license.License;
import com.milerio.license2.ActivationFile;
import com.milerio.license2.LicenseFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 *         <p>
 *         This class provides core In-App-Billing support: connecting to Google
 *         Play Store, returning list of items available for purchase and
 *         launching purchase process.
 *         </p>
 *         <p>
 *         This class is a singleton and can only be instantiated an installed
 *         via method install.
 *         </p>
 *
 **/

public abstract class BillingEnvironment {

    /**
     * The single installed environment; only install sets it and nothing in this class clears it,
     * so a second install throws IllegalStateException.
     */
    protected static BillingEnvironment instance;

    //------- some helper classes --------------------------------------
    protected static Logger2 logger = LoggerFactory
            .getLogger("TEC-IT IabEnvironment");

    //------- class attributes ------------------------------------------
    private Context context;

    /**
     * Null until startup builds it and null again after shutdown; isBillingReady only tests this
     * reference, not whether the connection is actually up.
     */
    private BillingClient billingClient;

    /**
     * One object acts as the state, purchase, consume, acknowledge, LicenseTask and PurchaseTask
     * callback, so every asynchronous result comes back through the handlers of this class.
     */
    private BillingListener listener;

    /**
     * Inventory made by the subclass's createState on the first startup and dropped by shutdown;
     * LicenseCheck reads it through getState.
     */
    private PurchaseInventory state;
    /**
     * Set by bindLicense during install; startup and shutdown call it directly, so install must
     * have run before either of them.
     */
    private LicenseCheck license;

    /**
     * Null until initMoasState runs; each MOAS accessor treats null as no MOAS and answers null or
     * false.
     */
    private MoasState moasState;

    //------- state attributes ------------------------------------------
    private BillingResult billingResult;

    /**
     * SKU details keyed by string and filled by addPurchases; hasPurchases and copyPurchases read
     * it, and nothing in this class removes entries.
     */
    private Map<String, SkuDetails> ownedPurchases;

    /**
     * Purchases keyed by purchase token for which a consume or acknowledge request has been sent,
     * so the same token is not sent a second time; only removeAcknowledged takes entries out.
     */
    private Map<String, Purchase> acknowledgedPurchases;


    //==============================================================================================
    //INIT methods
    //==============================================================================================

    /**
     *         <p>
     *         Installs an IabEnvironment instance (factory-method called by
     *         sub-class).
     *         </p>
     *
     */

    protected static BillingEnvironment install(BillingEnvironment env) {

        // The environment is stored first and then bound to its license; bindLicense throws
        // IllegalStateException when the license manager offers none.
        if (instance == null) {
            instance = env;
            instance.bindLicense();
            return instance;
        } else
            throw new IllegalStateException(
                    "Internal Error: IabEnvironment already created");
    }

    /**
     *         <p>
     *         Gets the singleton instance.
     *         </p>
     *
     * @throws NullPointerException if no environment installed
     */

    public static BillingEnvironment getInstance() {

        // Throws instead of returning null, so callers need no null check but must run only after
        // a subclass has installed itself.
        if (instance != null)
            return instance;
        throw new NullPointerException(
                "Internal Error: No instance of IabEnvironment created.");
    }

    /**
     * Keeps the application context rather than the caller's, so a passed Activity is not held;
     * only the listener and the two maps are created here, while client, inventory, license and
     * MOAS state are filled later by startup, bindLicense and initMoasState.
     */
    protected BillingEnvironment(Context context) {
        this.context = context.getApplicationContext();

        this.billingClient = null;
        this.listener = new BillingListener();
        this.state = null;
        this.license = null;
        this.moasState = null;
        //-- private state
        this.billingResult = null;
        this.ownedPurchases = new HashMap<String, SkuDetails>();
        this.acknowledgedPurchases = new HashMap<String, Purchase>();
    }

    /**
     *         <p>
     *         Connects to iab service, loads and refreshes internal state.
     *         </p>
     *
     * @see BillingEnvironment#updatePurchaseInfo()
     */
    public synchronized void startup() {
        logger.debug("-- startup");

        // A client is built only when none exists, with pending purchases enabled and the shared
        // listener receiving purchase updates.
        if (!isBillingReady()) {
            logger.debug("-- create IAB Client object");
            this.billingClient = BillingClient
                    .newBuilder(this.context)
                    .enablePendingPurchases()
                    .setListener(this.listener)
                    .build();
        }

        // Start async IAB connect process
        if (!this.billingClient.isReady()) {
            logger.debug("-- startup IAB Client");
            // startConnection returns at once and the result arrives in onBillingSetupFinished,
            // which runs a full purchase query on OK; because reconnect paths call startup again,
            // an existing but disconnected client is reused and only reconnected.
            this.billingClient.startConnection(this.listener);
        }

        // create state object
        if (this.state == null) {
            logger.debug("-- create IAB State object");
            // The inventory is created once and survives reconnects; attach below loads it into
            // the license, so it has to exist before the license is attached.
            this.state = createState();
        }

        // bind to any available license
        this.license.attach(this);
    }


    /**
     * Undoes startup in order: the license is detached so it stops reading the inventory, the
     * connection is ended and the client dropped so the isBillingReady guards in the callbacks
     * skip later results, and the inventory is discarded; MOAS state and the token map stay.
     */
    public synchronized void shutdown() {
        logger.debug("-- shutdown");

        // detach from any license
        this.license.detach();

        // dismantle iab connection
        if (isBillingReady()) {
            logger.debug("-- shutdown IAB Client");
            this.billingClient.endConnection();
            this.billingClient = null;
        }

        // "destroy" state object
        if (this.state != null)
            this.state = null;
    }

    /**
     *         <p>
     *         Initialize the MOAS part of the billing state.
     *         </p>
     *
     */
    public synchronized void initMoasState() {

        // Runs only once; later calls keep the existing state. The two boolean resources decide
        // whether updateMoasLicense hands the license file and the activation file to LicenseTask.
        if (this.moasState == null) {
            // The file helpers take the application object, so the context must be a TApplication
            // or this cast throws ClassCastException.
            TApplication app = (TApplication) this.context;
            this.moasState = new MoasState();
            this.moasState.context = this.context;

            // read the moas allow flags
            this.moasState.moasLicenseAllowed = this.context.getResources()
                    .getBoolean(AppResources.BoolIds.commons_MOAS_licenseFile_allowed);
            this.moasState.moasActivationAllowed = this.context.getResources()
                    .getBoolean(AppResources.BoolIds.commons_MOAS_activationFile_allowed);

            // open the moas files
            this.moasState.licenseFile = LicenseFile.create(app,
                    this.context.getString(AppResources.StringIds.commons_MOAS_licenseFile), logger);
            // Both files are created or opened by names from string resources whatever the allow
            // flags say; the flags only filter them when the task starts.
            this.moasState.activationFile = ActivationFile.open(app,
                    this.context.getString(AppResources.StringIds.commons_MOAS_activationFile), logger);

            // No license result yet; onLicenseValid or onLicenseInvalid fill this through
            // setLicenseState once LicenseTask reports.
            this.moasState.licenseState = null;
        }
    }

    //==============================================================================================
    // method that is called after billing is setup and ready, in "onBillingSetupFinished" method
    //==============================================================================================

    /**
     *         <p>
     *         Setup finished call.
     *         </p>
     *
     */
    protected void finishSetup() {
        // Reached from onBillingSetupFinished on an OK result; a failing refresh becomes an ERROR
        // broadcast instead of an exception thrown into the billing callback.
        try {
            // update the state ... do a full update
            logger.debug("-- updateState_SetupFinished.");
            updatePurchaseInfo();
        } catch (BillingException e) {
            sendError(e.getMessage());
        }
    }

    //==============================================================================================
    //MAIN methods
    //==============================================================================================

    /**
     *         <p>
     *         Refresh purchase/license information to update the overall status.
     *         This method also starts the MOAS license update.
     *         </p>
     */
    public synchronized void updatePurchaseInfo() throws BillingException {
        BillingException e = null;
        try {
            logger.debug("-- updatePurchaseInfo");
            queryOwnedItems();
        } catch (BillingException e1) {
            e = e1;
        }
        // Runs whether or not the query failed, so the MOAS license can still be checked when the
        // store cannot be queried; the saved error is thrown only afterwards.
        updateMoasLicense();
        if (e != null)
            throw e;
    }

    /**
     *         <p>
     *         Creates and returns a new purchase flow.
     *         </p>
     *
     */
    public BillingPurchaseFlow startPurchase(Activity activity) {
        // Each call returns a new flow from the subclass; the environment keeps no reference to
        // it.
        return createPurchaseFlow(this, activity);
    }

    /**
     * Called by install; with no billing license from the license manager it throws
     * IllegalStateException, since startup and shutdown use the license directly.
     */
    protected void bindLicense() {
        TApplication app = (TApplication) this.context;
        this.license = app.getLicenseManager().getBillingLicense();
        if (this.license != null) return;
        throw new IllegalStateException(
                "Internal Error: No IabLicense available. Please see class LicenseInfo");
    }


    /**
     * Hands out the last setup result once: the field is cleared, so a second call returns null
     * until onBillingSetupFinished stores a new result.
     */
    public synchronized BillingResult takeBillingResult() {
        BillingResult r = this.billingResult;
        this.billingResult = null;
        return r;
    }


    //==============================================================================================
    //INTERNAL methods
    //==============================================================================================

    /**
     *         <p>
     *         Queries owned items (inapp and subscription).
     *         </p>
     *
     */
    protected void queryOwnedItems() throws BillingException {
        // Uses the synchronous queryPurchases calls, then either reconnects, passes the found
        // purchases to PurchaseTask, or finishes at once when none were found; a recorded error is
        // thrown only after that step.
        logger.debug("-- startQueryOwnedItems");

        // no new setup required
        boolean setupNeeded = false;
        BillingException e = null;
        Set<Purchase> allPurchases = new HashSet<Purchase>();

        // Needs both a client object and a live connection; otherwise the setup-not-done error is
        // recorded, nothing is collected, and the empty finish path still broadcasts
        // OWNED_ITEMS_LOADED before the throw.
        if (isBillingReady() && this.billingClient.isReady()) {

            // Query inapp items
            Purchase.PurchasesResult result = this.billingClient
                    .queryPurchases(BillingClient.SkuType.INAPP);
            logger.debug("-- INAPP: result.getResponseCode()='%d'", result.getResponseCode());
            logger.debug("-- INAPP: result.getBillingResult()='%d', '%s'", result.getBillingResult().getResponseCode(), result.getBillingResult().getDebugMessage());
            logger.debug("-- INAPP: result.getPurchasesList()='%s'", result.getPurchasesList());

            // In-app purchases are collected here only when subscriptions are supported, because
            // result is then replaced by the SUBS query; without subscription support the in-app
            // result goes into the switch and is collected there. A failed in-app query skips the
            // SUBS query altogether.
            if (BillingUtils.isOkCode(result.getResponseCode()) && supportsSubscriptions()) {
                allPurchases.addAll(BillingUtils.copyPurchases(result));

                // Query subscriptions
                result = this.billingClient
                        .queryPurchases(BillingClient.SkuType.SUBS);
                logger.debug("-- SUBS: result.getResponseCode()='%d'",
                        result.getResponseCode());
                logger.debug("-- SUBS: result.getBillingResult()='%d', '%s'", result.getBillingResult().getResponseCode(), result.getBillingResult().getDebugMessage());
                logger.debug("-- SUBS: result.getPurchasesList()='%s'", result.getPurchasesList());
            }

            // test the responseCode
            BillingResult billingResult = result.getBillingResult();
            // Judges only the last query made: the SUBS result when it ran, otherwise the in-app
            // result. Example: in-app OK and SUBS OK yields both sets; in-app OK without
            // subscription support yields the in-app set once.
            switch (result.getResponseCode()) {
                case BillingClient.BillingResponseCode.OK:
                    logger.debug("-- query was successful");
                    //-- import old purchases
                    allPurchases.addAll(BillingUtils.copyPurchases(result));
                    break;

                // Any unlisted code keeps what was gathered so far, for instance in-app purchases
                // before a failed SUBS query, and records a localized error thrown at the end.
                default:
                    logger.error("Failed to query owned items: %d, %s",
                            billingResult.getResponseCode(), billingResult.getDebugMessage());
                    e = new BillingException(context.getString(AppResources.StringIds.commons_billing_iab_error_start_query_owned_item));
                    break;

                // A dropped connection skips processing; startup reconnects and the next setup
                // callback runs a fresh full query.
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                    logger.debug("-- disconnected");
                    setupNeeded = true;
                    break;

                // No error is recorded; purchases already taken from the in-app query are still
                // processed.
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    logger.debug("-- user canceled");
                    break;

                // Handled like OK: the result's purchases are added to the set.
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    logger.debug("-- query was successful");
                    //-- import old purchases
                    allPurchases.addAll(BillingUtils.copyPurchases(result));
                    break;

            } // endswitch responseCode

        } else {
            e = new BillingException(context.getString(AppResources.StringIds.commons_billing_iab_error_setup_not_done));
        }

        // try to setup iab connection
        if (setupNeeded) {
            // immediately update connection
            startup();

        }
        // process all known purchases
        else if (!allPurchases.isEmpty()) {
            // PurchaseTask reports through the listener's onResult to onPurchaseProcessorFinished,
            // which on success refreshes the license and broadcasts OWNED_ITEMS_LOADED.
            processPurchases(PurchaseTask.PurchaseAction.LOAD_PURCHASES, allPurchases);
        } else {
            // With nothing to process the finish step runs directly, so receivers still get
            // OWNED_ITEMS_LOADED for an empty inventory.
            onProcessPurchasesFinished(PurchaseTask.PurchaseAction.LOAD_PURCHASES);
        }

        // Thrown after the reconnect or the processing step, so a failure does not stop the state
        // update from starting.
        if (e != null) throw e;
    }

    /**
     *         <p>
     *         Consumes a purchased product, unless it is already acknowledged
     *         or in progress.
     *         </p>
     *
     * @param payload the workflow specific payload you wanna use
     */
    protected synchronized void consumePurchase(Purchase purchase, String payload) {
        logger.debug("-- consumePurchase: purchase=%s", purchase);
        logger.debug("--                  payload=%s", payload);
        // Skips purchases the store already marks acknowledged and tokens already sent from here;
        // the payload is only logged.
        if (isBillingReady() && !isAcknowledged(purchase)) {
            ConsumeParams.Builder consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken());
            ConsumeParams params = consumeParams.build();
            // consumeAsync answers through the listener's onConsumeResponse; the token is recorded
            // right after the request, so a repeat call before the answer does nothing.
            this.billingClient.consumeAsync(params, this.listener);
            //-- put the item in "consume-progress list"
            addAcknowledged(purchase);
        }
    }

    /**
     *         <p>
     *         Acknowledges a purchased product, unless it is already
     *         acknowledged or in progress.
     *         </p>
     *
     * @param payload the workflow specific payload you wanna use
     */
    protected synchronized void acknowledgePurchase(Purchase purchase, String payload) {
        logger.debug("-- acknowledgePurchase: purchase=%s", purchase);
        logger.debug("--                      payload=%s", payload);
        // Same guard and same token map as consumePurchase, so a purchase consumed here is not
        // also acknowledged, and the other way round.
        if (isBillingReady() && !isAcknowledged(purchase)) {
            AcknowledgePurchaseParams.Builder consumeParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken());
            AcknowledgePurchaseParams params = consumeParams.build();
            // The answer comes to onAcknowledgeResponse, which gets no token, so the map entry is
            // not removed there.
            this.billingClient.acknowledgePurchase(params, this.listener);
            //-- put the item in "consume-progress list"
            addAcknowledged(purchase);
        }
    }

    protected void updateMoasLicense() {
        TApplication app = (TApplication) this.context;

        // Runs only after initMoasState and when the application reports both a device id and a
        // manual license; otherwise nothing starts and no MOAS broadcast follows.
        if (isMoasInitialized() && app.hasDeviceId() && app.hasManualLicense()) {

            // A file whose resource flag is false is passed as null, so LicenseTask sees only the
            // allowed sources.
            LicenseFile licenseFile =
                    this.moasState.moasLicenseAllowed ? this.moasState.licenseFile : null;
            ActivationFile activationFile =
                    this.moasState.moasActivationAllowed ? this.moasState.activationFile : null;

            // LicenseTask reports through the listener: onInfo stores a license and broadcasts
            // MOAS_ACTIVATION_CODE_READ, and onResult ends in onMoasLicenseFinished.
            LicenseTask.create(this.moasState.context, licenseFile, activationFile)
                    .start(listener);
        }
    }

    /**
     *         <p>
     *         Process purchases by adding to the purchase list and sending
     *         broadcasts.
     *         </p>
     *
     * @param allPurchases the currently available purchases
     */
    protected void processPurchases(PurchaseTask.PurchaseAction processMode, Set<Purchase> allPurchases) {
        logger.debug("-- updateState_ProcessPurchases: processMode=%s.", processMode);
        logger.debug("--                               purchases: %s", allPurchases);
        // The mode travels with the task and comes back in its result, so
        // onProcessPurchasesFinished knows which broadcast to send.
        PurchaseTask.create(getContext()).start(processMode, this, allPurchases, this.listener);
    }

    /**
     *         <p>
     *         Update the state after processing the purchases has finished.
     *         </p>
     *
     */
    protected void onProcessPurchasesFinished(PurchaseTask.PurchaseAction processMode) {
        // The license is refreshed before broadcasting so receivers see the updated inventory;
        // LOAD_PURCHASES sends OWNED_ITEMS_LOADED, PURCHASES_UPDATED sends PURCHASES_UPDATED, and
        // any other action throws IllegalStateException.
        logger.debug("-- updateState_ProcessPurchasesFinished: mode=%s.", processMode);

        // tell the license, that it has to update its data
        if (this.license != null) this.license.refresh();

        switch (processMode) {

            case LOAD_PURCHASES:
                sendOwnedItemsLoaded();
                break;


            case PURCHASES_UPDATED:
                sendPurchasesUpdated();
                break;

            default:
                throw new IllegalStateException(String.format(
                        "Iternal error: Invalid process mode: %s",
                        processMode));
        }
    }

    /**
     *         <p>
     *         Update the "state" after purchase has been consumed.
     *         </p>
     *
     */
    protected void onPurchaseConsumedState(String purchaseToken,
                                           BillingResult result) {
        // Only logs here; onConsumeResponse calls it on OK before broadcasting PURCHASE_CONSUMED,
        // so an override can update state before receivers react.
        logger.debug(
                "-- updateState_PurchaseConsumed: purchaseToken=%s.",
                purchaseToken);
        logger.debug("--                               result: %d - %s",
                result.getResponseCode(), result.getDebugMessage());
    }


    private void applyLicense(SkuInfo skInfo) {

        // Builds a license from the activation info alone; setLicenseState drops it when MOAS
        // state is not initialized.
        BillingLicense l = BillingLicense.createFromInfo(skInfo);
        setLicenseState(l);
    }


    private void onLicenseValid(License<String> licenseFile, SkuInfo skInfo,
                                BillingResult responseCode) {

        BillingLicense license = BillingLicense.createFromLicense(licenseFile, skInfo, responseCode.getDebugMessage());
        setLicenseState(license);
        // NearlyExpired shows a long toast; every other status only stores state and logs.
        switch (license.getStatus()) {

            case NearlyExpired:
                Toast.makeText(
                        this.context,
                        AppResources.StringIds.commons_billing_iab_nearlyexpired_moas_license,
                        Toast.LENGTH_LONG).show();
                break;

            default:
                break;
        }

        logger.warn("LIC: Success - License Data:\n%s", licenseFile);
        logger.warn("LIC: Success - Activation State:\n%s", skInfo.getState());
        logger.warn("LIC: Success - Activation Code:\n%s", skInfo.getId());
        // Locale.ROOT keeps the response number in ASCII digits regardless of the device locale.
        logger.warn("LIC: Success - Result:\n%s",
                String.format(Locale.ROOT,
                        "Response: %d \n", responseCode.getResponseCode())
                        + String.format("Message: '%s' \n", responseCode.getDebugMessage()));
    }

    private void onLicenseInvalid(License<String> licenseFile, SkuInfo skInfo,
                                  BillingResult responseCode) {

        // Stored just like a valid result, so getLicenseState reflects the failure status; no
        // toast is shown.
        BillingLicense license =
                BillingLicense.createFromLicense(licenseFile, skInfo, responseCode.getDebugMessage());
        setLicenseState(license);
        logger.warn("LIC: Failed - License Data:\n%s", licenseFile);
        logger.warn("LIC: Failed - Activation State:\n%s", skInfo.getState());
        logger.warn("LIC: Failed - Activation Code:\n%s", skInfo.getId());
        logger.warn("LIC: Failed - Result:\n%s",
                String.format(Locale.ROOT, "Response: %d \n", responseCode.getResponseCode())
                        + String.format("Message: '%s' \n", responseCode.getDebugMessage()));
    }


    /**
     *         <p>
     *         Sends an broadcast indicating that the owned item have been
     *         successfully loaded.
     *         </p>
     *
     */
    protected void sendOwnedItemsLoaded() {
        logger.debug("-- sendOwnedItemsLoaded");
        // The action is the EnumUtils key of the enum constant, so receivers must register for
        // that same key; the other send methods build their actions the same way.
        Intent i = new Intent(EnumUtils
                .enumKey(TIabBroadcastReceiver.BroadcastAction.OWNED_ITEMS_LOADED));
        this.context.sendBroadcast(i);
    }

    /**
     *         <p>
     *         Sends an broadcast indicating that the purchases have been
     *         updated.
     *         </p>
     *
     */
    protected void sendPurchasesUpdated() {
        logger.debug("-- sendPurchasesUpdated");
        Intent i = new Intent(EnumUtils
                .enumKey(TIabBroadcastReceiver.BroadcastAction.PURCHASES_UPDATED));
        // Broadcast after the finish step for PURCHASES_UPDATED mode, following purchases reported
        // by onPurchasesUpdated.
        this.context.sendBroadcast(i);
    }

    /**
     *         <p>
     *         Sends an broadcast indicating that a purchase has been
     *         consumed.
     *         </p>
     *
     */
    private void sendPurchaseConsumed() {
        logger.debug("-- sendPurchaseConsumed");
        Intent i = new Intent(EnumUtils
                .enumKey(TIabBroadcastReceiver.BroadcastAction.PURCHASE_CONSUMED));
        // Sent only from onConsumeResponse on an OK result.
        this.context.sendBroadcast(i);
    }

    /**
     *         <p>
     *         Sends an broadcast indicating that a purchase has been
     *         acknowledged.
     *         </p>
     *
     */
    private void sendPurchaseAcknowledged() {
        logger.debug("-- sendPurchaseAcknowledged");
        Intent i = new Intent(EnumUtils
                .enumKey(TIabBroadcastReceiver.BroadcastAction.PURCHASE_ACKNOWLEDGED));
        // Sent only from onAcknowledgeResponse on an OK result.
        this.context.sendBroadcast(i);
    }

    /**
     *         <p>
     *         Sends an broadcast indicating that the MOAS activation code has
     *         been read.
     *         </p>
     *
     */
    private void sendActivationCodeRead() {
        Intent i = new Intent(
                EnumUtils.enumKey(TIabBroadcastReceiver.BroadcastAction.MOAS_ACTIVATION_CODE_READ));
        // Sent only from applyLicenseAndNotify, after the activation info has been stored as the
        // license state.
        this.context.sendBroadcast(i);
    }

    private void sendLicenseRead() {
        Intent i = new Intent(EnumUtils.enumKey(TIabBroadcastReceiver.BroadcastAction.MOAS_LICENSE_READ));
        // Sent after every MOAS result, valid or not, once the license state has been stored.
        this.context.sendBroadcast(i);
    }

    /**
     *         <p>
     *         Sends an broadcast indicating an error occurred.
     *         </p>
     *
     */
    protected void sendError(String sMsg) {
        logger.debug("-- sendError: sMsg=%s", sMsg);
        Intent i = new Intent(EnumUtils
                .enumKey(TIabBroadcastReceiver.BroadcastAction.ERROR));
        // The message travels under errorMsgKey; this is the only broadcast here that carries an
        // extra.
        i.putExtra(TIabBroadcastReceiver.errorMsgKey, sMsg);
        this.context.sendBroadcast(i);
    }

    protected synchronized void onBillingSetupFinished(BillingResult responseCode) {

        logger.debug("-- onBillingSetupFinished: result=%d - %s", responseCode.getResponseCode(),
                responseCode.getDebugMessage());

        // Stored for takeBillingResult whatever the code, before the readiness check, so it is
        // kept even if the client was already dropped.
        this.billingResult = responseCode;

        if (isBillingReady())
            switch (responseCode.getResponseCode()) {

                // OK leads through finishSetup to a full purchase query and the MOAS license
                // update.
                case BillingClient.BillingResponseCode.OK:
                    logger.debug("-- Setup finished successfully");
                    //-- able to retrieve products info
                    finishSetup();
                    break;

                // startup reuses the client and calls startConnection again; each such failure
                // repeats the cycle.
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                    logger.debug("-- disconnected");
                    // setup failed: immediately update connection
                    startup();
                    break;

                // Other codes broadcast the setup error with the debug message filled into its
                // format placeholder; billing stops there, but the MOAS license check still runs.
                default:
                    String query = context.getString(
                            AppResources.StringIds.commons_billing_iab_error_setup);
                    // setup failed: notify error
                    sendError(String.format(query, responseCode.getDebugMessage()));

                    // setup failed: just launch license check
                    updateMoasLicense();
            }
    }


    /**
     * Not synchronized itself, but startup is, so the reconnect still runs under the environment
     * lock.
     */
    protected void onBillingServiceDisconnected() {

        // no billing service: immediately update connection
        logger.debug("-- onBillingServiceDisconnected");
        startup();
    }

    protected synchronized void onPurchasesUpdated(BillingResult responseCode,
                                                   List<Purchase> purchases) {

        logger.debug("-- onPurchasesUpdated: result=%d - %s", responseCode.getResponseCode(),
                responseCode.getDebugMessage());
        logger.debug("--                     purchases=%s", purchases);

        if (isBillingReady())
            try {
                switch (responseCode.getResponseCode()) {
                    case BillingClient.BillingResponseCode.OK:
                        logger.debug("-- purchased have been updated");
                        // An OK result with a null list is ignored; otherwise the list is turned
                        // into a set and processed in PURCHASES_UPDATED mode, ending in a
                        // PURCHASES_UPDATED broadcast.
                        if (purchases != null)
                            processPurchases(PurchaseTask.PurchaseAction.PURCHASES_UPDATED, new HashSet<Purchase>(purchases));
                        break;

                    case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                        logger.debug("-- disconnected");
                        // reconnect
                        startup();
                        break;

                    // Cancelling is not treated as an error, so no broadcast is sent.
                    case BillingClient.BillingResponseCode.USER_CANCELED:
                        logger.debug("-- user canceled");
                        // do nothing: don't set state, cuz it's still
                        // available
                        break;

                    // have also got an item
                    case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                        logger.debug("-- already owned");
                        // The store holds a purchase the inventory may lack, so a full refresh
                        // runs; its BillingException turns into an ERROR broadcast in the catch
                        // below.
                        updatePurchaseInfo();
                        break;

                    default:
                        String query = context.getString(
                                AppResources.StringIds.commons_billing_iab_error_query_owned_item);
                        sendError(String.format(Locale.getDefault(), query, responseCode.getDebugMessage()));
                        break;
                }
            } catch (BillingException e) {
                sendError(e.getMessage());
            }
    }

    protected synchronized void onPurchaseProcessorFinished(PurchaseTask.PurchaseAction mode,
                                                            BillingResult responseCode) {
        logger.debug("-- onPurchaseProcessorFinished: result=%d - %s", responseCode.getResponseCode(),
                responseCode.getDebugMessage());
        logger.debug("--                              mode=%s", mode);
        if (isBillingReady())
            if (BillingUtils.isOk(responseCode)) {
                logger.debug("-- purchased have been processed");
                onProcessPurchasesFinished(mode);
            } else {
                sendError(responseCode.getDebugMessage());
            }
    }

    protected synchronized void onConsumeResponse(String purchaseToken,
                                                  BillingResult responseCode) {

        logger.debug("-- onConsumeResponse: result=%d - %s", responseCode.getResponseCode(), responseCode.getDebugMessage());
        logger.debug("--                    purchaseToken=%s", purchaseToken);
        if (isBillingReady())
            switch (responseCode.getResponseCode()) {
                case BillingClient.BillingResponseCode.OK:
                    // The state step runs before the PURCHASE_CONSUMED broadcast, so receivers see
                    // its effects.
                    logger.debug("-- purchase consumed");

                    // notify state and broadcast for consumed purchase
                    onPurchaseConsumedState(purchaseToken, responseCode);

                    sendPurchaseConsumed();
                    break;

                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                    logger.debug("-- disconnected");
                    // reconnect
                    startup();
                    break;

                case BillingClient.BillingResponseCode.USER_CANCELED:
                    logger.debug("-- user canceled");
                    // do nothing: don't set state, cuz it's still
                    // available
                    break;

                // After a failure the token stays in acknowledgedPurchases, so isAcknowledged
                // keeps answering true for it until removeAcknowledged is called.
                default:
                    String query = context.getString(
                            AppResources.StringIds.commons_billing_iab_error_consume_purchase);
                    sendError(String.format(query, responseCode.getDebugMessage()));
            }
    }

    protected synchronized void onAcknowledgeResponse(BillingResult responseCode) {

        logger.debug("-- onAcknowledgePurchaseResponse: result=%d - %s",
                responseCode.getResponseCode(), responseCode.getDebugMessage());
        if (isBillingReady())
            switch (responseCode.getResponseCode()) {
                // Acknowledge results carry no token, so on OK the only effect is the
                // PURCHASE_ACKNOWLEDGED broadcast.
                case BillingClient.BillingResponseCode.OK:
                    logger.debug("-- purchase acknowledged");
                    sendPurchaseAcknowledged();
                    break;

                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                    logger.debug("-- disconnected");
                    // reconnect
                    startup();
                    break;

                case BillingClient.BillingResponseCode.USER_CANCELED:
                    logger.debug("-- user canceled");
                    // do nothing: don't set state, cuz it's still
                    // available
                    break;

                default:
                    String query = context.getString(
                            AppResources.StringIds.commons_billing_iab_error_acknowledge_purchase);
                    sendError(String.format(query, responseCode.getDebugMessage()));
            }
    }

    private synchronized void applyLicenseAndNotify(SkuInfo skInfo) {
        // Called from the listener's onInfo; stores a license built from the activation info only,
        // then announces MOAS_ACTIVATION_CODE_READ.
        applyLicense(skInfo);
        sendActivationCodeRead();
    }

    protected synchronized void onMoasLicenseFinished(License<String> licenseFile, SkuInfo skInfo,
                                                      BillingResult responseCode) {
        logger.debug("-- MOAS license calculation finished!");
        // Any non-OK result counts as invalid; both branches store a license built from the file
        // and info and broadcast MOAS_LICENSE_READ, and they differ only in the toast and the log
        // text.
        if (!BillingUtils.isOk(responseCode)) {
            onLicenseInvalid(licenseFile, skInfo, responseCode);
            sendLicenseRead();
        } else {
            onLicenseValid(licenseFile, skInfo, responseCode);
            sendLicenseRead();
        }
    }


    //==============================================================================================
    //ACCESSOR methods
    //==============================================================================================

    public synchronized boolean isMoasInitialized() {
        return this.moasState != null;
    }

    public synchronized boolean isMoasEnabled() {
        // Enabled only when initialized and at least one of the two resource flags allows a file
        // source.
        return isMoasInitialized() &&
                (this.moasState.moasLicenseAllowed || this.moasState.moasActivationAllowed);
    }

    /**
     *         <p>
     *         Gets the license data of the current MOAS license state, if any.
     *         </p>
     *
     */
    public synchronized License<String> getLicenseData() {
        // Null when MOAS is not initialized or no license result has been stored yet; LicenseCheck
        // falls back to this data when its own inventory check fails.
        if ((this.moasState == null) || (this.moasState.licenseState == null))
            return null;
        else
            return this.moasState.licenseState.getSource();
    }

    public synchronized PurchaseInventory getState() {
        // Null before the first startup and after shutdown.
        return this.state;
    }

    public synchronized BillingLicense getLicenseState() {
        return this.moasState == null ?
                null :
                this.moasState.licenseState;

    }

    private synchronized void setLicenseState(BillingLicense license) {
        // Results arriving before initMoasState has run are discarded.
        if (this.moasState != null) this.moasState.licenseState = license;
    }


    //-- Simple Helpers

    synchronized boolean hasPurchases() {
        return !this.ownedPurchases.isEmpty();
    }

    synchronized Map<String, SkuDetails> copyPurchases() {
        // Returns a snapshot, so changes to the returned map do not reach the environment.
        return new HashMap<String, SkuDetails>(this.ownedPurchases);
    }

    synchronized void addPurchases(Map<String, SkuDetails> purchases) {
        // Merges by key, so details for an existing key replace the old entry.
        this.ownedPurchases.putAll(purchases);
    }


    synchronized boolean isAcknowledged(Purchase purchase) {
        // True when the store marks the purchase acknowledged, or when a consume or acknowledge
        // request for its token was sent from here.
        return purchase.isAcknowledged() || this.acknowledgedPurchases.containsKey(purchase.getPurchaseToken());
    }

    synchronized void addAcknowledged(Purchase purchase) {
        // Keyed by purchase token, so another purchase object with the same token is not stored a
        // second time.
        if (!this.acknowledgedPurchases.containsKey(purchase.getPurchaseToken())) {
            logger.debug("-- addToAcknowledgedPurchases: purchase=%s", purchase);
            this.acknowledgedPurchases.put(purchase.getPurchaseToken(), purchase);
        }
    }

    synchronized void removeAcknowledged(Purchase purchase) {
        if (this.acknowledgedPurchases.containsKey(purchase.getPurchaseToken())) {
            logger.debug("-- removeFromAcknowledgedPurchases: purchase=%s", purchase);
            this.acknowledgedPurchases.remove(purchase.getPurchaseToken());
        }
    }

    /**
     *         <p>
     *         Gets the application context, this environment exists in.
     *         </p>
     *
     */
    protected Context getContext() {return this.context;}

    /**
     *         <p>
     *         Gets the currently known IAB client which is used to access the
     *         IAB service. This attributes may be set to <code>null</code> in
     *         this class, when it is not ready.
     *         </p>
     *
     */
    protected synchronized BillingClient getBillingClient() {
        return this.billingClient;
    }

    /**
     *         <p>
     *         Tells if all necessary attributes for a functional IAB connection
     *         are initialized.
     *         </p>
     *
     */
    protected synchronized boolean isBillingReady() {
        // Only tests that a client object exists; a built but disconnected client still counts as
        // ready, which is why queryOwnedItems also asks billingClient.isReady().
        return getBillingClient() != null;
    }

    /**
     *         <p>
     *         Tells if the connected IAB client supports subscriptions.
     *         </p>
     *
     */
    protected boolean supportsSubscriptions() {
        // False without a client; otherwise the subscriptions feature check must return an OK
        // code.
        return isBillingReady()
                ? BillingUtils.isOk(this.billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS))
                : false;
    }

    /**
     *         <p>
     *         Gets the list of purchased SKUs for purchase.
     *         </p>
     *
     */
    public List<String> getManagedSkus() {
        // Returns an empty list by default, so isManagedPurchase is false for every purchase
        // unless a subclass overrides this.
        return new ArrayList<String>();
    };

    /**
     *         <p>
     *         Tells if the SKU of the purchase is one of the managed SKUs.
     *         </p>
     *
     */
    protected boolean isManagedPurchase(Purchase purchase) {
        // Only the first SKU of the purchase is compared.
        return getManagedSkus().contains(purchase.getSkus().get(0));
    }

    //==============================================================================================
    //ABSTRACT methods
    //==============================================================================================

    /**
     *         <p>
     *         Gets the list of managed product SKUs available for purchase.
     *         </p>
     *
     */
    abstract public List<String> getInappSkus();

    /**
     *         <p>
     *         Gets the list of subscription SKUs available for purchase.
     *         </p>
     *
     */
    abstract public List<String> getSubscriptionSkus();

    abstract public List<String> getCustomSkus();

    /**
     *         <p>
     *         Creates the initial state.
     *         </p>
     *
     */
    abstract protected PurchaseInventory createState();

    /**
     *         <p>
     *         Creates the purchase-flow.
     *         </p>
     *
     */
    abstract protected BillingPurchaseFlow createPurchaseFlow(BillingEnvironment env, Activity activity);

    /**
     *         <p>
     *         Gets the license key to use.
     *         </p>
     *
     */
    abstract protected String getLicenseKey();


    //==============================================================================================
    //helper class
    //==============================================================================================

    private class MoasState {
        private Context context;

        /**
         * Read from boolean resources; a false flag keeps the matching file away from LicenseTask
         * while the file itself is still opened.
         */
        private boolean moasLicenseAllowed;
        private boolean moasActivationAllowed;

        private LicenseFile licenseFile;
        private ActivationFile activationFile;

        /**
         * Latest MOAS result, null until a LicenseTask callback stores one.
         */
        private BillingLicense licenseState;

    }

    /**
     * Each method only forwards to the outer environment's matching handler, where the locking and
     * the isBillingReady checks take place.
     */
    private class BillingListener implements AcknowledgePurchaseResponseListener,
            BillingClientStateListener,
            ConsumeResponseListener,
            PurchasesUpdatedListener,
            LicenseTask.ResultListener,
            PurchaseTask.Listener {

        @Override
        public void onBillingSetupFinished(BillingResult responseCode) {
            BillingEnvironment.this.onBillingSetupFinished(responseCode);
        }

        @Override
        public void onBillingServiceDisconnected() {
            BillingEnvironment.this.onBillingServiceDisconnected();
        }

        @Override
        public void onPurchasesUpdated(BillingResult responseCode, List<Purchase> purchases)  {
            BillingEnvironment.this.onPurchasesUpdated(responseCode, purchases);
        }

        @Override
        public void onConsumeResponse(BillingResult responseCode, String purchaseToken) {
            // The arguments are swapped to fit the environment's token-first order.
            BillingEnvironment.this.onConsumeResponse(purchaseToken, responseCode);
        }

        @Override
        public void onAcknowledgePurchaseResponse(BillingResult responseCode) {
            BillingEnvironment.this.onAcknowledgeResponse(responseCode);
        }

        /**
         * Two onResult overloads: the PurchaseTask one carries the action, the LicenseTask one
         * carries the license file.
         */
        @Override
        public void onResult(PurchaseTask.PurchaseAction mode, BillingResult responseCode) {
            BillingEnvironment.this.onPurchaseProcessorFinished(mode, responseCode);
        }

        @Override
        public void onInfo(SkuInfo skInfo) {
            BillingEnvironment.this.applyLicenseAndNotify(skInfo);
        }

        @Override
        public void onResult(License<String> licenseFile, SkuInfo skInfo,
                                       BillingResult responseCode) {
            BillingEnvironment.this.onMoasLicenseFinished(licenseFile, skInfo, responseCode);
        }
    }


}
