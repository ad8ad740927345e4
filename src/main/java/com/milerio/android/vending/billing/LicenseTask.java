package com.milerio.android.vending.billing;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.android.billingclient.api.BillingResult;
import com.milerio.android.AppInfo;
import com.milerio.android.TApplication;
import com.milerio.android.license.LicenseInfo;
import com.milerio.android.res.AppResources;
import com.milerio.commons.logger.Logger2;
import com.milerio.license.License;
import com.milerio.license2.ActivationFile;
import com.milerio.license2.LicenseFile;
import com.milerio.license2.LicenseServerClient;
import com.milerio.license2.LicenseValidator;
import com.milerio.license2.MoasException;
import com.milerio.license2.ActivationRequest;

import java.io.IOException;
import java.util.Locale;

/** Provides download of product licenses. */
public class LicenseTask extends AsyncTask<Void, Void, LicenseTask.TaskResult> {
    private static Logger2 logger = BillingEnvironment.logger;

    /** Type codes for the source of a license. */
    public final static int LICENSE_CODE_LICENSE_FILE = 'F';
    public final static int LICENSE_CODE_ACTIVATION_FILE = 'A';
    public final static int LICENSE_CODE_MANUAL = 'M';

    /**
     * Built once when the class is loaded and sent with each server request.
     */
    private final static String deviceInfo = "dev{" + Build.VERSION.RELEASE + "," + Build.MODEL + "}";
    /**
     * describeDevice() runs during static initialisation, so AppInfo must already be available
     * before this class is first used.
     */
    private final static String appInfo = "appl{" + describeDevice() + ",0,2}";

    /**
     * The file based data for a license file. Having an instance of this is not a guarantee it has
     * been loaded.
     */
    private LicenseFile licenseFile;
    /**
     * The file based data for an activation file. Having an instance of this is not a guarantee that
     * it has been loaded.
     */
    private ActivationFile activationFile;
    /** The communications. */
    private LicenseServerClient communication;
    /** The license system. */
    private LicenseValidator licenseSystem;
    /** Other objects and values. */
    private Context context;
    private TaskRequest request;
    private TaskState state;
    private ResultListener pending;
    private final String serverUrl;

    /**
     * Interface definition for a callback to be invoked when data from the license server becomes
     * available.
     */
    public interface ResultListener {
        public void onInfo(SkuInfo info);

        public void onResult(License<String> receipt, SkuInfo info, BillingResult result);
    }

    /**
     * The mode of a request.
     */
    private enum RequestMode {
        Auto,
        Activation
    }

    /**
     * Internal class holding information submitted when requesting a license.
     */
    private class TaskRequest {
        private RequestMode mode;
        private String activationCode;

        private TaskRequest(RequestMode mode, String arg) {
            this.mode = mode;
            this.activationCode = arg;
        }
    }

    /**
     * A simple record of an license.
     */
    @SuppressWarnings("rawtypes")
    private class LicenseRecord implements License {
        int type;
        String data;
        long expiration;
        String error;

        private LicenseRecord(int type, String data, long expiration, String error) {
            this.type = type;
            this.data = data;
            this.expiration = expiration;
            this.error = error;
        }

        public void update(String data, long expiration, String error) {
            this.data = data;
            this.expiration = expiration;
            this.error = error;
        }

        public String getError() {
            return this.error;
        }

        @Override
        public void release() {
        }

        @Override
        public boolean validate(License.ValidationListener listener) {
            // With no data, the record is reset to "no license" with expiration -1. A default
            // error text is used only when none was set.
            if (TextUtils.isEmpty(data)) {
                this.error = TextUtils.isEmpty(error) ? "No license available" : error;
                // update() receives the field error, which was just assigned on the line above. So
                // the message chosen above is kept, not replaced.
                this.update(null, -1, error);
                logger.info("-- %s: Validate failed", this.getClass().getSimpleName());
            }
            // The listener is called on every path, and the method always returns true. The
            // outcome is carried only by the error argument.
            listener.onValidation(this, this.error, null);
            return true;
        }

        public void setData(String data) {
            this.data = data;
            // Replacing the data invalidates any earlier expiration, until it is validated again.
            this.expiration = -1; // not valid, yet
        }

        @Override
        public void setPayload(Object data) {
            setData((String) data);
        }

        public String getData() {
            return data;
        }

        @Override
        public Object getPayload() {
            return getData();
        }

        @Override
        public int getType() {
            return type;
        }

        @Override
        public long getExpiration() {
            return expiration;
        }

        @Override
        public String toString() {
            String result = "";
            // Only the type line uses Locale.ROOT. The other lines use the default locale.
            result += String.format(Locale.ROOT, "Type: %d \n", this.type);
            result += String.format("Data: '%s' \n", this.data);
            result += String.format("Expiration: '%tc' \n", this.expiration);
            result += String.format("Error: '%s' \n", this.error);
            return result;
        }
    }

    /** The state of the processing of a license or activation file. */
    private enum StorageStep {
        /** No file has been processed, yet. */
        NoFile,
        /** The file has been synchronized. */
        Synchronized,
        /** The file has been parsed, but it contained no usable data. */
        Parsed,
        /** The parsed data from the file has been used. */
        DataLoaded,
    }

    /**
     * The parsed license data. Not every field gets used all the time.
     */
    private class LicenseData {
        private String systemId;
        private String licenseKey = null;
        private String contact = null;
        private Long expiration = null;
        private String webNote = null; // note from the server
        private String statusMessage = null; // a note from the local validation
    }

    /**
     * The parsed activation data. Not every field gets used all the time.
     */
    class ActivationData implements SkuInfo {
        /**
         * Starts as NoConnection until cacheResult records how far the server request actually
         * got.
         */
        private RequestState connectionState = RequestState.NoConnection;
        private String activationCode = null;

        private ActivationData() {
        }

        @Override
        public RequestState getState() {
            return connectionState;
        }

        @Override
        public String getId() {
            return activationCode;
        }
    }

    /**
     * The container of data delivered by the background license retrieval.
     */
    class TaskResult {
        private LicenseData license;
        private ActivationData activation;
    }

    /**
     * The internal state of the license request process. Not all fields are used at any given
     * point.
     */
    private class TaskState {
        /** The state of any permission file currently used. */
        private StorageStep licenseStep;
        private StorageStep activationStep;
        /** The source of the last used data. */
        private LicenseOrigin origin;
        /** The results created by execution. */
        private TaskResult result;
        /** The persistent license store. */
        private CachedLicenseState store;
        /** Time of the last check on the server. */
        private long lastCheckTime;
        /** Human readable error message, they may need to be understandable by users. */
        private String errorMessage;

        /** Constructor. */
        private TaskState(Context ctx) {
            this.licenseStep = StorageStep.NoFile;
            this.activationStep = StorageStep.NoFile;
            this.origin = LicenseOrigin.NoData;
            this.result = new TaskResult();
            this.store = new CachedLicenseState(ctx);
            this.errorMessage = null;
        }

        private void setLicenseStep(StorageStep step) {
            this.licenseStep = step;
        }

        private void setActivationStep(StorageStep step) {
            this.activationStep = step;
        }

        private void setErrorMessage(String txt) {
            this.errorMessage = txt;
        }

        /**
         * Gives the type code stored in LicenseRecord.getType(). The result is 0 while the origin
         * is still NoData.
         */
        private int originCode() {
            return codeFor(this.origin);
        }

        /**
         * Converts the origin of the active receipt into the license type code.
         * 
         * @return a single character code, or 0 if there is no data
         */
        private int codeFor(LicenseOrigin origin) {
            int result;
            switch (origin) {
                case LicenseFile: {
                    result = LICENSE_CODE_LICENSE_FILE;
                    break;
                }
                case ActivationFile: {
                    result = LICENSE_CODE_ACTIVATION_FILE;
                    break;
                }
                case ActivationDirect: {
                    result = LICENSE_CODE_MANUAL;
                    break;
                }
                case ActivationCache: {
                    // A cached origin is resolved through the source that was persisted with the
                    // cache. If that stored source is ActivationCache again, this recurses once
                    // more.
                    LicenseOrigin cachedSource = state.store.getLicenseDataSource();
                    result = codeFor(cachedSource);
                    break;
                }
                case NoData:
                default: {
                    result = 0;
                    break;
                }
            }
            return result;
        }

        /** @return true if the last check is at least one week ago */
        private boolean isCheckDue() {
            logger.trace("LIC: Time Difference: %d --> %d", System.currentTimeMillis() - this.lastCheckTime, 604800000L);
            // 604800000 ms is 7 × 24 × 3600 × 1000, which is one week. A lastCheckTime of 0,
            // meaning never checked, always makes a check due.
            return System.currentTimeMillis() - this.lastCheckTime >= 604800000L;
        }
    }

    /**
     * Information about the source of the information relevant for the currently active license.
     */
    enum LicenseOrigin {
        /** No information has given or loaded, yet. */
        NoData,
        /** The information comes from a license file. */
        LicenseFile,
        /** The information comes from an activation file. */
        ActivationFile,
        /** The information comes from an activation code given directly. */
        ActivationDirect,
        /** The information comes from the cached data. */
        ActivationCache,
    };

    /**
     * Returns an instance of this task.
     * 
     * @param ctx
     *            a Context
     * @param licenseFile
     *            a LicenseFile (maybe null)
     * @param activationFile
     *            an ActivationFile (maybe null)
     * @return an instance of this task
     */
    public static LicenseTask create(Context ctx, LicenseFile licenseFile, ActivationFile activationFile) {
        return new LicenseTask(ctx, licenseFile, activationFile);
    }

    /**
     * Constructor, defines the default values of this task.
     * 
     * @param ctx
     *            a Context
     * @param licenseFile
     *            a LicenseFile (maybe null)
     * @param activationFile
     *            an ActivationFile (maybe null)
     */
    private LicenseTask(Context ctx, LicenseFile licenseFile, ActivationFile activationFile) {
        // Keeping the application context avoids holding on to an activity. The cast to
        // TApplication below requires that the application class is a TApplication.
        this.context = ctx.getApplicationContext();
        this.licenseFile = licenseFile;
        this.activationFile = activationFile;

        this.communication = null;
        this.licenseSystem = new LicenseValidator((TApplication) context, logger);
        this.request = null;
        this.state = null;
        this.pending = null;
        serverUrl = context.getString(AppResources.StringIds.commons_MOAS_server_url);
    }

    /**
     * Starts the automatic determination of the license key. Nothing is started when the task is
     * running or has already been started.
     */
    boolean start(ResultListener callback) {
        // An AsyncTask can be executed only once, and pending stays set after the first start. So
        // each instance runs a single request; callers need a new task for the next one.
        if (getStatus() == AsyncTask.Status.RUNNING || this.pending != null) {
            return false;
        }
        this.request = new TaskRequest(RequestMode.Auto, null);
        this.pending = callback;
        this.execute();
        return true;
    }

    /** @return the version name and code of the application */
    private static String describeDevice() {
        AppInfo appInfo = AppInfo.getInstance();
        String infoString = appInfo.getVersionName() + "," + appInfo.getVersionCode();
        return infoString;
    }

    /**
     * Loads the license and activation files, retrieves a license from the server if needed and
     * validates the license.
     */
    private void runAutoLoad() throws MoasException {
        // The files are loaded only when present and in sync. An unsynchronised file is skipped
        // entirely, leaving the cached state in effect.
        if (this.licenseFile != null && licenseFile.isUpToDate()) {
            loadLicenseFile(this.licenseFile);
        }
        if (this.activationFile != null && this.activationFile.isSynchronized()) {
            loadActivationFile(this.activationFile);
        }
        // The web step runs before validation so that a freshly fetched key is the one that gets
        // validated and cached.
        retrieveLicenseFromWeb();
        validateLicense();
    }

    /**
     * Applies the given activation code, then works like {@link #runAutoLoad()}.
     */
    private void applyCodeThenLoad(String activationCode) throws MoasException {
        // The direct code is applied first and sets the origin to ActivationDirect. Because of
        // that, the file loaders below only close the streams and clear their change flags; they
        // do not overwrite the code.
        applyActivationDirect(activationCode);
        if (this.licenseFile != null && licenseFile.isUpToDate()) {
            loadLicenseFile(this.licenseFile);
        }
        if (this.activationFile != null && this.activationFile.isSynchronized()) {
            loadActivationFile(this.activationFile);
        }
        retrieveLicenseFromWeb();
        validateLicense();
    }

    /**
     * Loads the license data from the license file, if nothing has been loaded yet and the file has
     * changed.
     * 
     * @throws MoasException
     */
    private void loadLicenseFile(LicenseFile licenseFile) throws MoasException {
        logger.trace("LIC: IabMoasLicenseTask.loadLicenseFromFile: - license file found.");
        try {
            // The file is synchronized before the content is read. A failure here aborts the whole
            // run with a MoasException.
            licenseFile.synchronizeFile();
        } catch (IOException e) {
            throw new MoasException(String.format("Cannot copy license file %s", licenseFile.getProductName()));
        }
        StorageStep outcomeStep = StorageStep.Synchronized;
        logger.trace("LIC: IabMoasLicenseTask.loadLicenseFromFile: - license synchronized.");
        LicenseData licenseFileData = null;
        // File content is used only while nothing else has set the origin in this run, and only if
        // the file reports a change. Otherwise just the change flag is cleared.
        if (getState().origin == LicenseOrigin.NoData && licenseFile.needsSynchronization()) {
            licenseFileData = new LicenseData();
            logger.trace("LIC: IabMoasLicenseTask.loadLicenseFromFile: - license file change.");
            licenseFileData.licenseKey = licenseFile.getLicense();
            licenseFileData.systemId = licenseFile.getDeviceId();
            licenseFileData.contact = licenseFile.getLicensee();
            logger.trace("LIC: IabMoasLicenseTask.loadLicenseFromFile: license key ='%s'", licenseFileData.licenseKey);
            // A file without a license key is treated as Parsed. In applyLicenseLoad this wipes
            // both the cached license and the activation code.
            if (licenseFileData.licenseKey == null) {
                logger.trace("LIC: IabMoasLicenseTask.loadLicenseFromFile: Error='%s'", licenseFile.getRootName());
                logger.trace("LIC: IabMoasLicenseTask.loadLicenseFromFile: - license file not loaded");
                outcomeStep = StorageStep.Parsed;
            } else {
                logger.trace("LIC: IabMoasLicenseTask.loadLicenseFromFile: - license key loaded from file");
                outcomeStep = StorageStep.DataLoaded;
            }
        } else {
            // Marks the file as seen, so an unchanged file is not reparsed on the next run.
            licenseFile.clearChanged();
        }
        applyLicenseLoad(outcomeStep, licenseFileData);
    }

    /**
     * Loads the activation code from an activation file, if nothing has been loaded yet and the
     * file has changed.
     * 
     * @throws MoasException
     */
    private void loadActivationFile(ActivationFile activationFile) throws MoasException {
        logger.trace("LIC: IabMoasLicenseTask.loadActivationFromFile: - activation file found.");
        try {
            activationFile.synchronizeFile();
        } catch (IOException e) {
            throw new MoasException(String.format("Cannot copy activation file %s", activationFile.getProductName()));
        }
        StorageStep outcomeStep = StorageStep.Synchronized;
        logger.trace("LIC: IabMoasLicenseTask.loadActivationFromFile: - activation file synchronized.");
        ActivationData activationData = null; // it needs only to be provisional
        if (getState().origin == LicenseOrigin.NoData && activationFile.needsSynchronization()) {
            activationData = new ActivationData();
            logger.trace("LIC: IabMoasLicenseTask.loadActivationFromFile: - activation file changed.");
            activationData.activationCode = activationFile.getActivationCode();
            logger.trace("LIC: IabMoasLicenseTask.loadActivationFromFile: activation code ='%s'",
                    activationData.activationCode);
            // A missing code gives Parsed, which clears the cached license and activation code in
            // applyActivationLoad.
            if (activationData.activationCode == null) {
                logger.trace("LIC: IabMoasLicenseTask.loadActivationFromFile: Error='%s'", activationFile.getRootName());
                logger.trace("LIC: IabMoasLicenseTask.loadActivationFromFile: - activation file not loaded");
                outcomeStep = StorageStep.Parsed;
            } else {
                logger.trace("LIC: IabMoasLicenseTask.loadActivationFromFile: - activation code loaded from file");
                outcomeStep = StorageStep.DataLoaded;
            }
        } else {
            activationFile.clearChanged();
        }
        applyActivationLoad(outcomeStep, activationData);
    }

    /**
     * Applies an activation code that has been given by the user directly.
     */
    private void applyActivationDirect(String activationCode) {
        logger.trace("LIC: IabMoasLicenseTask.applyActivationCodeDirect: - new activation code '%s'.", activationCode);
        ActivationData activationData = new ActivationData();
        activationData.activationCode = activationCode;
        // This notifies the listener through onInfo synchronously. Here that happens on the
        // background thread.
        storeActivation(activationData);
    }

    /**
     * Retrieves a license from the license server with the cached activation code, if the cached
     * license is missing, not usable, expired or expiring soon, or if a check is due. The outcome
     * and the connection state are cached.
     */
    private void retrieveLicenseFromWeb() throws MoasException {
        // The activation code may come from the store, an activation file or a direct entry,
        // whichever was applied last in this run.
        String code = state.result.activation == null ? null : state.result.activation.activationCode;
        LicenseData licenseData = null;
        TApplication app = (TApplication) context;
        SkuInfo.RequestState connectionStatus = SkuInfo.RequestState.NoConnection;
        // Missing internet permission aborts before cacheResult runs. The cached state from
        // earlier steps is still committed by doInBackground.
        if (!app.hasInternetPermission()) {
            throw new MoasException("Internal Error: No internet permissions!");
        }

        try {
            // Using the information already existing saves server requests.
            Long validExpiration = state.result.license == null ? null : state.result.license.expiration;
            // The server is contacted only when the current license has no usable, non-expiring
            // date or the weekly check is due. A still-valid key avoids the request.
            if (validExpiration == null || !LicenseInfo.isUsable(validExpiration) || LicenseInfo.isExpired(validExpiration)
                    || LicenseInfo.isExpiringSoon(validExpiration) || state.isCheckDue()) {
                // Without an activation code there is nothing to request. In that case licenseData
                // stays null and only the connection state is recorded.
                if (!TextUtils.isEmpty(code)) {
                    licenseData = new LicenseData();
                    if (this.communication == null)
                        this.communication = new LicenseServerClient(app);
                    // From here on the server might be contacted, the status
                    // is updated with each step.
                    connectionStatus = SkuInfo.RequestState.RequestSent;
                    ActivationRequest.RequestParams request = communication.getSigner().buildRequest(code, "noreply@vendor.example", "No company",
                            deviceInfo, appInfo, "0000");
                    logger.trace("LIC: IabMoasLicenseTask.retrieveLicenseFromWeb.run: - m_communication.execute");
                    LicenseServerClient.Response2 response = communication.sendRequest(getServerUrl(), request);
                    connectionStatus = SkuInfo.RequestState.ResponseReceived;
                    logger.trace("LIC: IabMoasLicenseTask.retrieveLicenseFromWeb.run: - received");
                    if (response instanceof LicenseServerClient.ErrorResponse) {
                        logger.trace("LIC: IabMoasLicenseTask.retrieveLicenseFromWeb.run: - rejected by server");
                        LicenseServerClient.ErrorResponse fault = (LicenseServerClient.ErrorResponse) response;
                        // On rejection the state stays ResponseReceived, and the partly filled
                        // licenseData has no key, so cacheResult stores no license.
                        throw new MoasException("Request rejected by server", fault.getMessage());
                    } else {
                        // Received a valid response from the server
                        LicenseServerClient.SuccessResponse srv = (LicenseServerClient.SuccessResponse) response;
                        licenseData.systemId = srv.getCustomerName();
                        licenseData.licenseKey = srv.getLicenseKey();
                        licenseData.webNote = srv.getStatusMessage();
                        // The response is valid; the license itself is
                        // validated later.
                        connectionStatus = SkuInfo.RequestState.ResponseValid;
                        if (licenseData.licenseKey != null) {
                            logger.trace("LIC: IabMoasLicenseTask.retrieveLicenseFromWeb: - license key loaded from web'");
                        } else {
                            logger.trace("LIC: IabMoasLicenseTask.retrieveLicenseFromWeb: - license key NOT loaded from web");
                        }
                    }
                }
            }
        } finally {
            // Always runs, even when an exception is thrown above, so the connection state reaches
            // the activation data on every path.
            cacheResult(connectionStatus, licenseData);
        }
    }

    /**
     * Validates the current license key with the license system and caches the outcome. A positive
     * expiration date is extended by a grace period of 15 days.
     */
    private void validateLicense() {
        // Init
        final LicenseData licenseData = state.result.license;
        // Check license
        if (licenseData != null) {
            String key = licenseData.systemId;
            licenseSystem.setKey(key);
            licenseSystem.setLicensee(licenseData.contact);
            // Validation is enabled only when no licensee name is known, as with keys obtained
            // from the server.
            licenseSystem.setEnabled(TextUtils.isEmpty(licenseData.contact));
            licenseData.expiration = licenseSystem.validate(licenseData.licenseKey);
            // Only a positive expiration gets the 15-day grace period: 1296000000 ms is 15 ×
            // 86400000. For example, an expiry at t becomes t + 1296000000. Negative values stay
            // negative and mark the key as invalid.
            if (licenseData.expiration > 0) {
                licenseData.expiration += 1296000000L;
            }
            
            logger.trace("LIC: MOASLicense.validate: systemId='%s'", licenseData.systemId);
            logger.trace("LIC: MOASLicense.validate: licenseKey='%s'", licenseData.licenseKey);
            logger.trace("LIC: MOASLicense.validate: expirationDate='%tc'", licenseData.expiration);

            if (licenseData.expiration < 0) {
                licenseData.statusMessage = "Invalid MOAS license key";
            } else {
                // For a valid key, a note from the server takes precedence over the default text.
                if (licenseData.webNote != null) {
                    licenseData.statusMessage = licenseData.webNote;
                } else {
                    licenseData.statusMessage = "Valid MOAS license key";
                }
            }
            // Update cache
            cacheLicense(licenseData);
        }
    }

    /**
     * Creates the task state and loads the cached license data from the store.
     */
    private void loadStoredData() {
        // A fresh TaskState is created for each run. All in-memory state starts from what the
        // store holds.
        state = new TaskState(context);
        CachedLicenseState store = state.store;
        store.read();
        TaskResult result = state.result;
        String rawLicense = store.getLicenseKey();
        // Cached license and code are restored independently. Either, both or neither may exist.
        if (rawLicense != null) {
            LicenseData licenseData = new LicenseData();
            licenseData.systemId = store.getSystemId();
            licenseData.licenseKey = rawLicense;
            licenseData.contact = store.getLicensee();
            licenseData.expiration = store.getExpirationDate();
            result.license = licenseData;
        }
        String activationCode = store.getActivationCode();
        if (activationCode != null) {
            ActivationData activationData = new ActivationData();
            activationData.activationCode = activationCode;
            result.activation = activationData;
        }
        state.lastCheckTime = store.getTimestampOfLastCheck();
    }

    /** Commits a regular state update to the shared preferences. */
    private void commitStore() {
        state.store.write();
    }

    /**
     * Stores an activation code that has been given by the user directly, replacing any license,
     * and notifies the listener.
     */
    private void storeActivation(ActivationData activationData) {
        TaskResult result = state.result;
        CachedLicenseState store = state.store;
        state.origin = LicenseOrigin.ActivationDirect;
        result.license = null;
        result.activation = activationData;
        store.clearLicense();
        store.setActivationCode(activationData.activationCode);
        store.setLicenseDataSource(state.origin);
        // pending must be set, which start() guarantees before execute().
        this.pending.onInfo(activationData);
    }

    /**
     * Writes the outcome of loading the license file to the state and the store.
     * 
     * @param licenseStep
     *            the step of the source file.
     * @param data
     *            the license data to be stored
     * @throws MoasException
     */
    private void applyLicenseLoad(StorageStep licenseStep, LicenseData data) throws MoasException {
        final TaskResult result = state.result;
        final CachedLicenseState store = state.store;
        final LicenseOrigin dataSource = LicenseOrigin.LicenseFile;
        state.setLicenseStep(licenseStep);
        // -2: no license key, -1: not validated yet
        if (data != null)
            data.expiration = data.licenseKey == null ? -2L : -1L;
        switch (licenseStep) {
            case DataLoaded: {
                // Info is coming from a license file, any activation code is
                // set to null
                if (data == null) {
                    throw new MoasException("Internal Error: license data may not be null, when data has been loaded.");
                }
                result.license = data;
                // A license file supersedes any activation code, in memory and in the store.
                result.activation = null;
                state.origin = dataSource;
                store.setLicense(data.systemId, data.licenseKey, data.contact, data.expiration);
                store.clearActivationCode();
                store.setLicenseDataSource(state.origin);
                break;
            }
            case Parsed: {
                // The file contained no license, so license and activation
                // code are deleted.
                result.license = null;
                result.activation = null;
                state.origin = dataSource;
                store.clearLicense();
                store.clearActivationCode();
                store.setLicenseDataSource(state.origin);
                break;
            }
            case NoFile: {
                break;
            }
            case Synchronized: {
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Writes the outcome of loading the activation file to the state and the store and notifies
     * the listener if an activation code is available.
     * 
     * @param activationStep
     *            The step of the source file
     * @param data
     *            the {@link ActivationData} with the activation code to be stored
     */
    private void applyActivationLoad(StorageStep activationStep, ActivationData data) {
        final TaskResult result = state.result;
        final CachedLicenseState store = state.store;
        LicenseOrigin dataSource = LicenseOrigin.ActivationFile;
        state.setActivationStep(activationStep);
        switch (activationStep) {
            case DataLoaded: {
                // Info is coming from an activation file, any license is set
                // to null
                result.license = null;
                result.activation = data;
                state.origin = dataSource;
                store.clearLicense();
                store.setActivationCode(data.activationCode);
                store.setLicenseDataSource(state.origin);
                break;
            }
            case Parsed: {
                // The file contained no activation code, so license and
                // activation code are deleted.
                result.license = null;
                result.activation = null;
                state.origin = dataSource;
                store.clearLicense();
                store.clearActivationCode();
                store.setLicenseDataSource(state.origin);
                break;
            }
            case NoFile: {
                break;
            }
            case Synchronized: {
                break;
            }
            default: {
                break;
            }
        }
        // Runs for every step, so a cached activation code is also reported via onInfo even when
        // the file brought nothing new.
        if (hasActivationCode(result.activation)) {
            pending.onInfo(result.activation);
        }
    }

    private static boolean hasActivationCode(ActivationData data) {
        return data != null && !TextUtils.isEmpty(data.activationCode);
    }

    /**
     * Writes a license retrieved from the server to the cache and records the connection state of
     * the activation code.
     * 
     * @param connectionStatus
     *            the state of the server request
     * @param result
     *            the retrieved license, maybe null
     */
    private void cacheResult(SkuInfo.RequestState connectionStatus, LicenseData result) {
        TaskResult from = state.result;
        CachedLicenseState store = state.store;
        LicenseData freshLicense = result;
        // Only a response carrying a non-empty key replaces the cached license and resets the
        // weekly check timer. Because of that check, the ternary below always yields -1.
        if (freshLicense != null && !TextUtils.isEmpty(freshLicense.licenseKey)) {
            // -2: no license key, -1: not validated yet
            freshLicense.expiration = freshLicense.licenseKey == null ? -2L : -1L;
            state.lastCheckTime = System.currentTimeMillis();
            from.license = freshLicense;
            store.setLicense(freshLicense.systemId, freshLicense.licenseKey, freshLicense.contact, freshLicense.expiration);
            store.setTimestampOfLastCheck(state.lastCheckTime);
        }
        if (hasActivationCode(from.activation)) {
            from.activation.connectionState = connectionStatus;
            // A code that only came from the cache marks the origin as ActivationCache, so
            // originCode() can look up the stored source.
            if (state.origin == LicenseOrigin.NoData) {
                state.origin = LicenseOrigin.ActivationCache;
            }
        }
    }

    /**
     * Writes a validated license to the cache.
     * 
     * @param freshLicense
     *            the license to be stored
     */
    private void cacheLicense(LicenseData freshLicense) {
        CachedLicenseState store = state.store;
        // Entries with an empty key are not written, so an invalid validation result with no key
        // leaves the store as it was.
        if (freshLicense != null && !TextUtils.isEmpty(freshLicense.licenseKey)) {
            store.setLicense(freshLicense.systemId, freshLicense.licenseKey, freshLicense.contact, freshLicense.expiration);
            if (state.origin == LicenseOrigin.NoData) {
                state.origin = LicenseOrigin.ActivationCache;
            }
        }
    }

    /** Loads the cached state, runs the requested operation and stores the state again. */
    @Override
    protected TaskResult doInBackground(Void... params) {
        loadStoredData();
        // Every MoasException becomes the error message. The store is written in all cases,
        // including after a partial run.
        try {
            switch (request.mode) {
            case Auto: {
                runAutoLoad();
                break;
            }
            case Activation: {
                applyCodeThenLoad(request.activationCode);
                break;
            }
            default:
                break;
            }
        } catch (MoasException e) {
            state.setErrorMessage(e.getMessage());
        } finally {
            commitStore();
        }
        return state.result;
    }

    /** Notifies the listener about the result, on the caller's thread. */
    @Override
    protected void onPostExecute(TaskResult result) {
        // When neither a license nor an activation code exists, the listener is not called at all.
        if (result.license != null || result.activation != null) {
            LicenseRecord receipt = null;
            BillingResult reply;
            LicenseData data = result.license;
            int code = state.originCode();
            // With no license, the receipt carries only the error message, if any, and expiration
            // -1.
            if (data == null) {
                receipt = new LicenseRecord(code, null, -1, state.errorMessage);
                // 6: error
                reply = BillingResult.newBuilder().setResponseCode(6).setDebugMessage(receipt.getError()).build();
            } else {
                receipt = new LicenseRecord(code, data.licenseKey, data.expiration, data.statusMessage);
                // 0: ok
                reply = BillingResult.newBuilder().setResponseCode(0).setDebugMessage(receipt.getError()).build();
            }
            // The listener never receives a null SkuInfo. An empty ActivationData stands for "no
            // code", with state NoConnection.
            ActivationData activation = result.activation == null ? new ActivationData() : result.activation;
            pending.onResult(receipt, activation, reply);
        }
    }

    private TaskState getState() {
        return this.state;
    }

    private String getServerUrl() {
        return this.serverUrl;
    }

}
