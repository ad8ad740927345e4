package com.milerio.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.milerio.android.TApplication;
import com.milerio.android.license.LicenseInfo;
import com.milerio.android.license.LicenseValidationHandler;
import com.milerio.commons.logger.LoggerFactory;
import com.milerio.commons.logger.Logger2;
import com.milerio.license.License.ValidationListener;

/**
 * Generic activity that can be used to acquire the license. The activity handles
 * progress and error reporting of the license validation.
 * <p />
 * While the validation of the license is in progress, the content view is hidden
 * and the progress view is shown.
 */
public abstract class AbstractLicenseAcquisition extends Activity implements LicenseValidationHandler.ResultListener {

    /** The static / shared logger of this class. */
    protected static Logger2 logger = LoggerFactory.getLogger("LicenseAcquisition");

    /** Shared handler that forwards the validation results to the active instance. */
    protected static final LicenseValidationHandler licenseManager = new LicenseValidationHandler();

    /** Holds the view instance that contains the contents (text, pass phrase, etc). */
    private View contentView;

    /** Holds the view instance that contains the spinner (progress bar). */
    private View progressView;

    /** holds the message text of the result dialog */
    private String dialogMessage;

    /** holds whether the last dialog was a success or not */
    private boolean dialogSuccess;

    /** Time when the progress was started, 0 if no progress is shown. */
    private long progressStartTime;

    /** remember the detail string so we can report back success */
    private String licenseDetail;

    /**
     * Initialize needed views.
     * 
     * @param savedInstanceState
     *            the previous state or <code>null</code>.
     * @param contentContainer
     *            reference to the container holding the content.
     * @param progressContainer
     *            reference to the container holding the spinner.
     */
    protected void initViews(final Bundle savedInstanceState, final View contentContainer,
            final View progressContainer) {
        // this is the container with normal content
        contentView = contentContainer;

        // this is the container showing progress
        progressView = progressContainer;

        // check if activity should automatically start validation
        final boolean progress = getIntent()
                .getBooleanExtra("progressStarted", false);

        // Auto-start happens only on a fresh launch whose intent has "progressStarted" set to
        // true. On recreation the saved state restores progress and dialog, so validation is not
        // started twice. The intent extra is a boolean, while the saved state stores a long under
        // the same key.
        if ((savedInstanceState == null) && progress) {

            // automatically start validation of the license
            validateLicense((String) null);

        }

        // otherwise restore the previous state, if any
        else {
            restoreState(savedInstanceState);
        }
    }

    /**
     * Creates a dialog to display the result message.
     * 
     * @param id
     *            the dialog id
     * @return the dialog object
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 1 is the result dialog shown by showError. It reads dialogSuccess and
        // dialogMessage when it is built.
        TApplication app = (TApplication) super.getApplication();
        if (id == 1) {
            return new AlertDialog.Builder(this)
                    .setTitle(app.getAppName())
                    .setIcon(
                            dialogSuccess ? android.R.drawable.ic_dialog_info
                                    : android.R.drawable.ic_dialog_alert)
                    .setCancelable(true)
                    .setMessage(dialogMessage)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> onDialogOk(dialog, which))
                    .create();
        } else {
            return super.onCreateDialog(id);
        }
    }

    /**
     * OK always returns RESULT_OK and finishes. licenseDetail stays null unless a successful
     * result was shown.
     */
    private void onDialogOk(DialogInterface dialog, int which) {
        Intent result = new Intent();
        result.putExtra("licenseDetail", licenseDetail);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Shows the progress indicator and starts the validation of the license
     * with the given data.
     * 
     * @return true if the validation could be started
     */
    protected boolean validateLicense(final String data) {

        // show progress and start the validation
        showProgress(true);
        // Any Throwable while starting validation ends up in the error dialog, so callers only
        // ever see false.
        try {
            logger.debug("validating license...");

            // The license reports to the shared static handler, not to this instance. The handler
            // forwards results to whichever activity is registered in onResume.
            final boolean bValid = runValidation(((TApplication) super.getApplication())
                    .getLicenseManager(), data, licenseManager);

            // handle unsupported license version or other error
            if (!bValid)
                showError(79, 1, "Service not available", null);

            return bValid;
        } catch (final Throwable t) {
            showError(79, 1, "Internal error", t);
        }
        return false;

    }

    /**
     * This method is overridable. It returns whatever setData reports, and false leads to the
     * "Service not available" error.
     */
    protected boolean runValidation(final LicenseInfo license, final String data,
            final ValidationListener listener) {
        // register the listener and ask the license to validate the data
        license.setListener(listener);
        return license.setData(data);
    }

    /**
     * Give a hint of the progress. This is implemented by changing the
     * visibility of the progress indicator and the content view.
     * 
     * @param started
     *            <code>true</code> to show indicator
     */
    protected void showProgress(final boolean started) {

        // done now
        if (!started)
            progressStartTime = 0;

        // not yet in progress, remember the start time
        else if (progressStartTime <= 0)

            progressStartTime = System.currentTimeMillis();

        // switch view state
        contentView.setVisibility(started ? View.GONE : View.VISIBLE);
        // Content and progress swap visibility. Both views must have been set by initViews before
        // this runs. A repeated start keeps the first start time, and 0 always means no progress.
        progressView.setVisibility(started ? View.VISIBLE : View.GONE);

    }

    /**
     * Register this activity to receive the validation results.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Only the resumed instance is registered. It is cleared on pause so the static handler
        // does not keep pointing at an inactive activity.
        licenseManager.setListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        licenseManager.setListener(null);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // A value greater than 0 is read back by restoreState as "validation still in progress".
        outState.putLong("progressStarted", progressStartTime);
        outState.putString("dlgMsg", dialogMessage);
        outState.putBoolean("dlgSuccess", dialogSuccess);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restoreState(savedInstanceState);
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null)
            return;
        // getLong returns 0 if the key is absent, which hides the progress view.
        progressStartTime = savedInstanceState.getLong("progressStarted");
        dialogMessage = savedInstanceState.getString("dlgMsg");
        dialogSuccess = savedInstanceState.getBoolean("dlgSuccess", false);
        showProgress(progressStartTime > 0);
    }

    /**
     * Show the result message built from the given reason, request code and
     * detail message.
     * 
     * @param reason
     *            the reason that determines the type of the message.
     * @param requestCode
     *            the result code, 0 on success.
     * @param detail additional details that may be displayed to the user
     * @param cause the Java exception that is the cause of the error
     */
    protected void showError(final int reason, final int requestCode, final String detail,
            final Throwable cause) {

        // A request code of 0 means success. The detail is kept only on success, for onDialogOk to
        // return to the caller.
        dialogSuccess = requestCode == 0;
        dialogMessage = buildErrorMessage(reason, requestCode, detail, cause);
        if (dialogSuccess) {
            this.licenseDetail = detail;
        }

        // hide progress and show result
        showProgress(false);
        // Progress is hidden before the dialog appears. Failures are logged after the dialog is
        // requested.
        showDialog(1);

        if (!dialogSuccess) {
            logger.error("License validation failed: " + detail, cause);
        }

    }

    /**
     * Follow up on verification result call.
     */
    @Override
    public void onResult(final int reason, final int id, final String detail, final Throwable cause) {
        // The id is passed on as the request code, so 0 means success.
        this.showError(reason, id, detail, cause);
    }

    /**
     * Return message string for the result of the verification.
     * 
     * @param reason
     *            reason for validation-error
     * @param requestCode
     *            result code of license validation, 0 on success
     * @param detail
     *            description of license validation result
     * @param cause
     *            error cause
     * @return Message to display.
     */
    abstract protected String buildErrorMessage(final int reason, final int requestCode,
            final String detail, final Throwable cause);

}
