/*
 * Drives the Play Billing purchase flow for one activity on top of a shared BillingEnvironment.
 * SKU details are requested asynchronously per product type, and each response is turned into
 * project SkuDetails items with a running sort index. Owned SKUs are marked as selected, and the
 * items are pushed into the environment. Results go out as app-local broadcasts (DETAILS_LOADED or
 * ERROR) that TIabBroadcastReceiver decodes. Public entry points obtain the environment through
 * getConnectedManager, which throws BillingException while billing is not ready; they catch it and
 * broadcast its message instead of propagating it. Client callbacks come back through the inner
 * listener into synchronized methods, so they share one monitor with the public calls.
 */
package com.milerio.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.milerio.android.res.AppResources;
import com.milerio.android.terms.EnumUtils;
import com.milerio.commons.logger.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public abstract class BillingPurchaseFlow {
	
	/**
	 * Object logger
	 */
	protected static Logger2 logger = BillingEnvironment.logger;
	
	/**
	 * Captured once in the constructor; the client is only handed out by getBillingClient after a
	 * readiness check on the environment.
	 */
	private Context context;
	private BillingEnvironment billingManager;
	private BillingClient billingClient;
	private Activity activity;
	
	/**
	 * A single listener instance is passed to every SKU details query, so all responses funnel
	 * into onSkuDetailsResponse.
	 */
	private BillingListener purchaseListener;
	
	protected BillingPurchaseFlow(BillingEnvironment billingManager, Activity activity) {
		this.billingManager = billingManager;
		this.context = billingManager.getContext();
		this.billingClient = billingManager.getBillingClient();
		this.activity = activity;
		this.purchaseListener = new BillingListener();
	}
	
	/**
	 * Forwards both callback types to the outer synchronized methods, so responses are serialized
	 * with the public entry points on the same monitor.
	 */
	private class BillingListener implements PurchasesUpdatedListener, SkuDetailsResponseListener {

		@Override
		public void onSkuDetailsResponse(BillingResult billingResult, List<com.android.billingclient.api.SkuDetails> skuDetailsList) {
			BillingPurchaseFlow.this.onSkuDetailsResponse(billingResult, skuDetailsList);
		}

		@Override
		public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
			onPurchasesResponse(billingResult, purchases);
		}
		
	}

	
	/**
	 * Reload all purchases and update the state from play-services.
	 * 
	 * @param bFullUpdate if true, reload the purchases from Google Play Service
	 */
	public synchronized void refreshSkuDetails(boolean bFullUpdate) {
		try {
			logger.debug("-- loadSkuDetails: bFullUpdate=%s", bFullUpdate);
			
			// When the environment reports no purchases yet, a local refresh would have nothing to
			// mark, so the full query path is forced.
			BillingEnvironment connectedManager = getConnectedManager();
			if (!connectedManager.hasPurchases()) {
				bFullUpdate = true;
			}
			// The full path is asynchronous and DETAILS_LOADED is sent later from
			// onSkuDetailsResponse; the local path recomputes from cached data and broadcasts at
			// once.
			if (bFullUpdate) {
				queryPurchaseDetails();
			} else {
				refreshPurchaseState();
				sendPurchaseDetailsLoaded();
			}
			
		} catch (BillingException e) {
			sendError(e.getMessage());
		}
	}
	
	/**
	 *  Launch the purchase of a subscription
	 */
	public synchronized void onSubscriptionSelected(com.android.billingclient.api.SkuDetails skuDetails) {
		try {
			PurchaseInventory inventory = getConnectedManager().getState();
			
			// The first owned purchase is taken as the one to replace. With none, null is passed
			// and a plain purchase starts; with one, its token goes into the update parameters.
			List<Purchase> subscribedPurchases = new ArrayList<Purchase>(inventory.getPurchases());
			
			launchPurchaseSubscription(skuDetails, (subscribedPurchases.size() > 0) ? subscribedPurchases.get(0) : null);
			
			// Only logged after the flow has been launched; extra purchases are ignored.
			if (subscribedPurchases.size() > 1) {
				logger.warn("More than 1 SKUs subscribed!!! Please examine the SKU list.");
			}
		
		} catch (BillingException e) {
			sendError(e.getMessage());
		}
	}
	
	public synchronized void purchaseProduct(com.android.billingclient.api.SkuDetails skuDetails) {
		try {
			launchPurchaseProduct(skuDetails);
		} catch (BillingException e) {
			sendError(e.getMessage());
		}
	}
	
	/**
	 * Refresh the purchase state without accessing Google Play Service. 
	 * 
	 * Note: This method must not call refreshSkuDetails!
	 */
	 
	protected void refreshPurchaseState() throws BillingException {
		// getSkuDetailsMap does not check readiness, but updatePurchaseState does, so a not-ready
		// environment throws before anything is pushed back.
		Map<String, SkuDetails> mapDetails = getSkuDetailsMap();
		updatePurchaseState(mapDetails);
		pushSkuDetails(mapDetails);
	}
	
	/**
	 * Update the purchase state based on the collected purchases
	 * 
	 * @param mapDetails the updated details
	 */
	protected void updatePurchaseState(Map<String, SkuDetails> mapDetails) throws BillingException {
		logger.debug("-- updatePurchaseState: mapSkuDetails=%s", mapDetails);
		
		// Use all owned SKUs
		Set<String> ownedSkus = getConnectedManager().getState().getSkus();
		// An item is selected exactly when its SKU is owned. For example, owned {a} and map {a, b}
		// gives a=true and b=false; null values are skipped.
		for (String sSku : mapDetails.keySet()) {
			SkuDetails skuDetails = mapDetails.get(sSku);
			if (skuDetails != null) {
				skuDetails.setSelected(ownedSkus.contains(sSku));
			}
		}
	}
	
	/**
	 * Query the details of the in-app and subscription SKUs
	 */
	protected void queryPurchases(List<String> lstSkusINapp, List<String> lstSkusSubs) throws BillingException {
		// Two independent async queries. Each response is processed on its own, so DETAILS_LOADED
		// can be broadcast once per type.
		startQueryPurchaseDetails("inapp", lstSkusINapp);
		startQueryPurchaseDetails("subs", lstSkusSubs);
	}
	
	private void startQueryPurchaseDetails(String skuType, List<String> lstSkus) throws BillingException {
		logger.debug("-- startQueryPurchaseDetails: skuType=%s", skuType);
		logger.debug("--                      lstSkus=%s", lstSkus);
		
		// An empty list sends no query and therefore produces no callback; if both lists are
		// empty, nothing is ever broadcast for this refresh.
		if (!lstSkus.isEmpty()) {
			SkuDetailsParams queryParams = SkuDetailsParams.newBuilder()
					.setType(skuType)
					.setSkusList(lstSkus)
					.build();
			getBillingClient().querySkuDetailsAsync(queryParams, purchaseListener);
		}
	}
	
	protected void queryPurchaseDetails() throws BillingException {
		
		BillingEnvironment billingManager = getConnectedManager();
		
		List<String> lstSkusIap = billingManager.getInappSkus();
		List<String> lstSkusSubs = billingManager.getSubscriptionSkus();
		
		queryPurchases(lstSkusIap, lstSkusSubs);
	}
	
	protected void launchPurchaseProduct(com.android.billingclient.api.SkuDetails skuDetails) throws BillingException {
		logger.debug("-- launchPurchase_Product: skuDetails=%s", skuDetails);
		
		BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
				.setSkuDetails(skuDetails)
				.build();
        getBillingClient().launchBillingFlow(activity, purchaseParams);
	}
	
	protected void launchPurchaseSubscription(com.android.billingclient.api.SkuDetails skuDetails, Purchase currentPurchase) throws BillingException {
		logger.debug("-- launchPurchase_Subscription: skuDetails=%s", skuDetails);
		logger.debug("--                              purchaseCurrent=%s", currentPurchase);
		
		BillingFlowParams.Builder purchaseParams = BillingFlowParams.newBuilder();
		purchaseParams.setSkuDetails(skuDetails);
		
		// Replace the current subscription, if any
		if ((null != currentPurchase) && (!TextUtils.isEmpty(currentPurchase.getSkus().get(0)))) {
			purchaseParams.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
				.setOldSkuPurchaseToken(currentPurchase.getPurchaseToken())
				.setReplaceSkusProrationMode(1).build());
		}
		
		
		BillingFlowParams flowParams = purchaseParams.build();
		getBillingClient().launchBillingFlow(activity, flowParams);
	}
		
	protected void updateStatePurchaseDetailsLoaded(List<com.android.billingclient.api.SkuDetails> skuDetailsList) throws BillingException {
		logger.debug("-- updateState_PurchaseDetailsLoaded: skuDetailsList=%s", skuDetailsList);
		
		// Indexes the response by SKU; if a SKU appears twice, the later entry wins.
		Map<String, com.android.billingclient.api.SkuDetails> mapDetails = new HashMap<String, com.android.billingclient.api.SkuDetails>();
		for (com.android.billingclient.api.SkuDetails details: skuDetailsList) {
			mapDetails.put(details.getSku(), details);
		}
		logger.debug("-- mapDetails=%s", mapDetails);
		
		Map<String, SkuDetails> mapResult = new HashMap<String, SkuDetails>();
		
		// One counter runs across both loops, in the environment's configured order, and it counts
		// only SKUs present in the response. For example, in-app [a, b], subs [s] and a response
		// holding b and s give b=0, s=1. An item that create rejects with null still uses up its
		// number.
		int iSort = 0;
		for (String sSKU: getConnectedManager().getInappSkus()) {
			if (!mapDetails.containsKey(sSKU)) {
				continue;
			}
			com.android.billingclient.api.SkuDetails skuDetails = mapDetails.get(sSKU);
			SkuDetails item = SkuDetails.create(skuDetails, iSort++);
			if (item != null) {
				mapResult.put(sSKU, item);
			}
		}
		for (String sSKU: getConnectedManager().getSubscriptionSkus()) {
			if (!mapDetails.containsKey(sSKU)) {
				continue;
			}
			com.android.billingclient.api.SkuDetails skuDetails = mapDetails.get(sSKU);
			SkuDetails item = SkuDetails.create(skuDetails, iSort++);
			if (item != null) {
				mapResult.put(sSKU, item);
			}
		}
		logger.debug("-- mapResult=%s", mapResult);
		
		// push the details to the billing manager
		updatePurchaseState(mapResult);
		pushSkuDetails(mapResult);
	}
		
	protected void sendPurchaseDetailsLoaded() {
		logger.debug("-- sendPurchaseDetailsLoaded" );
		
		// The action key comes from the same enumKey mapping the receiver registers. setPackage
		// restricts delivery to this app.
		Intent intent = new Intent(EnumUtils.enumKey(TIabBroadcastReceiver.BroadcastAction.DETAILS_LOADED));
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	protected void sendError(String sMsg) {
		logger.debug("-- sendError: sMsg=%s", sMsg);
		
		Intent intent = new Intent(EnumUtils.enumKey(TIabBroadcastReceiver.BroadcastAction.ERROR));
		// Read back by TIabBroadcastReceiver.handleError under the same key.
		intent.putExtra(TIabBroadcastReceiver.errorMsgKey, sMsg);
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}
	
	/** Called with the result of a SKU details query */
    protected synchronized void onSkuDetailsResponse(BillingResult billingResult, List<com.android.billingclient.api.SkuDetails> skuDetailsList) {
    	logger.debug("-- onSkuDetailsResponse: result=%d - %s", billingResult.getResponseCode(), billingResult.getDebugMessage());
    	logger.debug("--                       skuDetailsList=%s", skuDetailsList);
    	
    	try {
	        // Disconnection restarts the environment without broadcasting, and a cancel is silent.
	        // Any other non-zero code becomes an ERROR broadcast built from a localized template
	        // plus the client's debug message.
	        switch (billingResult.getResponseCode()) {
	        	case -1 : { // service disconnected
	        		logger.debug("-- disconnected");
	        		getBillingManager().startup();
	        		break;
	        	}
	        	case 0 : { // ok
	        		logger.debug("-- details loaded");
	        		// State is updated before the broadcast, so receivers that call
	        		// getSkuDetailsList see the new items.
	        		updateStatePurchaseDetailsLoaded(skuDetailsList);
	        		sendPurchaseDetailsLoaded();
	        		break;
	        	}
	        	case 1 : { // user canceled
	        		logger.debug("-- user canceled");
	        		break;
	        	}
        	default: {
        		Locale locale = Locale.getDefault();
        		sendError(String.format(locale, context.getString(AppResources.StringIds.commons_billing_iab_error_query_inventory), billingResult.getDebugMessage()));
        		break;
	        	}
	        }
    	} catch (BillingException e) {
    		sendError(e.getMessage());
    	}
    }
    
    /**
     * Called after the purchase result.
     * 
     * @param billingResult the billing result
     * @param purchases the returned purchases
     */
    protected synchronized void onPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
    	try {
			// Purchase updates are handled entirely by the environment; this class only reports a
			// not-ready state.
			getConnectedManager().onPurchasesUpdated(billingResult, purchases);
		} catch (BillingException e) {
			sendError(e.getMessage());
		}
    }
    
	/**
	 * Returns all loaded SkuDetails
	 * 
	 * @return the {@link SkuDetails} objects
	 */
	public synchronized List<SkuDetails> getSkuDetailsList() {
		// Each entry is copied, in the map's iteration order. When billing is not ready, the list
		// comes back empty and no error is broadcast.
		List<SkuDetails> lstResult = new ArrayList<SkuDetails>();
		
		try {
			Map<String, SkuDetails> map = getConnectedManager().copyPurchases();
			for (Map.Entry<String, SkuDetails> entry: map.entrySet()) {
		    	lstResult.add(entry.getValue().copy());
		    }
		}
		catch (BillingException e) {
			// Keep empty list
		}
		
		return lstResult;
	}
	
	/**
	 * Return the copied purchase details
	 * 
	 * @return the {@link BillingLicense}
	 */
	public synchronized List<BillingLicense> getPurchaseDetailsList() {
		List<BillingLicense> lstResult = new ArrayList<BillingLicense>();
		
		try {
			BillingLicense licensestate = getConnectedManager().getLicenseState();
			// The list is therefore empty or holds exactly one license.
			if (null != licensestate) {
				lstResult.add(new BillingLicense(licensestate));
			}
		}
		catch (BillingException e) {
			// Keep empty list
		}
		
		return lstResult;
	}

	/**
	 * @return the billing-manager from App-Store-Billing.
	 * @throws BillingException when not connected.
	 */
	protected BillingEnvironment getConnectedManager() throws BillingException {
		final BillingEnvironment manager = getBillingManager();
		// Callers catch this exception and rebroadcast its localized message as ERROR.
		if (!manager.isBillingReady()) {
			throw new BillingException(context.getString(AppResources.StringIds.commons_billing_iab_error_not_connected));
		}
		return manager;
	}
	
	protected BillingEnvironment getBillingManager() {
		return billingManager;
	}
	
	protected BillingClient getBillingClient() throws BillingException {
		// Same readiness rule as getConnectedManager, but it returns the client captured at
		// construction.
		if (!billingManager.isBillingReady()) {
			throw new BillingException(context.getString(AppResources.StringIds.commons_billing_iab_error_not_connected));
		}
		
		return billingClient;
	}
	
	/**
	 * Synchronize access to active purchases for the details callback.
	 * 
	 * @return the Sku-Details
	 */
	protected synchronized Map<String, SkuDetails> getSkuDetailsMap() {
		// Unlike getConnectedManager, this read does not require billing to be ready.
		return getBillingManager().copyPurchases();
	}
	
	/**
	 * After loading details, push them to the billing manager.
	 * 
	 * @param mapNewDetails the new details
	 */
	protected synchronized void pushSkuDetails(Map<String, SkuDetails> mapNewDetails) {
		getBillingManager().addPurchases(mapNewDetails);
	}
	
}
