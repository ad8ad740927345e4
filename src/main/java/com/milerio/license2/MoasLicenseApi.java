package com.milerio.license2;

import com.milerio.commons.device.DeviceInfo;
import com.milerio.license.License;

/**
 * MOAS licensing model
 *
 */
public interface MoasLicenseApi extends License
{
	/**
	 * Returns the device information for the current device.

	 * @return device info
	 */
	DeviceInfo getHost();

	/**
	 * Sets a license key for later usage.
	 *
	 * @param sLicenseKey key to set, may be null
	 */
	void setLicenseKey(String sLicenseKey);

	/**
	 * Import an activation request response from a file and returns the license key
	 * block
	 *
	 * @param file request response file
	 * @return the license key block
	 */
	String loadLicenseFile(LicenseFile file);

	/**
	 * Request a new license from a remote license server
	 * @param baseUri the base URI of the MOAS license server
	 * @return the completed license
	 * @throws MoasException if the request fails or is rejected
	 */
	String requestLicense(String baseUri, String user, String customer, String contactEmail, String comment, String userType, String connectionId) throws MoasException;

	/**
	 * Gets the current customer name.
	 *
	 * @return customer name from current licence or null
	 */
	String getCustomerName();

	/**
	 * Sets the end customer name.
	 *
	 * @param customerName end customer name
	 */
	void setCustomerName(String customerName);

	String getContactEmail();

	void setContactEmail(String contactEmail);

	/**
	 * Payloads for this license model are license key strings; any other type throws
	 * ClassCastException.
	 */
	@Override
	default void setPayload(Object payload)
	{
		setLicenseKey((String) payload);
	}

}
