package com.milerio.android.vending.billing;

import com.milerio.commons.logger.Logger2;
import com.milerio.license.License;

/**
 *         <p>
 *         Validates a license against the environment.
 *         </p>
 *
 **/

public class LicenseCheck implements License {

    /**
     * Shares the environment's logger so that license messages appear under the same tag.
     */
    protected static Logger2 logger = BillingEnvironment.logger;

    private String payload;
    private long validUntil;

    //------------- INTERNAL MEMBERS ---------------------------------/

    private BillingEnvironment environment;
    private PurchaseInventory license;
    private String activationCode;


    /**
     *         <p>
     *         Creates an inactive empty license.
     *         </p>
     *
     */

    //------------- CONSTRUCTION -------------------------------------/

    public LicenseCheck() {
        this.payload = null;
        // -1 marks no known expiration. Setting a payload alone resets it; only setLicense() gives
        // a real value.
        this.validUntil = -1;

        this.environment = null;
        this.license = null;
        this.activationCode = null;
    }

    @Override
    public void setPayload(Object data) {
        setPayload((String) data);
    }

    @Override
    public Object getPayload() {
        return getPayload2();
    }

    //------------- CONNECTION ---------------------------------------/


    /**
     *         <p>
     *         Attaches the license to a billing environment you want to validate
     *         against.
     *         </p>
     *
     */
    public void attach(BillingEnvironment env) {
        // Re-attaching first detaches and then loads the state of the new environment at once.
        if (this.environment != null) detach();
        this.environment = env;

        loadLicense(env);
    }

    /**
     *         <p>
     *         Detaches the current billing environment and release the license.
     *         </p>
     *
     */
    public void detach() {
        this.environment = null;
    }

    /**
     *         <p>
     *         Reloads the license from the transient environment.
     *         </p>
     *
     */
    public void refresh() {
        loadLicense(this.environment);
    }

    private void loadLicense(BillingEnvironment env) {
        if (env != null) this.license = env.getState();
    }

    /**
     *         <p>
     *         This implementation validates an internal version againgst an import
     *         validatable object (if one exists).
     *         </p>
     *
     */


    //-- License

    @Override
    public boolean validate(ValidationListener listener) {
        // The state is reloaded on every validation, so a state replaced after startup() is seen
        // without calling refresh().
        loadLicense(this.environment);

        boolean res = false;

        // This is empty only when there is neither an environment nor a state. Attached but with a
        // null state, the state's validate() call below is reached anyway.
        if (!isEmpty()) {

            //-- Validate first internal representation
            res = this.license.checkLicense(this);

            if (!res) {

                //-- If there is no internal representation, use the existing license
                // representation
                License<String> licenceData = this.environment != null ? this.environment
                        .getLicenseData()
                        : null;
                // The MOAS license is the fallback, consulted only when the purchase state does
                // not validate.
                if (licenceData != null) res = licenceData.validate(listener);
            }

            // The listener is called whenever the check ran, valid or not, and is passed only the
            // activation code.
            listener.onValidation(this, this.activationCode, null);
        }

        return res;
    }

    /**
     *         <p>
     *         Sets the internal payload for this license.
     *         </p>
     *
     */


    //------------- ACCESSOR -----------------------------------------/

    public void setPayload(String payload) {
        this.payload = payload;
        this.validUntil = -1;
    }

    public String getPayload2() {
        return this.payload;
    }

    @Override
    public long getExpiration() {
        return this.validUntil;
    }

    //------------- CONTENT ------------------------------------------/

    @Override
    public void release() {
        // After release this is empty, and validate() returns false without calling the listener.
        detach();
        this.license = null;
    }

    public void setLicense(String payload, long expiration, String activation) {
        this.payload = payload;
        this.validUntil = expiration;
        this.activationCode = activation;
    }

    public boolean isEmpty() {
        return (this.environment == null) && (this.license == null);
    }

    /**
     *         <p>
     *         Returns the type as required by the validator.
     *         </p>
     *
     */

    //------------- Validation ---------------------------------------/

    @Override
    public int getType() {
        return 66;
    }
}
