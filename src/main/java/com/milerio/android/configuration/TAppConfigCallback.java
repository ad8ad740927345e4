/*
 * Listens for the platform broadcast that application restrictions changed and forwards it to a
 * RestrictionsListener. Callers create it, call register to attach it to the application context,
 * and call unregister to detach it. Both calls do nothing once that context has been collected.
 * The context and the listener are held weakly, so this receiver keeps neither of them alive.
 */
package com.milerio.android.configuration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;

import java.lang.ref.WeakReference;

public class TAppConfigCallback extends BroadcastReceiver {

    static final Logger2 logger = LoggerFactory.getLogger("TAppConfigCallback");

    private final WeakReference<Context> contextRef;
    private final WeakReference<RestrictionsListener> listenerRef;


    public interface RestrictionsListener {
        void onRestrictionsChanged();
    }



    public TAppConfigCallback(Context context, RestrictionsListener listener) {
        // Keeping the application context rather than the caller's context keeps the registration
        // from being tied to a shorter-lived component.
        this.contextRef = new WeakReference<>(context.getApplicationContext());
        this.listenerRef = new WeakReference<>(listener);
    }

    public void register() {
        Context context = this.contextRef.get();
        if (context != null) {
            context.registerReceiver(this, new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        }
    }

    public void unregister() {
        Context context = this.contextRef.get();
        if (context != null) {
            // Unregistering a receiver that is not registered throws IllegalArgumentException, so
            // a second unregister, or one before register, is harmless.
            try {
                context.unregisterReceiver(this);
            } catch (IllegalArgumentException unused) {
                // Receiver was not registered.
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        logger.debug("-- Broadcast Received: %s", action);

        // The null check guards against broadcasts with no action, and any other action is
        // ignored.
        if (action != null && action.equals(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED)) {
            RestrictionsListener listener = this.listenerRef.get();
            if (listener != null) {
                listener.onRestrictionsChanged();
            } else {
                logger.debug("-- TAppConfigCallback.onReceive: listener already released.", action);
            }
        }
    }
}
