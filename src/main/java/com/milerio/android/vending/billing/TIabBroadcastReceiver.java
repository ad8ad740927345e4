/*
 * Registers on the application context for every BroadcastAction key and maps each received intent
 * back to its enum value. ERROR intents carry a message that goes to onError; every other action
 * goes to onIabEvent. register and unregister are meant to be paired, and unregister tolerates a
 * receiver that was never registered.
 */
package com.milerio.android.vending.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.milerio.android.terms.EnumUtils;
import com.milerio.commons.logger.Logger2;

/**
 * In app billing broadcast receiver
 */
public class TIabBroadcastReceiver extends BroadcastReceiver {
	
	public enum BroadcastAction {
		ERROR,
		DETAILS_LOADED,
		OWNED_ITEMS_LOADED,
		PURCHASES_UPDATED,
		PURCHASE_CONSUMED,
		PURCHASE_ACKNOWLEDGED,
		MOAS_ACTIVATION_CODE_READ,
		MOAS_LICENSE_READ,
	}
	
	public interface BroadcastListener {
		
		void onIabEvent(BroadcastAction action);

		void onError(String sMsg);
	}
	
	/**
	 * The application context.
	 */
	private Context appContext;
	private BroadcastListener listener;
	
	/**
	 * The sender puts the error text under this key and handleError reads it back.
	 */
	public static final String errorMsgKey = EnumUtils.qualifiedName(TIabBroadcastReceiver.class, "ERROR_MSG");
	
	/**
	 * Object logger
	 */
	protected static Logger2 logger = BillingEnvironment.logger;
	
	public TIabBroadcastReceiver(Context context, BroadcastListener listener) {
		this.appContext = context.getApplicationContext();
		this.listener = listener;
	}
	
	public void register() {
		IntentFilter intentFilter = new IntentFilter();
		for (BroadcastAction action: BroadcastAction.values()) {
			intentFilter.addAction(EnumUtils.enumKey(action));
		}
		// From API 33, the receiver is registered as not exported, so broadcasts from other apps
		// are not delivered.
		if (Build.VERSION.SDK_INT >= 33) {
			appContext.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			appContext.registerReceiver(this, intentFilter);
		}
	}
	
	public void unregister() {
		try {
			appContext.unregisterReceiver(this);
		} catch (IllegalArgumentException e) {
			/* Throws an Exception when not registered */
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		logger.debug("-- Broadcast Received: %s", action);
		
		BroadcastAction broadcastAction = EnumUtils.parseEnumKey(BroadcastAction.class, action);
		// Every action except ERROR is forwarded unchanged; a null listener drops the event.
		switch (broadcastAction) {
			case ERROR:
				handleError(intent);
				break;
			case DETAILS_LOADED:
			case OWNED_ITEMS_LOADED:
			case PURCHASES_UPDATED:
			case MOAS_ACTIVATION_CODE_READ:
			case MOAS_LICENSE_READ:
			case PURCHASE_CONSUMED:
			case PURCHASE_ACKNOWLEDGED:
				BroadcastListener listener = this.listener;
				if (listener != null) {
					listener.onIabEvent(broadcastAction);
				}
				break;
		}
	}
	
	void handleError(Intent intent) {
		String sMsg = intent.getStringExtra(errorMsgKey);
		logger.debug("-- onError: sMsg=%s", sMsg);
		logger.debug("--          m_listener=%s", listener);
		BroadcastListener listener = this.listener;
		if (listener != null) {
			listener.onError(sMsg);
		}
	}
	
}
