package com.milerio.android.license;

import android.content.Context;

import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;
import com.milerio.license.FixLicense;
import com.milerio.license.License;
import com.milerio.license.NoLicense;
import com.milerio.license2.LicenseFile;
import com.milerio.license2.MoasLicenseApi;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Delegates to one internal license picked at construction and re-picked by applyOverride: a
 * NoLicense in demo builds, the LVL license, or the MOAS license.
 */
public class AndroidLicense implements License {

	public static final FixLicense LICENSE_ID = new FixLicense('O',
			0L);

	protected static Logger2 log = LoggerFactory.getLogger("AndroidLicense");

	private Context context;
	private License<String> license;
	private MoasLicense moasLicense;
	private AndroidLVLicense vendingLicense;
	private String resetDetail;


	@Override
	public void setPayload(Object value) {

		applyOverride((String)value);
	}

	@Override
	public Object getPayload() {

		return getLicenseString();
	}

	public AndroidLicense(Context context, String lvlPublicKey,
			MoasLicenseApi naLicenseApi, String license_server_uri,
			LicenseFile licenseFile) {

		super();

		this.context = context;
		this.license = null;
		this.moasLicense = null;
		this.vendingLicense = null;
		this.resetDetail = null;

		// Package names ending in ".demo" never get an LVL or MOAS license, so validation always
		// goes through NoLicense.
		if (context.getPackageName().endsWith(".demo")) {
			// no license in demo!
			this.moasLicense = null;
			this.license = new NoLicense(68);
			log.trace("LIC: AndroidLicense - DEMO!");

		} else {
			// first try Play-Store LVL
			this.vendingLicense = new AndroidLVLicense(this.context, lvlPublicKey);
			this.license = this.vendingLicense;

			// if a MOAS api is set, go on ...
			if (naLicenseApi != null) {
				this.moasLicense =
						new MoasLicense(context, license_server_uri, licenseFile, naLicenseApi);

				// if no MOAS activation key (yet) go back to vending store ...
				// (special handling for NO activation key needed)
				if (this.moasLicense.getActivationKey() == null &&
						this.moasLicense.checkActivationKeyNeeded()) {
					log.trace("LIC: AndroidLicense - activation key null!");
					// else set the MOAS license ...
				} else {
					this.license = this.moasLicense;
					log.trace("LIC: AndroidLicense - MOAS license!");
				}
			}
			else
				log.trace("LIC: AndroidLicense - MOAS is null!");
		}

		log.info("Android license internal: %s", this.license.toString());
	}

	public String getLicenseString() {

		return this.license.getPayload();
	}

	/**
	 * "REMOVE" and "EXPIRED" (any case) are commands, not keys; they keep the current internal
	 * license and only queue a detail for the next validate call.
	 */
	public void applyOverride(String actKey) {

		if (this.license instanceof NoLicense) {
			this.resetDetail = null;
			log.trace("LIC: AndroidLicense.set - DEMO");
		}
		// if reset is requested ...
		else if (actKey != null && actKey.equalsIgnoreCase("REMOVE")) {
			// isResetDetail compares against this exact text, so both must change together.
			this.resetDetail = "License is reset by user";   	// set detail for coming validation call
			if (this.vendingLicense != null)
				this.vendingLicense.resetLicense();
			if (this.moasLicense != null)
				this.moasLicense.resetLicense();
			log.trace("LIC: AndroidLicense.set - RESET LICENSE");

		} else if (actKey != null && actKey.equalsIgnoreCase("EXPIRED")) {
		    this.resetDetail = "License is expired by user";  // set detail for coming validation call
            // Keeps today's month, day and time but moves the year to 2000, a date always in the
            // past, so both licenses read as expired.
            Calendar cal = GregorianCalendar.getInstance();
            cal.set(Calendar.YEAR, 2000);
            if (this.vendingLicense != null)
            	this.vendingLicense.setExpiration(cal.getTimeInMillis());
            if (this.moasLicense != null)
                this.moasLicense.setExpirationDate(cal.getTimeInMillis());
            log.trace("LIC: AndroidLicense.set - LICENSE EXPIRED");

		} else {
			this.resetDetail = null;

			// special handling on empty activation keys (treated like no activation key)
			if (actKey != null && actKey.length() == 0)
				actKey = null;

			// there is an activation key change -> adapt ...
			this.license = this.vendingLicense;
			if (this.moasLicense != null) {
				// apply activation key
				this.moasLicense.setActivationKey(actKey);

				// if no MOAS activation key (yet) go back to vending store ...
				// (special handling for NO activation key needed)
				if (actKey == null && this.moasLicense.checkActivationKeyNeeded()) {
					log.trace("LIC: AndroidLicense.set - activation key null!");
					// else set the MOAS license ...
				} else {
					this.license = this.moasLicense;
					log.trace("LIC: AndroidLicense.set - MOAS license!");
				}

			} else
				log.trace("LIC: AndroidLicense.set - MOAS is null!");

			log.info("AndroidLicense set %s", this.license.toString());
		}
	}

	/**
	 * Validate the receiver license. If a reset or expire detail is pending,
	 * the listener is informed immediately with that detail and
	 * <code>true</code> is returned. Otherwise the validation is delegated to
	 * the current internal license and the listener is informed with its
	 * result.
	 *
	 * @return the result of the delegated validation, or <code>true</code> if
	 *          the pending detail has been reported.
	 */
	@Override
	public boolean validate(ValidationListener listener) {

		log.trace("LIC: AndroidLicense.validate - IN");

		// validate ...
		// if reset request is set, do not validate but return message instead
		if (this.resetDetail != null) {
			log.trace("LIC: AndroidLicense.validate - detail command set");
			listener.onValidation(this, this.resetDetail, null);
			this.resetDetail = null;
			return true;

			// else do normal validation
		} else {
			log.info("Start validation of %s", this.license.toString());
			log.trace("LIC: AndroidLicense.validate - validating");
			// The wrapper reports this object instead of the inner license, so listeners see the
			// AndroidLicense and query its type and expiration.
			return this.license.validate(
					(lic, detail, exception) -> this.notifyValidation(listener, lic, detail, exception));
		}
	}

	private void notifyValidation(ValidationListener listener, License<?> lic, String detail, Throwable exception) {

		listener.onValidation(this, detail, exception);
	}

	@Override
	public int getType() {

		return this.license.getType();
	}

	@Override
	public long getExpiration() {
		return this.license.getExpiration();
	}

	/**
	 * Release the redeemable license. After the {@link #release()} method
	 * is called, the receiver license cannot be used to check its validity
	 * again.
	 */
	@Override
	public void release() {
		// After release the internal license is null, so getType, getExpiration, validate and
		// toString throw until a new instance is made.
		if (this.license != null) {
			this.license.release();
			this.license = null;
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Android license (")
				.append(this.license)
				.append(this.moasLicense == null ? " no" : " with")
				.append(" MOAS: ")
				.append(getExpiration())
				.append(")");
		return sb.toString();
	}

	public static boolean isResetDetail(String detail)
	{
		return detail != null && detail.equals("License is reset by user");
	}
}
