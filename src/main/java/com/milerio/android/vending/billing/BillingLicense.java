package com.milerio.android.vending.billing;

import android.text.TextUtils;

import com.milerio.android.license.LicenseInfo;
import com.milerio.license.License;

/**
 * A container for information about a license.
 */
public class BillingLicense {
    /**
     * Types for the different sources a license can have.
     */
    public enum LicenseSource {
        NotInit,
        /** the source is a license file */
        LicenseFile,
        /** the source is an activation file */
        ActivationFile,
        /** the source is a user provided activation code. */
        Manual
    }

    /**
     * States representing the suitability of a license, both with respect to current validity and
     * future validity.
     */
    public enum LicenseStatus {
        /** The status has not been computed, yet */
        NotInit,
        /** The information needed to retrieve, or renew, a license could not be obtained */
        CannotValidate,
        /** Revalidating a license */
        Validating,
        /** The license or the entered activation code is invalid */
        Invalid,
        NearlyExpired,
        Expired,
        Valid,
    }

    /**
     * the source of the MOAS license to use.
     */
    private License<String> source;
    private LicenseSource sourceType;
    /**
     * the current MOAS license.
     */
    private String licenseKey;
    /** the date of expiration of the current MOAS license. */
    private long expiration;
    /**
     * Information about the activation code.
     */
    private SkuInfo info;
    /**
     * The local license storage ID.
     */
    private String localId;
    /**
     * The computed status of the license.
     */
    private LicenseStatus status;
    /**
     * Set when this object was created from activation information only, without a license.
     */
    private boolean fromInfo;

    /** Constructor. */
    public BillingLicense() {
        this.source = null;
        this.sourceType = LicenseSource.NotInit;
        this.licenseKey = null;
        this.expiration = -1;
        this.info = null;
        this.localId = null;
        this.status = LicenseStatus.NotInit;
    }

    /** Constructor. */
    private BillingLicense(License<String> source, SkuInfo info, String localId) {
        if (source == null) {
            this.sourceType = LicenseSource.NotInit;
            this.licenseKey = null;
            this.expiration = -1;
        } else {
            this.sourceType = sourceFromCode(source.getType());
            this.licenseKey = source.getPayload();
            this.expiration = source.getExpiration();
        }
        this.source = source;
        this.info = info;
        this.localId = localId;
        this.fromInfo = false;
    }

    /**
     * Constructor.
     * <p/>
     * A BillingLicense from an info has little content.
     */
    private BillingLicense(SkuInfo info) {
        // The source and local id stay null, so sourceType is NotInit and expiration is -1.
        // fromInfo must be set after the delegated constructor, because that constructor resets it
        // to false.
        this(null, info, null);
        this.fromInfo = true;
    }

    /**
     * Copy constructor.
     * 
     * @param other
     *            to be copied
     */
    BillingLicense(BillingLicense other) {
        // A shallow copy: the source and info objects are shared with the other instance, not
        // duplicated.
        this.source = other.source;
        this.sourceType = other.sourceType;
        this.licenseKey = other.licenseKey;
        this.expiration = other.expiration;
        this.info = other.info;
        this.localId = other.localId;
        this.fromInfo = other.fromInfo;
        this.status = other.status;
    }

    /**
     * The status is computed once, at creation. Later changes to the SkuInfo state are not
     * reflected until a new instance is built.
     */
    static BillingLicense createFromInfo(SkuInfo info) {
        BillingLicense result = new BillingLicense(info);
        result.setStatus(result.computeStatus());
        return result;
    }

    static BillingLicense createFromLicense(License<String> license, SkuInfo info, String srcId) {
        BillingLicense result = new BillingLicense(license, info, srcId);
        result.setStatus(result.computeStatus());
        return result;
    }

    /**
     * Order matters here: the info-only case is tested first, then a missing license with a known
     * activation code, and only then the expiration date. A license whose key is empty but has no
     * activation code text falls through to the expiration check.
     */
    private LicenseStatus computeStatus() {
        LicenseStatus result;
        if (isFromInfo()) {
            // this is the very first phase when information from server is
            // ready but no yet effective information from a license, hence
            // it can only mean that is validating a license.
            result = LicenseStatus.Validating;
        } else if ((this.source == null || TextUtils.isEmpty(this.licenseKey)) && !TextUtils.isEmpty(getInfoText())) {
            // just information about a SKU exist, hence these was no chance
            // for a license to be computed or exist locally ...
            switch (getInfoStatus()) {
            // Only RequestSent maps to CannotValidate. Every state that got past the network step,
            // or never reached it, counts as Invalid.
            case RequestSent:
                // The request has been sent but no response arrived, so the
                // communication is the cause of the failure.
                result = LicenseStatus.CannotValidate;
                break;
            case NoConnection:
            case ResponseReceived:
            case ResponseValid:
            default:
                result = LicenseStatus.Invalid;
                break;
            }
        } else {
            // The state is derived only from the expiration value. Any state not listed below, as
            // well as any later additions to the enum, falls to Invalid.
            LicenseInfo.State state = LicenseInfo.stateOf(expiration);
            switch (state) {
            case EXPIRED:
                result = LicenseStatus.Expired;
                break;
            case VALIDATING:
                result = LicenseStatus.Validating;
                break;
            case VALID:
                // A still-valid license close to its end is reported as NearlyExpired. isValid()
                // still counts that as valid.
                result = LicenseInfo.isExpiringSoon(expiration) ? LicenseStatus.NearlyExpired : LicenseStatus.Valid;
                break;
            default:
                result = LicenseStatus.Invalid;
                break;
            }
        }
        return result;
    }
    
    /**
     * Maps the single-character type codes defined in LicenseTask, 'F', 'A' and 'M'. Any other
     * value, including the 0 used for "no data", gives NotInit.
     */
    private LicenseSource sourceFromCode(int type) {
        switch (type) {
        case LicenseTask.LICENSE_CODE_LICENSE_FILE:
            return LicenseSource.LicenseFile;
        case LicenseTask.LICENSE_CODE_ACTIVATION_FILE:
            return LicenseSource.ActivationFile;
        case LicenseTask.LICENSE_CODE_MANUAL:
            return LicenseSource.Manual;
        default:
            // assume that source has not been correctly initialized.
            return LicenseSource.NotInit;
        }
    }

    public License<String> getSource() {
        return source;
    }

    public LicenseSource getSourceType() {
        return this.sourceType;
    }

    /**
     * Returns the expiration of the license in milliseconds from the beginning of epoch time.
     * 
     * @return the expire time in milliseconds, negative if the license is not valid
     */
    public long getExpiration() {
        return this.expiration;
    }

    /**
     * Returns the status of the request made to obtain information about a license with the
     * activation code.
     * 
     * @return the current status code of the activation code.
     */
    public SkuInfo.RequestState getInfoStatus() {
        // This throws NullPointerException when info is null, for example on an instance built
        // with the public no-argument constructor.
        return this.info.getState();
    }

    /**
     * Returns the activation code.
     * 
     * @return the current activation code.
     */
    public String getInfoText() {
        return this.info.getId();
    }

    /**
     * 
     * @return _true_ it this the very first phase, where all we have is information about an SKU
     *         but no real license_
     */
    public boolean isFromInfo() {
        return fromInfo;
    }

    /** @return the computed status of the license */
    public LicenseStatus getStatus() {
        return this.status;
    }

    /** Set a new status the this object. */
    private void setStatus(LicenseStatus status) {
        this.status = status;
    }

    /** @return _true_ if the license is valid_ */
    public boolean isValid() {
        // Both Valid and NearlyExpired count as usable. Every other status, including Validating,
        // does not.
        return this.status == LicenseStatus.Valid || this.status == LicenseStatus.NearlyExpired;
    }
}
