/*
 * Builds the query for a license activation call. buildRequest first makes sure the DeviceInfo
 * given at construction has a device description, and stops with a MoasException if it does not.
 * It then adds the description, code, firmware version and serial from DeviceInfo, together with
 * the caller's values, as ordered name/value pairs. RequestParams.toString renders the whole list
 * as a relative URL with a UTF-8 encoded query.
 */
package com.milerio.license2;

import android.text.TextUtils;

import com.milerio.commons.device.DeviceInfo;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class ActivationRequest
{
    private DeviceInfo deviceInfo;
    private MessageDigest digest;
    private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Name/value pairs keep the order they were added in, so the query lists parameters in call
     * order.
     */
    @SuppressWarnings("serial")
    public class RequestParams extends ArrayList<NameValuePair>
    {
        private String url;

        public RequestParams(String url)
        {
            this.url = url;
        }

        /**
         * A null value is left out of the query and the method returns false; any other value is
         * sent as its toString text.
         */
        public boolean addParam(String name, Object value)
        {
            if (value == null)
            {
                return false;
            }
            return super.add(new BasicNameValuePair(name, value.toString()));
        }

        @Override
        public String toString()
        {
            // Gives for example "toas-01.ashx?code=AB12&email=a%40b.c"; the "?" is written even
            // when no pair was added.
            return url + "?" + URLEncodedUtils.format(this, "UTF-8");
        }
    }

    protected ActivationRequest(DeviceInfo deviceInfo, MessageDigest digest)
    {
        this.deviceInfo = deviceInfo;
        this.digest = digest;
    }

    public RequestParams buildRequest(String activationCode, String email, String company,
            String country, String city, String zipcode) throws MoasException
    {
        String systemID = deviceInfo.getDescription();

        // A null or empty description means no device identifier is available, so the request is
        // refused before any parameter is built.
        if (TextUtils.isEmpty(systemID))
        {
            throw new MoasException(
                    "Permission TELEPHONE for reading Serial or IMEI number is missing.");
        }
        RequestParams requestParams = new RequestParams("toas-01.ashx");
        requestParams.addParam("code", activationCode);
        requestParams.addParam("email", email);
        requestParams.addParam("company", company);
        requestParams.addParam("products",
                deviceInfo.getCode() + ";" + deviceInfo.getFirmwareVersion());
        requestParams.addParam("systemid", systemID);
        requestParams.addParam("licensekinds",
                deviceInfo.getCode() + ";" + deviceInfo.getSerial() + ";Unknown");
        // The default locale's language code is upper-cased, so "de" becomes "DE".
        requestParams.addParam("lan", Locale.getDefault().getLanguage().toUpperCase());
        requestParams.addParam("country", country);
        requestParams.addParam("city", city);
        requestParams.addParam("zip", zipcode);
        // Adding the current time in milliseconds makes every generated URL unique.
        requestParams.addParam("NoCache", System.currentTimeMillis());
        return requestParams;
    }

}
