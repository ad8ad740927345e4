package com.milerio.android.license;

import com.milerio.android.TApplication;
import com.milerio.android.res.AppResources;
import com.milerio.android.vending.billing.LicenseCheck;
import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;
import com.milerio.license.License;
import com.milerio.license.License.ValidationListener;
import com.milerio.license.NoLicense;
import com.milerio.license2.LicenseFile;
import com.milerio.license2.MoasLicense;

import java.util.Calendar;

/**
 * Caches the expiration result as a single long: negative for missing, 0 while validating,
 * otherwise the expiry time in millis.
 */
public class LicenseInfo {

	protected static Logger2 log = LoggerFactory.getLogger("TEC-IT LicenseInfo");

	/**
	 * Represent a far-away date into the future. It is the upper boundary when
	 * checking if a license is "unlimited".
	 */
	public static final long FAR_FUTURE_MILLIS;

	static {
		// clear() drops the time fields, so the bound is midnight at the start of 31 Dec 2099 in
		// the default time zone.
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(2099, Calendar.DECEMBER, 31);
		FAR_FUTURE_MILLIS = cal.getTimeInMillis();
	}

	public enum State {
		MISSING, VALIDATING, VALID, EXPIRED
	}

	private LicenseCheck billingLicense;
	private TApplication app;
	private String licenseFile;
	private int responseCode;
	private Long expiresAt;
	private String errorDetail;
	private ValidationListener listener;
	/** The timestamp of the last acquisition of a license */
	private long lastAcquireTime;

	public LicenseInfo(TApplication app) {

		this.app = app;
		this.licenseFile = app.getString(AppResources.StringIds.commons_MOAS_licenseFile);
		log.trace("LIC: LicenseInfo: m_sLicenseFile set to '%s'", this.licenseFile);
		this.expiresAt = null;
		this.errorDetail = null;
		this.listener = null;
		this.billingLicense = null;
		this.lastAcquireTime = 0L;
		this.responseCode = -1;
	}

	/**
	 * @return The currently booked Application.
	 */
	public TApplication getApp() {

		return this.app;
	}

	public boolean isDemoAllowed() {

		// Code 66 is the billing license type (see updateExpiration); demo mode is refused once
		// such a license was seen.
		return this.responseCode != 66 && this.app.isDemo();
	}

	/**
	 * @return The error detail - empty string in case no error.
	 *
	 * @see ValidationListener
	 */
	public String getErrorDetail() {

		return this.errorDetail == null ? "" : this.errorDetail;
	}

	/**
	 * @return The type of the last validated license, <code>-1</code> if none.
	 */
	public int getResponseCode() {

		return this.responseCode;
	}

	public static boolean isValid(long exp) {

		return stateOf(exp) == State.VALID;
	}

	/**
	 * @param exp
	 *            The result of {@link #getExpiresAt()} or the argument passed
	 *            to the validation listener after (re-)validation.
	 * @return <code>true</code> if the validation is completed and validation
	 *          result is told by <code>getExpiresAt</code>.
	 */
	public static boolean isUsable(long exp) {

		final State state = stateOf(exp);
		return !(state == State.MISSING || state == State.VALIDATING);
	}

	public static State stateOf(long exp) {

		// Sign encodes state: -1 or -3 give MISSING, 0 gives VALIDATING, and a positive value is
		// VALID until it falls below the current time.
		return exp < 0 ? State.MISSING : exp == 0 ? State.VALIDATING
				: exp >= System.currentTimeMillis() ? State.VALID : State.EXPIRED;
	}

	public static boolean isExpired(long exp) {

		return stateOf(exp) == State.EXPIRED;
	}

	/**
	 * @return <code>true</code> if the license is expired or expires within
	 *          the next 30 days.
	 */
	public static boolean isExpiringSoon(long exp) {

		// 2592000000 ms is 30 days (30 × 86,400,000), so a date 29 days ahead minus 30 days lies
		// in the past and counts as expiring soon.
		return stateOf(exp - 2592000000L) == State.EXPIRED;
	}

	public static boolean isUnlimited(long exp) {

		return exp >= FAR_FUTURE_MILLIS;
	}

	/**
	 * @return The current state of the license. @see {@link #isValid(long)} and
	 *          {@link #isUsable(long)} to check that state.
	 */
	public State currentState() {

		return stateOf(getExpiresAt());
	}

	/**
	 * The listener will be informed at every new validation. In addition,
	 * <code>getExpiresAt()</code> should be called from within the listener
	 * <code>onValidation()</code>.
	 *
	 * @param listener
	 *            the listener to set.
	 */
	public void setListener(ValidationListener listener) {

		this.listener = listener;
	}

	/**
	 * @return the current billingLicense
	 */
	public LicenseCheck getBillingLicense() {

		if (this.billingLicense == null || this.billingLicense.isEmpty()) {
			// recreate the billing license when missing or empty
			this.billingLicense = createBillingLicense();
		}
		return this.billingLicense;
	}

	/**
	 * @return The expiration result: positive value representing the expiration,
	 *          <b>0</b> while the validation is in progress or a negative value
	 *          if the license is missing.
	 * @see #isUsable(long)
	 */
	public long getExpiresAt() {
		// The first read starts validation; the field then holds 0 or a result set synchronously
		// by validateWith.
		if (expiresAt == null) {
			startValidation();
		} else if (expiresAt > 5000 && expiresAt < System.currentTimeMillis()) {
			long now = System.currentTimeMillis();
			if (now - lastAcquireTime > 60 * 60 * 1000) {
				lastAcquireTime = now;
				log.debug("Starting license acquisition procedure...");
				startValidation();
			}
		}
		return expiresAt;
	}

	/**
	 * Set new payload. Uses {@link #createDefaultLicense()} to get the
	 * license the payload is set to and which is validated afterwards.
	 * 
	 * @param pl
	 *            the payload to set
	 * @see License#setPayload(Object)
	 * @see #validateWith(License)
	 */
	public boolean setData(String pl) {

		License<String> probablyAndroidLicense = createDefaultLicense();
		if (pl != null) {
			try {
				// -1 marks "missing" before the payload is applied; -3 records that applying it
				// threw.
				expiresAt = -1L;
				probablyAndroidLicense.setPayload(pl);
			} catch (Exception ex) {
				// Invalid license data
				expiresAt = -3L;
				log.error("License validation error while setting data", ex);
				if (listener != null) {
					listener.onValidation(probablyAndroidLicense, "Error while setting data", ex);
				}
			}
		}
		return validateWith(probablyAndroidLicense);
	}

	/**
	 * Start validation on the default license.
	 *
	 * @see #validateWith(License)
	 */
	public boolean startValidation() {

		return validateWith(createDefaultLicense());
	}

	/**
	 * Initiates the validation using the given license and returns whether the
	 * validation is running (true) or not (false, result is contained in the
	 * properties).<br>
	 * When running, the procedure tries to overwrite {@link #expiresAt} by the
	 * result as soon it's available. It does so using the given license within
	 * a {@link ValidationListener}.
	 *
	 * @see #getExpiresAt()
	 */
	protected boolean validateWith(License<String> probablyAndroidLicense) {

		// A billing license is kept, so it is not released below or in ValidationHandler.
		if (probablyAndroidLicense instanceof LicenseCheck) {
			this.billingLicense = (LicenseCheck) probablyAndroidLicense;
		}
		this.responseCode = probablyAndroidLicense.getType();
		this.expiresAt = probablyAndroidLicense.getExpiration();
		boolean run = false;
		// Only a license whose expiration reads -1 (missing) is validated; any other value is
		// taken as the final result without calling validate.
		if (this.expiresAt == -1L) {
			this.expiresAt = 0L;
			// Let the listener overwrite our content.
			run = probablyAndroidLicense.validate(new ValidationHandler(this));
			if (!run) {
				log.debug("License validation for " + probablyAndroidLicense + " not started!");
				this.expiresAt = -1L;
			} else {
				if (log.isEnabled())
					log.debug("License validation started");
			}
		}
		// Licenses that are neither running nor the held billing license are released here;
		// running ones are released by ValidationHandler when they finish.
		if (!run && this.billingLicense != probablyAndroidLicense) {
			// If not running, release the license.
			probablyAndroidLicense.release();
		}
		return run;
	}

	/**
	 * Creates the basic license of the application. Per default the following
	 * order is applied:
	 * <ul>
	 * <li>If a billing license is available: use it.
	 * <li>If application is in demo-mode: create evaluation license.
	 * <li>Otherwise: create {@link AndroidLicense}.
	 * </ul>
	 * @see #getBillingLicense()
	 * @return the created license
	 */
	protected License<String> createDefaultLicense() {

		// Always null here because createBillingLicense returns null; a subclass overriding it
		// skips the demo and AndroidLicense branches.
		License<String> license = getBillingLicense();
		if (license == null)  {
			if (app.isDemo()) {
				license = new NoLicense(68);
			} else {
				MoasLicense licv2 = new MoasLicense(app, log);
				log.trace("LIC: TApplication.createDefaultLicense: Create new Android License");
				license = new AndroidLicense(app, app.buildEncryptedReport(), licv2, app
						.getString(AppResources.StringIds.commons_MOAS_server_url), LicenseFile.create(
						app, licenseFile, log));
			}
		}
		return license;
	}

	/**
	 * Sets the expiration to the given license.<br>
	 * If the given license is missing, the current expiration is usable and
	 * <code>license.getType()</code> is the billing license type, then the
	 * state is not changed and <code>false</code> is returned.
	 *
	 * @param license
	 *            The license to be validated.
	 * @return Whether the license has been validated.
	 */
	protected boolean updateExpiration(License<?> license) {

		// A missing result from the billing type 66 does not overwrite an already usable
		// expiration.
		if (stateOf(license.getExpiration()) == State.MISSING && isUsable(expiresAt)
				&& license.getType() == 66) {
			log.info("Ignoring the upgrade in-app billing wrong license");
			return false;
		} else {
			responseCode = license.getType();
			expiresAt = license.getExpiration();
			log.info("License expiration: %d", expiresAt);
			return true;
		}
	}

	/** Creates the license for the in-app billing. */
	protected LicenseCheck createBillingLicense() {

		return null;
	}

	/**
	 * Inner listener class to bring back the thread changes to {@link #expiresAt}.
	 */
	private class ValidationHandler implements ValidationListener {

		private LicenseInfo owner;

		private ValidationHandler(LicenseInfo w) {

			this.owner = w;
		}

		public void onValidation(final License<?> license, final String detail, Throwable exception) {

			// Called from the license's validation callback; it writes expiresAt before the outer
			// listener reads it.
			LicenseInfo.this.updateExpiration(license);
			if (log.isEnabled())
				log.debug("License validation: end validation %1$d -> %2$s",
						this.owner.expiresAt, detail);
			// put error string into error log
			if (stateOf(this.owner.expiresAt) == LicenseInfo.State.MISSING) {
				log.error("License validation error while setting data: %s", detail, exception);
				this.owner.errorDetail = detail;
			} else {
				this.owner.errorDetail = null;
			}
			if (this.owner.listener != null) {
				this.owner.listener.onValidation(license, detail, exception);
			}
			if (this.owner.billingLicense != license) {
				// release the license unless it is the held billing license
				license.release();
			}
		}
	}
}
