/*
 * Reads a per-product XML license store and pulls out a license key that fits this device or
 * licensee. create resets the state and then, through init, replaces productName with the internal
 * file path that getLicense reads from. loadLicense and findProduct each set a LicenseMode before
 * calling read, and the readContent override branches on that mode. MODE_GETLICENSE walks into the
 * list that matches the application's product id and kind and takes the first usable license.
 * MODE_FINDPRODUCT only records whether such a list exists. The results are kept in shared fields
 * that the public getters expose afterwards, and performSync uses findProduct so that a sync runs
 * only when the external file holds this product.
 */
package com.milerio.license2;

import android.text.TextUtils;

import com.milerio.android.TApplication;
import com.milerio.commons.logger.Logger2;
import com.milerio.commons.storage.XmlFileBaseExt;
import com.milerio.commons.storage.XmlFileException;

import java.io.IOException;

import lombok.SneakyThrows;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LicenseFile extends XmlFileBaseExt
{
    /**
     * Parse results shared between the parse methods and the getters; resetState gives them their
     * starting values.
     */
    private boolean hasLicense;
    private boolean deviceMatched;
    private boolean productFound;
    
    private String key;
    private String licensee;
    private String deviceId;
    private String productName;

    private TApplication application;

    /**
     * Set just before each read and left in place afterwards; readContent and isModeSatisfied both
     * act on it.
     */
    private LicenseMode mode;

    /**
     * Creates a new license file. Use create instead.
     */
    private LicenseFile(TApplication application, String productName, Logger2 logger) {
        super(application, productName, "state_license.pref", logger);

        this.application = application;
        this.productName = productName;
    }

    /**
     * resetState has to run before init so that earlier results are cleared. After init, the
     * productName field holds the internal path rather than the name that was passed in.
     */
    public static LicenseFile create(TApplication application, String productName, Logger2 logger)
    {
        LicenseFile licenseFile = new LicenseFile(application, productName, logger);
        licenseFile.resetState();
        licenseFile.init(productName);
        return licenseFile;
    }

    /**
     * Has no application, name or logger, and neither resetState nor init is run on it.
     */
    public static LicenseFile createEmpty()
    {
        return new LicenseFile(null, null, null);
    }

    // Reset the license state
    @Override
    protected void resetState()
    {
        // invalidate all values
        hasLicense = false;
        // deviceMatched starts out true; a license found later overwrites it with whether the
        // match came from the device id rather than the licensee.
        deviceMatched = true;
        productFound = false;

        key = null;
        licensee = null;

        super.resetState();
    }
    
    /**
     *  Get the license from the moas database file
     * @return the license string
     */
    public String getLicense() {
        // productName holds the internal path set by init, so this reads the local file.
        return loadLicense(productName);
    }

    /**
     *  Load the license from the moas database file
     * @param productName, search for licenses with this name
     * @return the license string
     */
    public String loadLicense(String productName)
    {
        String license = null;
        
        logMessage("LIC: MOASLicenseFile.loadLicense: IN");
        
        try
        {
            // parse license file
            // and look for the given product
            setMode(LicenseMode.MODE_GETLICENSE);
            // Because the mode was set just before this call, readContent searches for a license
            // entry instead of only checking for the product.
            read(productName);
            if (hasLicense())
            {
                license = getKey();

                logFormatted("LIC: MOASLicenseFile.loadLicense: key='%s'", license);
            }
        }
        catch (XmlFileException e)
        {
            // A read failure is kept as text through setRootName and is not rethrown; the method
            // then returns null, the same result as when no license is found.
            setRootName("Error occurred: " + e.getMessage() + "\n");
        }

        logMessage("LIC: MOASLicenseFile.loadLicense: OUT");
        
        return license;
    }
    
    /**
     *  Delete the local license file
     */
    public void refresh()
    {
        // Only removes the local file; the fields filled by an earlier parse keep their values
        // until resetState runs.
        deleteInternalFile();
    }

    /**
     *  Synchronize the license file if the external database contains the product
     * @return the synchronization state
     */
    @Override
    protected XmlFileBaseExt.SyncState performSync() throws IOException
    {
        SyncState eState;

        // The external path is passed where findProduct expects a name, so the check runs against
        // the external file before the base class sync is allowed.
        if (findProduct(getExternalPath()))
        {
            // synchronize given product file
            eState = super.performSync();
        }
        else
        {
            // do nothing as the external database
            // does not contain the given product
            eState = SyncState.NotSynchronized;
            logMessage("LIC: MOASLicenseFile.synchronizeFile: license file NOT synchronized.");
        }

        return eState;
    }
    
    private boolean findProduct(String productName)
    {
        boolean bResult = false;
        
        logMessage("LIC: MOASLicenseFile.findProduct: IN");

        try
        {
            // check if the given product is correct
            setMode(LicenseMode.MODE_FINDPRODUCT);
             // Product-search mode makes readContent record only whether a matching license list
             // exists, without reading any keys.
             read(productName);
            boolean bProductFound = isProductFound();
            bResult = bProductFound;

            logFormatted("LIC: MOASLicenseFile.findProduct: bProductFound='%b'", bProductFound);
        }
        catch (XmlFileException e)
        {
            // A read error is stored as text and leaves the result false, so performSync reports
            // NotSynchronized.
            setRootName("Error occurred: " + e.getMessage() + "\n");
        }

        logMessage("LIC: MOASLicenseFile.findProduct: OUT");
        
        return bResult;
    }
    
    @Override
    @SneakyThrows
    protected void readContent(XmlPullParser parser)
    {
        logMessage("LIC: MOASLicenseFile.parseRoot: IN");
        try
        {
            boolean bFinished = false;

            int eventType = parser.getEventType();
            // Events are read until the document ends or an END_TAG is met at this level; child
            // elements are consumed by the skip and parse calls.
            while (!bFinished && (eventType != XmlPullParser.END_DOCUMENT))
            {
                eventType = parser.next();
                switch (eventType) 
                {
                    case XmlPullParser.START_TAG:
                        int tag = lookupRootCode(parser);

                        LicenseMode mode = getMode();
                        // Code 1 is milerio_license_list as registered in initialize. Any other
                        // element is skipped, and so is every further list once the current mode's
                        // goal is already met. For example, a second matching list after a license
                        // has been found is skipped.
                        if ((tag != 1) || isModeSatisfied(mode))
                        {
                            skipElement(parser);
                            logMessage("LIC: MOASLicenseFile.parseRoot: other tag found");
                        }
                        else
                        {
                            switch (mode)
                            {
                                case MODE_FINDPRODUCT:
                                {
                                    parseLicensesForProduct(parser);
                                    break;
                                }
                                default:
                                {
                                    parseLicenses(parser);
                                    break;
                                }
                            }

                            logMessage("LIC: MOASLicenseFile.parseRoot: tag 'licenses' found");
                        }
                    break;
                    case XmlPullParser.END_TAG:
                        bFinished = true;
                    break;
                }
            }
        }
        catch (XmlPullParserException | IOException e)
        {
            throw new XmlFileException(e.getMessage(), e);
        }
        
        logMessage("LIC: MOASLicenseFile.parseRoot: OUT");
    }
    
    /**
     *  Parse the licenses node and its licenses if it belongs to this product
     * @param parser
     */
    @SneakyThrows
    private void parseLicenses(XmlPullParser parser) 
    {
        logMessage("LIC: MOASLicenseFile.parseLicenses: IN");
        
        try
        {
            boolean bFinished = false;
            
            // get product number, if any
            int nProduct = 0;
            int nKind = 1;
            
            try
            {
                // A missing product attribute defaults to 0. Non-numeric text throws and is
                // ignored, so nProduct also stays 0 then.
                nProduct = Integer.parseInt(getAttribute(parser, "product", "0"));
            }
            catch (NumberFormatException e)
            {
                // don't take care
            }

            logFormatted("LIC: MOASLicenseFile.parseLicensesForProduct: product=%d", nProduct);
            
            // A product kind is optional
            try
            {
                // The kind defaults to 1 when the attribute is missing or not numeric. For
                // example, product="12" kind="x" is treated as product 12, kind 1.
                nKind = Integer.parseInt(getAttribute(parser, "kind", "1"));
            }
            catch (NumberFormatException e)
            {
                // don't take care
            }

            logFormatted("LIC: MOASLicenseFile.parseLicenses: nKind=%d", nKind);

            // Licenses are read only from the list whose product and kind both equal the
            // application's; any other list is skipped whole.
            if ((nProduct == application.getProductId() ) && (nKind == application.getProductKind()))
            {
                int eventType = parser.getEventType();
                while (!bFinished && eventType != XmlPullParser.END_DOCUMENT)
                {
                    eventType = parser.next();
                    switch (eventType) 
                    {
                        case XmlPullParser.START_TAG:
                            int tag = lookupRootCode(parser);
                            // Code 2 is license. Once one license has been accepted, every later
                            // license element is skipped, so the first match wins.
                            if ((tag != 2) || hasLicense())
                            {
                                skipElement(parser);
                                logMessage("LIC: MOASLicenseFile.parseLicenses: other tag found");
                            }
                            else
                            {
                                parseLicense(parser);
                                
                                logMessage("LIC: MOASLicenseFile.parseLicenses: tag 'license' found");
                            }
                        break;
                        case XmlPullParser.END_TAG:
                            bFinished = true;
                            break;
                    }
                }
            }
            else
            {
                skipElement(parser);
            }
        }
        catch (XmlPullParserException | IOException e)
        {
            throw new XmlFileException(e.getMessage(), e);
        }
        
        logMessage("LIC: MOASLicenseFile.parseLicenses: OUT");
        
    }
    
    /**
     *  Parse a single licenses node, check for products
     * @param parser
     */
    private void parseLicensesForProduct(XmlPullParser parser) 
    {
        logMessage("LIC: MOASLicenseFile.parseLicensesForProduct: IN");
        
        // get product number, if any
        int nProduct = 0;
        int nKind = 1;
        
        try
        {
            nProduct = Integer.parseInt(getAttribute(parser, "product", "0"));
        }
        catch (NumberFormatException e)
        {
            // don't take care
        }

        logFormatted("LIC: MOASLicenseFile.parseLicensesForProduct: product=%d", nProduct);
        
        // A product kind is optional
        try
        {
            nKind = Integer.parseInt(getAttribute(parser, "kind", "1"));
        }
        catch (NumberFormatException e)
        {
            // don't take care
        }
        logFormatted("LIC: MOASLicenseFile.parseLicenses: nKind=%d", nKind);
        
        if ((nProduct == application.getProductId()) && (nKind == application.getProductKind()))
        {
            // Only sets the flag and never clears it; clearing is left to resetState.
            setProductFound(true);
            logMessage("LIC: MOASLicenseFile.parseLicensesForProduct: product found");
        }
        
        // The list's content is skipped in this mode because only the list's attributes are
        // needed.
        skipElement(parser);
        
        logMessage("LIC: MOASLicenseFile.parseLicensesForProduct: OUT");
    }

    /**
     *  Parse a single license node, check for the device ID or the licensee
     * @param parser
     */
    private void parseLicense(XmlPullParser parser) 
    {
        logMessage("LIC: MOASLicenseFile.parseLicense: IN");
        
        boolean hasLicense = false;
        
        // A missing device_id or licensee_id reads as an empty string, which counts as no licensee
        // for isLicenseeSet.
        String strSystem = getAttribute(parser, "device_id", "");
        logFormatted("LIC: MOASLicenseFile.parseLicense: device='%s'", strSystem);
        String systemId = application.getSystemId();
        logFormatted("LIC: MOASLicenseFile.parseLicense: systemid='%s'", systemId);
        
        // get licenseeId if any
        String strLicensee = getAttribute(parser, "licensee_id", "");
        logFormatted("LIC: MOASLicenseFile.parseLicense: licensee='%s'", strLicensee);
        
        // check if device or licensee matches
        boolean bMatches = matchesDevice(strSystem);
        boolean bMatchesLicensee = isLicenseeSet(strLicensee);
        
        // A licensee_id that is merely non-empty is enough to read the key, even when the device
        // id does not match.
        if (bMatches || bMatchesLicensee)
        {
            // the device or licensee matches, read the key
            String strKey = getAttribute(parser, "hash", "");
            logFormatted("LIC: MOASLicenseFile.parseLicense: hash='%s'", strKey);

            // A matching entry with an empty hash is ignored, and hasLicense stays false so that
            // later license elements are still checked.
            if (strKey.length() > 0)
            {
                logMessage("LIC: MOASLicenseFile.parseLicense: license found");
                
                hasLicense = true;
                setHasLicense(hasLicense);
                setKey(strKey);
                setDeviceId(strSystem);
                // Records whether the match came from a device identifier, as opposed to only a
                // licensee_id.
                setDeviceMatched(bMatches);
                setLicensee(strLicensee);
            }
        }

        skipElement(parser);
        
        logMessage("LIC: MOASLicenseFile.parseLicense: OUT");
    }

    private boolean isLicenseeSet(String strLicensee)
    {
        return (null != strLicensee) && !strLicensee.equals("");
    }

    private boolean matchesDevice(String strSystem)
    {
        // check if the serial or IMEI number, HIMEI or the AndroidID
        // is the same as the one in the license file
        String serial = application.getSerialNumber();
        String imei = application.getImei();
        String himei = application.getHimei();
        String rilSerial = application.getRilSerialNumber();
        String androidId = application.getPreferredDeviceId();

        // TextUtils.equals treats two nulls as equal and a null and a string as different, so an
        // identifier that cannot be read never matches a non-empty device_id.
        return TextUtils.equals(himei, strSystem) || TextUtils.equals(imei, strSystem)
                || TextUtils.equals(serial, strSystem) || TextUtils.equals(rilSerial, strSystem)
                || TextUtils.equals(androidId, strSystem);
    }
    
    private boolean isModeSatisfied(LicenseMode mode)
    {
        boolean bModeSatisfied = false;
        // MODE_INVALID, or any other value, gives false, so no list is skipped because its goal is
        // already met.
        switch (mode)
        {
            case MODE_GETLICENSE:
                bModeSatisfied = hasLicense();
                break;
            case MODE_FINDPRODUCT:
                bModeSatisfied = isProductFound();
                break;
        }
        
        return bModeSatisfied;
    }

    @Override
    protected double getAppVersion()
    {
        return 1.0;
    }

    @Override
    protected int getRootCode()
    {
        // Code 0 is the license_file element registered in initialize.
        return 0;
    }

    @Override
    protected void initialize()
    {
        // These codes are what lookupRootCode returns and what readContent and parseLicenses test
        // against: 1 for the list and 2 for a single license.
        registerCode("license_file", 0);
        registerCode("milerio_license_list", 1);
        registerCode("license", 2);
    }

    private String getKey()
    {
        return key;
    }

    private void setKey(String strKey)
    {
        key = strKey;
    }

    public String getDeviceId()
    {
        return deviceId;
    }

    private void setDeviceId(String deviceId)
    {
        this.deviceId = deviceId;
    }

    public String getLicensee()
    {
        return licensee;
    }

    private void setLicensee(String licensee)
    {
        this.licensee = licensee;
    }

    public boolean hasLicense()
    {
        return hasLicense;
    }

    private void setHasLicense(boolean hasLicense)
    {
        this.hasLicense = hasLicense;
    }

    public boolean isDeviceMatched()
    {
        return deviceMatched;
    }

    private void setDeviceMatched(boolean deviceMatched)
    {
        this.deviceMatched = deviceMatched;
    }

    public boolean isProductFound()
    {
        return productFound;
    }

    private void setProductFound(boolean productFound)
    {
        this.productFound = productFound;
    }

    public String getProductName()
    {
        return productName;
    }

    private enum LicenseMode
    {
        MODE_INVALID,
        MODE_GETLICENSE,
        MODE_FINDPRODUCT,
    }
    
    /*
     * Init the local attributes
     */
    private void init(String productName)
    {
        // applyFileName must run first so that getInternalPath already reflects the product's
        // file.
        applyFileName(productName);
        this.productName = getInternalPath();
    }
    
    private LicenseMode getMode()
    {
        return mode;
    }

    private void setMode(LicenseMode mode)
    {
        this.mode = mode;
    }

    public boolean isUpToDate()
    {
        // Reports only whether a license file exists, not whether it holds a usable key.
        return hasAnyFile();
    }
}
