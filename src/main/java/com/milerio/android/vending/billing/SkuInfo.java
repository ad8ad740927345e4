package com.milerio.android.vending.billing;

/**
 * Information on a SKU and the state of its request
 */
public interface SkuInfo {

	/**
	 * The state of the request for SKU information
	 */
	enum RequestState {
		
		/** 
		 * Not connected (The billing broker is not ready)
		 */
		NoConnection,
		/** 
		 * Informations are requested from Google Play Service.
		 * Response still pending.
		 */
		RequestSent,
		/** 
		 * The Response from Google Play Service
		 * is received but the state is undefined.
		 * (Could be Ok or contains an error message).
		 */
		ResponseReceived,
		/** 
		 * The Response from Google Play Service was valid.
		 */
		ResponseValid
	}
	
	/**
	 * Identifier of the SKU this information belongs to.
	 */
	String getId();

	/**
	 * Where the request for this SKU currently stands.
	 */
	RequestState getState();
	
}
