/*
 * Reports network availability on Android by mapping the state of the active network, as given by
 * the system connectivity service, onto the shared adapter states.
 */
package com.milerio.stdio.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.milerio.stdio.adapter.AdapterState;
import com.milerio.stdio.adapter.NetworkService;

public class AndroidNetworkService implements NetworkService {

    private ConnectivityManager connectivityManager;

    /**
     * Constructs a NetworkService object.
     * @param context A context.
     */
    public AndroidNetworkService(Context context) {
        // May be null if the system service is not available; getState then reports NOT_AVAILABLE.
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public AdapterState getState() {
        AdapterState state;

        if (connectivityManager != null) {
            NetworkInfo networkInfo;
            try {
                networkInfo = connectivityManager.getActiveNetworkInfo();
            } catch (SecurityException se) {
                // A SecurityException from the query is reported as UNKNOWN instead of being
                // thrown.
                return AdapterState.UNKNOWN;
            }

            // Having no active network gives NOT_AVAILABLE, the same result as a missing
            // connectivity service.
            if (networkInfo != null) {
                switch (networkInfo.getState()) {
                // A suspended network still counts as ready; the transitional and disconnected
                // states below map to DISABLED, and any other state to UNKNOWN.
                case CONNECTED:
                case SUSPENDED:
                    state = AdapterState.READY;
                    break;

                case CONNECTING:
                case DISCONNECTING:
                case DISCONNECTED:
                    state = AdapterState.DISABLED;
                    break;

                default:
                    state = AdapterState.UNKNOWN;
                }
            } else
                state = AdapterState.NOT_AVAILABLE;
        } else
            state = AdapterState.NOT_AVAILABLE;

        return state;
    }

}
