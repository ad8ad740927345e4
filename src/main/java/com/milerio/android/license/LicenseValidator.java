/*
 * Tracks the application's license as one of six validation states and tells StateListeners when
 * the state changes. It is a process-wide singleton. Once register() is called it receives
 * validation results from LicenseInfo. When in-app billing is enabled, billing broadcasts also
 * make it start a new LicenseInfo validation, and results that arrive before any billing event are
 * held as UNCHECKED. Asking for usability while the state is UNCHECKED starts a validation as a
 * side effect.
 */
package com.milerio.android.license;

import com.android.billingclient.api.BillingResult;
import com.milerio.android.vending.billing.BillingUtils;
import com.milerio.android.vending.billing.TIabBroadcastReceiver;
import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;
import com.milerio.license.License;
import com.milerio.license.License.ValidationListener;

import java.util.ArrayList;
import java.util.List;

public class LicenseValidator implements TIabBroadcastReceiver.BroadcastListener, ValidationListener {

    /**
     * State of the license as seen by the validator.
     */
    private enum ValidationState {VALID, VALIDATING, EXPIRED, MISSING, UNCHECKED, ERROR}

    /**
     * Created by the first getInstance call; the arguments of later calls are ignored.
     */
    private static LicenseValidator instance;
    private Logger2 log = LoggerFactory.getLogger("TLicenseValidator");

    private LicenseInfo licenseInfo;
    private boolean iabEnabled;
    private ValidationState validationState;

    // LicenseValidator State manager
    private ValidationState lastState = ValidationState.UNCHECKED;
    /**
     * Notified from notifyListeners when a validation result moves the state away from lastState.
     */
    private List<StateListener> listeners;

    // set once an in-app billing event has been received
    private boolean iabEventSeen = false;

    private LicenseValidator(boolean iab, LicenseInfo lic, BillingResult result) {
        this.validationState = ValidationState.UNCHECKED;
        this.iabEnabled = iab;
        this.licenseInfo = lic;
        this.listeners = new ArrayList<>();

        if (this.iabEnabled) {
            TIabBroadcastReceiver receiverIab = new TIabBroadcastReceiver(this.licenseInfo.getApp(), this);
            log.info("TLicenseValidator TIabBroadcastReceiver registered");
            log.debug("-- TLicenseValidator: m_receiverIab = new TIabBroadcastReceiver");
            receiverIab.register();
            // A billing result passed in at construction that is not OK goes through onError. That
            // marks a billing event as seen and starts validation at once.
            if (result != null) {
                log.error("TLicenseValidator - iabResult from Environment = " + result.getDebugMessage());
                if (!BillingUtils.isOk(result)) {
                    onError(result.getDebugMessage());
                }
            }
        }
    }

    public static LicenseValidator getInstance(boolean isIabAvailable, LicenseInfo licenseInfo, BillingResult iabResult) {
        if (LicenseValidator.instance == null) {
            LicenseValidator.instance = new LicenseValidator(isIabAvailable, licenseInfo, iabResult);
        }
        return LicenseValidator.instance;
    }

    public void register() {
        // Must be called before onValidation can receive results. LicenseInfo holds a single
        // listener, so this replaces any earlier one.
        this.licenseInfo.setListener(this);
    }

    public boolean isUsable() {
        // Each currentState call may start a validation while the state is UNCHECKED, so this
        // check can start more than one. UNCHECKED counts as usable, so the app is not blocked
        // before the first result.
        return currentState() == ValidationState.VALIDATING
                || currentState() == ValidationState.VALID
                || currentState() == ValidationState.UNCHECKED;
    }

    /**
     * Called when the validation is done.
     */
    @Override
    public void onValidation(License<?> license, String errorDetail, Throwable exception) {
        // Without billing, the result comes straight from LicenseInfo's state, and any exception
        // forces ERROR whatever that state is.
        if (!iabEnabled) {
            // no iab receiver
            if (exception == null) {
                // no error throwable given -> normal flow
                switch (this.licenseInfo.currentState()) {
                    case VALID:
                        this.validationState = ValidationState.VALID;
                        break;
                    case VALIDATING:
                        this.validationState = ValidationState.VALIDATING;
                        break;
                    // A missing license becomes ERROR only when the detail contains the lowercase
                    // word error. For example, "Server error" gives ERROR, while "No license"
                    // gives MISSING.
                    case MISSING:
                        // check if it is a user validation fail or some error on server side
                        if (errorDetail != null && errorDetail.contains("error")) {
                            this.validationState = ValidationState.ERROR;
                        } else {
                            this.validationState = ValidationState.MISSING;
                        }
                        break;
                    case EXPIRED:
                        this.validationState = ValidationState.EXPIRED;
                        break;
                    // Falls back to UNCHECKED here, whereas the billing branch below falls back to
                    // ERROR.
                    default:
                        this.validationState = ValidationState.UNCHECKED;
                        break;
                }
            } else {
                // exception given -> error
                this.validationState = ValidationState.ERROR;
            }
        } else {
            // iabEnabled, onIabEvent was received, validation was initiated by LicenseInfo and validation is done here ...
            if (iabEventSeen) {
                // With billing enabled the exception argument is not consulted; only LicenseInfo's
                // state and the detail text decide the result.
                switch (this.licenseInfo.currentState()) {
                    case VALID:
                        this.validationState = ValidationState.VALID;
                        break;
                    case VALIDATING:
                        this.validationState = ValidationState.VALIDATING;
                        break;
                    case MISSING:
                        // check if it is a user validation fail or some error on server side
                        if (errorDetail != null && errorDetail.contains("error")) {
                            this.validationState = ValidationState.ERROR;
                        } else {
                            this.validationState = ValidationState.MISSING;
                        }
                        break;
                    case EXPIRED:
                        this.validationState = ValidationState.EXPIRED;
                        break;
                    default:
                        this.validationState = ValidationState.ERROR;
                        break;
                }
            } else {
                // iabEnabled, no onIabEvent seen yet -> license check not started
                this.validationState = ValidationState.UNCHECKED;
            }
        }

        log.info("ValidationState: " + this.validationState.name());
        // lastState is updated only after notifying, so notifyListeners compares the new state
        // with the previous result.
        notifyListeners();
        lastState = this.validationState;
    }

    /**
     * onIabEvent when iab mode is available
     * NOTE: does not check if licenseInfo failed with getExpiration() == -2 or -1
     */
    @Override
    public void onIabEvent(TIabBroadcastReceiver.BroadcastAction action) {
        log.debug("onIabEventReceived: Action= " + action.name());
        // Set for every action, so later validation results are mapped instead of being held as
        // UNCHECKED.
        iabEventSeen = true;
        switch (action) {
            case OWNED_ITEMS_LOADED:
            case DETAILS_LOADED:
            case PURCHASES_UPDATED:
            case PURCHASE_CONSUMED:
            case PURCHASE_ACKNOWLEDGED:
            case MOAS_LICENSE_READ:
            case ERROR:
                log.info("Validation started after IabEvent received");
                // Starting validation here makes LicenseInfo call onValidation again with the
                // fresh result; actions not listed only set iabEventSeen.
                this.licenseInfo.startValidation();
                break;
        }
    }

    @Override
    public void onError(String message) {
        // A billing error counts as a billing event, so validation still runs and the state can
        // leave UNCHECKED.
        this.onIabEvent(TIabBroadcastReceiver.BroadcastAction.ERROR);
        log.error("Error during License checks: " + message);
    }

    private void notifyListeners() {
        if (lastState != validationState) {
            for (StateListener listener : this.listeners) {
                listener.onStateChanged();
            }
        }
    }

    private ValidationState currentState() {
        // Starts a validation while the state is still UNCHECKED but returns the state as it was;
        // the new state only appears after onValidation runs.
        if (validationState == ValidationState.UNCHECKED) {
            log.info("Validation started in getLicenseState (currently state: UNCHECKED license)");
            licenseInfo.startValidation();
        }
        return this.validationState;
    }

    public interface StateListener {
        void onStateChanged();
    }

}
