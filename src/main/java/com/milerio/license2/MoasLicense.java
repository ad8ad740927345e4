/*
 * License backed by a key that comes either from a server request or from a license file; validate
 * passes the key to a LicenseValidator configured by initClient and stores the result as the
 * expiration. expirationDate also records state: setLicenseKey sets -2 for no key and -1 for an
 * unvalidated key, validate sets -3 for a missing key and -2 on error, and any positive value
 * counts as cached. The client and validator are created lazily; release closes only the client.
 */
package com.milerio.license2;

import com.milerio.android.TApplication;
import com.milerio.commons.device.DeviceInfo;
import com.milerio.commons.logger.Logger2;

public class MoasLicense implements MoasLicenseApi
{
	private long expirationDate;
	private TApplication application;
	private Logger2 logger;
	private String statusMessage;
	private String licenseKey;
	private String customerName;
	private String contactEmail;
	private LicenseServerClient client;
	private LicenseValidator validator;
	/**
	 * Holds a char code, 'M' after a server request and 'F' after loading a file, which getType
	 * returns.
	 */
	private int source;

	@Override
	public void setPayload(Object payload)
	{
		setLicenseKey((String) payload);
	}

	@Override
	public Object getPayload()
	{
		return getLicenseKey();
	}

	public MoasLicense(TApplication application, Logger2 logger)
	{
		logDebug("LIC: MOASLicense");
		this.application = application;
		this.logger = logger;
		this.expirationDate = -2L;
		this.statusMessage = null;
		this.licenseKey = null;
		this.customerName = null;
		this.contactEmail = null;
		this.client = null;
		this.validator = null;
		this.source = 'M';
	}

	@Override
	public void setLicenseKey(String sLicenseKey)
	{
		licenseKey = sLicenseKey;
		// Any new key, even the same one, drops a cached positive expiration, so the next validate
		// asks the validator again.
		expirationDate = licenseKey == null ? -2L
										    : -1L;

		logFormatted("LIC: MOASLicense.set: licenseKey='%s'", maskKey(licenseKey));
		logFormatted("LIC: MOASLicense.set: expirationDate='%d'", expirationDate);
	}

	public String getLicenseKey()
	{
		return licenseKey;
	}

	@Override
	public String getCustomerName()
	{
		return customerName;
	}

	@Override
	public void setCustomerName(String sValue)
	{
		customerName = sValue;
	}

	@Override
	public String getContactEmail()
	{
		return contactEmail;
	}

	@Override
	public void setContactEmail(String sValue)
	{
		contactEmail = sValue;
	}

	@Override
	public DeviceInfo getHost()
	{
		return application;
	}

	@Override
	public boolean validate(ValidationListener listener)
	{
		// Skip validation if expiration is already set
		if (expirationDate > 0)
		{
			listener.onValidation(this, "Cached license", null);			
			return true;
		}

		if (licenseKey == null)
		{
			expirationDate = -3L;
			logDebug("LIC: MOASLicense.validate: licenseKey='null'");
			logFormatted("LIC: MOASLicense.validate: expirationDate='%d'", expirationDate);
			listener.onValidation(this, "No license key", null);
			return false;
		}

		try
		{
			// The validator is enabled only when there is no contact e-mail, e.g. null or ""
			// enables it; this replaces whatever loadLicenseFile set.
			boolean bEnabled = contactEmail == null || contactEmail.length() == 0;
			initClient(customerName, contactEmail, bEnabled);
			expirationDate = validator.validate(licenseKey);
			logFormatted("LIC: MOASLicense.validate: licenseKey='%s'", maskKey(licenseKey));
			logFormatted("LIC: MOASLicense.validate: expirationDate='%d'", expirationDate);
			listener.onValidation(this, expirationDate < 0 ? "Invalid MOAS license key" : (statusMessage != null ? statusMessage : "Valid MOAS license key"), null);
		}
		catch (Throwable x)
		{
			// A failed validation resets the expiration to -2, the same value as having no key, so
			// the next call validates again rather than using a cached result.
			expirationDate = -2L;
			logFormatted("LIC: MOASLicense.validate(Throwable): expirationDate='%d'", expirationDate);
			listener.onValidation(this, "Error while validating the license key", x);
		}
		// Errors and negative results still return true; only the missing-key path returns false.
		return true;
	}

	/**
	 * Request a new license from remote server
	 * @param sServer contains license server url
	 * @throws MoasException
	 */
	@Override
	public String requestLicense(String sServer, String sIdentifier, String sCustomer, String sContactEmail,
				   String sMessage, String sCategoryId, String sCategoryName) throws MoasException
	{
		source = 'M';
		// The client is built on the first request and reused until release.
		if (client == null)
		{
			client = new LicenseServerClient(application);
		}
		ActivationRequest.RequestParams params = client.getSigner().buildRequest(sIdentifier, sCustomer, sContactEmail, sMessage, sCategoryId, sCategoryName);
		LicenseServerClient.Response2 response = client.sendRequest(sServer, params);
		// A server rejection carries the server's text, which MoasException.getDisplayMessage
		// returns in place of the generic message.
		if (response instanceof LicenseServerClient.ErrorResponse)
		{
			LicenseServerClient.ErrorResponse err = (LicenseServerClient.ErrorResponse)response;
			throw new MoasException("Request rejected by server", err.getMessage());
		}
		
		// Extract the data from the response
		LicenseServerClient.SuccessResponse resp = (LicenseServerClient.SuccessResponse)response;
		statusMessage = resp.getStatusMessage();
		customerName = resp.getCustomerName();
		// Going through setLicenseKey resets the expiration to -1 for a non-null key, so the new
		// key is checked on the next validate.
		setLicenseKey(resp.getLicenseKey());
		return getLicenseKey();
	}

	@Override
	public String loadLicenseFile(LicenseFile licenseFile)
	{
		source = 'F';
		String sLicenseKey = licenseFile.getLicense();
		logFormatted("LIC: MOASLicense.loadLicenseKeyFromFile: license key ='%s'", maskKey(sLicenseKey));

		// A missing key is only logged; the null key is still stored, which leaves the expiration
		// at -2.
		if(sLicenseKey == null)
		{
			logFormatted("LIC: MOASLicense.loadLicenseKeyFromFile: Error='%s'", licenseFile.getRootName());
		}

		customerName = licenseFile.getDeviceId();
		contactEmail = licenseFile.getLicensee();
		boolean bValidID = licenseFile.isDeviceMatched();

		// Here the validator is enabled only when the file's device id matched.
		initClient(customerName, contactEmail, bValidID);
		setLicenseKey(sLicenseKey);
		return getLicenseKey();
	}

	private void initClient(String customerName, String contactEmail, boolean bEnabled)
	{
		// Creates the validator once and reuses it; the key, licensee and enabled flag are
		// reapplied on every call.
		if (validator == null)
		{
			  validator = new LicenseValidator(application, logger);
		}
		validator.setKey(customerName);
		validator.setLicensee(contactEmail);
		validator.setEnabled(bEnabled);
	}

	@Override
	public int getType()
	{
		return source;
	}

	@Override
	public long getExpiration()
	{
		return expirationDate;
	}

	@Override
	public void release()
	{
		if (client != null)
		{
			client.close();
			client = null;
		}
	}

	@Override
	public String toString()
	{
		return "MOAS{"+expirationDate+licenseKey+"}";
	}

	/**
	 * Hides the license key in log output
	 */
	private static String maskKey(String sKey)
	{
		// Unlike maskCode in ActivationFile, an empty key is masked too; only null shows as null.
		return sKey == null ? null : "****";
	}

	public void logDebug(String sText)
	{
		if (logger != null)
		{
			logger.trace(sText);
		}
	}

	public void logFormatted(String sText, Object ... values)
	{
		if (logger != null)
		{
			logger.trace(sText, values);
		}
	}
}
