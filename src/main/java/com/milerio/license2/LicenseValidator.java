/*
 * Checks a signed software key against this device's identifiers or a licensee and returns its
 * expiration time. validate decodes the key. The first six decoded bytes are an expiration date,
 * and the bytes after them are an RSA signature. For each candidate id, buildLicenseData builds a
 * text from the product id, product kind, date and id, and verifySignature checks the signature
 * against the application's signing certificate. When enabled, identifiers are tried starting with
 * the type chosen by setKey; when disabled, only the licensee set through setLicensee is tried.
 */
package com.milerio.license2;

import android.text.TextUtils;

import com.milerio.android.DeviceIdentity;
import com.milerio.android.TApplication;
import com.milerio.commons.logger.Logger2;
import com.milerio.license.codec.Decoder;
import com.milerio.license.codec.DecodeException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.security.Signature;
import java.security.cert.CertPath;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LicenseValidator
{
    /**
     * One formatter is shared by every instance; parseExpiration is also called from
     * ResponseParser.
     */
    private static final SimpleDateFormat dateFormat;
    private DeviceIdentity.IdType idType;
    private boolean enabled;
    private Logger2 logger;
    private String key;
    private String licensee;
    private TApplication application;

    static
    {
        dateFormat = new SimpleDateFormat("MMyyyydd", Locale.GERMANY);
    }

    public static X509Certificate loadCertificate(String name) throws Exception
    {
        // Certificates are read as classpath resources under /META-INF/; a missing resource is
        // reported by name.
        InputStream stream = LicenseValidator.class.getResourceAsStream("/META-INF/" + name);
        if (stream == null) 
        {
            throw new Exception("Unknown certificate file " + name);
        }
        return parseCertificate(stream);
    }

    static X509Certificate parseCertificate(InputStream stream) throws IOException, CertificateException
    {
        try 
        {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            // The stream is read as a PKCS7 certificate path, and only its first certificate is
            // returned.
            CertPath path = certFactory.generateCertPath(stream, "PKCS7");
            return (X509Certificate) path.getCertificates().get(0);
        } 
        finally 
        {
            // The stream is closed whether or not parsing succeeds.
            stream.close();
        }
    }

    public LicenseValidator(TApplication application, Logger2 logger)
    {
        this.application = application;
        this.logger = logger;

        // Device matching is on by default, and no licensee is set.
        this.enabled = true;
        this.key = null;
        this.licensee = null;
    }

    /**
     * Validate the software key.
     * @param softKey
     * @return -2 if license is not OK, otherwise expiration date of the license in
     * milliseconds
     */
    public long validate(String softKey)
    {
        // check key given
        if ((softKey == null) || (softKey.length() < 10)) 
        {
            throw new InvalidParameterException("Invalid key");
        }

        // defaults
        String expirationDate = null;
        boolean valid = false;

        // try to decode string
        try 
        {
            // A key that cannot be decoded throws DecodeException, which leaves valid false and
            // yields -2.
            byte[] raw = Decoder.decode(softKey);
            // The first six bytes are read as the date text, for example "062515"; verifySignature
            // skips the same six bytes.
            expirationDate = new String(raw, 0, 6);
            String licensee = getLicensee(); // MOAS license file

            // verify key
            if (isEnabled()) 
            {
                // The id type chosen by setKey is tried first; if setKey was never called the type
                // is null, and the switch cannot run on it.
                switch (getIdType()) 
                {
                    case HIMEI:
                        logger.debug("LIC: HIMEI found --> %s", application.getHimei());
                        // HIMEI is tried again in the fallback chain below if this first try
                        // fails.
                        valid = verifyWith(raw, expirationDate, application.getHimei());
                        break;
                    case IMEI:
                        logger.debug("LIC: IMEI found --> %s", application.getImei());
                        valid = verifyWith(raw, expirationDate, application.getImei());
                        break;
                    case SERIAL:
                        logger.debug("LIC: SERIAL found --> %s", application.getSerialNumber());
                        valid = verifyWith(raw, expirationDate, application.getSerialNumber());
                        break;
                    default:
                        logger.debug("LIC: UNKNOWN found");
                        valid = false;
                }

                logger.debug("LIC: License Valid (1st try): %s", valid);

                // check possible alternatives
                if (!valid) 
                {
                    // Try HIMEI number
                    valid = verifyWith(raw, expirationDate, application.getHimei());
                    logger.debug("LIC: HIMEI: %s", valid);

                    // Try IMEI number
                    if (!valid) 
                    {
                        valid = verifyWith(raw, expirationDate, application.getImei());
                    }
                    logger.debug("LIC: IMEI: %s", valid);

                    // Try serial number
                    if (!valid) {
                        valid = verifyWith(raw, expirationDate, application.getSerialNumber());
                    }
                    logger.debug("LIC: SERIAL: %s", valid);

                    // Try the serial number used by some Samsung devices
                    if (!valid) 
                    {
                        valid = verifyWith(raw, expirationDate, application.getRilSerialNumber());
                    }
                    logger.debug("LIC: SERIAL (SAMSUNG): %s", valid);

                    // Try Android ID
                    if (!valid) 
                    {
                        valid = verifyWith(raw, expirationDate, application.getPreferredDeviceId());
                    }
                    logger.debug("LIC: ANDROID_ID: %s", valid);
                }
            } 
            else 
            {
                // no device match check --> verify against the licensee
                if ((licensee != null) && !licensee.equals("")) 
                {
                    // With device matching off, only a non-empty licensee can make the key valid.
                    valid = verifyWith(raw, expirationDate, licensee);
                }
            }

            logger.debug("LIC: License Valid (2nd try): %s", valid);
        } 
        catch (DecodeException e) 
        {
            // ignore, the key can't be decoded
        }

        // the expiration date in milliseconds
        long date;
        if (valid) 
        {
            logger.trace("LIC: MOASLicenseValidator.validate: license ok");
            // A date that does not parse also gives -2, the same value as an invalid key.
            date = parseExpirationMillis(expirationDate);
        } 
        else 
        {
            logger.trace("LIC: MOASLicenseValidator.validate: license invalid");
            date = -2L;
        }
        return date;
    }

    /**
     * Builds the license data the key's signature is checked against.
     */
    private byte[] buildLicenseData(String expirationDate, String id) 
    {
        // force the id to "#+*;-:" (instead of an empty id or "---")
        if (TextUtils.isEmpty(id) || TextUtils.equals(id, "---")) 
        {
            // A null or empty id and "---" are all replaced by the same fixed string, so they all
            // produce the same signed text.
            id = "#+*;-:";
        }

        // With product 12, kind 1, date "062515" and id "ABC", the text is "Android Key
        // [12|1|062515]ABC".
        StringBuilder licenseData = new StringBuilder();
        licenseData.append("Android Key ");
        licenseData.append("[");
        licenseData.append(application.getProductId());
        licenseData.append("|");
        licenseData.append(application.getProductKind());
        licenseData.append("|");
        licenseData.append(expirationDate);
        licenseData.append("]");
        licenseData.append(id);

        // trace
        log("LIC: MOASLicenseValidator.validate: license data='%s'", licenseData.toString());
        log("LIC: MOASLicenseValidator.validate: product ID='%d'", application.getProductId());
        log("LIC: MOASLicenseValidator.validate: product kind='%d'", application.getProductKind());
        log("LIC: MOASLicenseValidator.validate: expiration date='%s'", expirationDate);
        log("LIC: MOASLicenseValidator.validate: system ID='%s'", application.getSystemId());
        log("LIC: MOASLicenseValidator.validate: used ID='%s'", id);
        log("LIC: MOASLicenseValidator.validate: licensee='%s'", getLicensee());
        // The text is signed as UTF-8 bytes, so non-ASCII ids give multi-byte input.
        return licenseData.toString().getBytes(StandardCharsets.UTF_8);
    }
    
    private boolean verifyWith(byte[] raw, String expirationDate, String id)
    {
        byte[] licenseData = buildLicenseData(expirationDate, id);
        return verifySignature(raw, licenseData);
    }
    
    
    private boolean verifySignature(byte[] raw, byte[] licenseData) 
    {
        boolean ok = false;
        try 
        {
            // get signature instance
            Signature sig = Signature.getInstance("SHA1withRSA");

            // get certificate
            X509Certificate certificate = application.getSigningCertificate();
            // Without a signing certificate, every key is rejected.
            if (certificate != null) {

                // verify signature
                sig.initVerify(certificate.getPublicKey());
                sig.update(licenseData, 0, licenseData.length);
                // The signature starts after the six date bytes, so a decoded key of six bytes or
                // fewer cannot verify.
                ok = sig.verify(raw, 6, raw.length - 6);
            }
        } 
        catch (GeneralSecurityException e) 
        {
            // don't take care
        }

        return ok;
    }

    
    /*
     * Parses the expiration date (MMyyyydd, a two-digit year is expanded to 20yy).
     */
    static Date parseExpiration(String expirationDateString) throws ParseException
    {
        final StringBuilder myExpirationDateString = new StringBuilder(expirationDateString);
        // A six-character date has "20" inserted after the month: "062515" becomes "06202515",
        // which is 15 June 2025 in MMyyyydd.
        if (myExpirationDateString.length() == 6)
        {
            myExpirationDateString.insert(2, "20");
        }

        return dateFormat.parse(myExpirationDateString.toString());
    }

    /*
     * Parses the expiration date and returns it in milliseconds,
     * or -2 if it can't be parsed.
     */
    private static long parseExpirationMillis(String expirationDateString)
    {
        // Returns the date's epoch milliseconds, or -2 when the text does not fit MMyyyydd.
        long millis = -2L;
        try
        {
            Date myExpirationDate = parseExpiration(expirationDateString);
            return myExpirationDate.getTime(); 
        }
        catch (ParseException ex)
        {
        }
        return millis;
    }

    /**
     * Writes a trace message if a logger is set.
     * @param sfmt the message format.
     * @param args the format arguments.
     */
    public void log(String sfmt, Object... args) 
    {
        // Only the trace calls made through this method check for a missing logger.
        if (logger != null) 
        {
            logger.trace(sfmt, args);
        }
    }

    /**
     *  If necessary, call this method to set key.
     * @param licenseKey
     */
    public void setKey(String licenseKey) 
    {
        key = licenseKey;
        // Changing the key also changes which identifier validate tries first.
        setIdType(DeviceIdentity.getIdType(key));
    }

    private DeviceIdentity.IdType getIdType() 
    {
        return idType;
    }

    private void setIdType(DeviceIdentity.IdType idType) 
    {
        this.idType = idType;
    }

    String getLicensee() 
    {
        return licensee;
    }

    /**
     *  If necessary, call this method to set licensee.
     * @param licensee
     */
    public void setLicensee(String licensee) 
    {
        this.licensee = licensee;
    }

    boolean isEnabled() 
    {
        return enabled;
    }

    /**
     *  If necessary, call this method to enable/disable.
     * @param enabled
     */
    public void setEnabled(boolean enabled) 
    {
        this.enabled = enabled;
    }
}
