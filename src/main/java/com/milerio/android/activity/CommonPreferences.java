/*
 * Settings screen that loads a preference XML resource, attaches this activity as click handler to
 * a set of common entries, and routes each click to a browser link, an activity, a dialog, a
 * clipboard copy or a preferences import or export. License status flows through checkLicense: a
 * dialog is shown at once, or a progress dialog waits while validation runs and the static
 * LicenseValidationHandler, whose listener is this activity only between onResume and onPause,
 * reports back through onResult. Dialogs are built once per id in onCreateDialog, and the license
 * text of the valid and error dialogs is rebuilt in onPrepareDialog on each show. Subclasses can
 * supply their own XML resource, add preferences in initExtraPreferences and refresh license
 * display in refreshLicenseState.
 */
package com.milerio.android.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.milerio.android.AboutBoxUtil;
import com.milerio.android.AppInfo;
import com.milerio.android.EncodedValueStore;
import com.milerio.android.TApplication;
import com.milerio.android.resources.R;
import com.milerio.android.license.LicenseInfo;
import com.milerio.android.license.LicenseValidationHandler;
import com.milerio.android.license.LicenseValidationHandler.ResultListener;
import com.milerio.android.permission.PermissionRequester;
import com.milerio.android.preference.CommonKeys;
import com.milerio.android.preference.PreferenceException;
import com.milerio.android.preference.PreferencesAdmin;
import com.milerio.android.terms.FileUtils;
import com.milerio.android.terms.NetworkUtils;
import com.milerio.android.view.PrefixedWebView;
import com.milerio.android.vending.billing.activity.IabListActivity;
import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommonPreferences extends PreferenceActivity implements OnPreferenceChangeListener,
    OnPreferenceClickListener, ResultListener {

  // Dialog ids.
  private static final int DIALOG_ABOUT_VERSION = 1;
  /**
   * Ids passed to showDialog and dispatched in onCreateDialog; the promotion id shares the
   * valid-license dialog builder.
   */
  private static final int DIALOG_ABOUT_CREDITS = 2;
  private static final int DIALOG_LICENSE_DEMO = 3;
  private static final int DIALOG_LICENSE_VALID = 5;
  private static final int DIALOG_LICENSE_PROMOTION = 6;
  private static final int DIALOG_LICENSE_ERROR = 8;

  // License check response codes.
  private static final int LICENSECHECK_OK = 0;
  /**
   * Compared against LicenseInfo.getResponseCode in getLicenseStatusMessage to pick the message
   * text; LICENSECHECK_OK is instead compared against the status given to onResult.
   */
  private static final int LICENSECHECK_GOOGLE_BILLING = 66;
  private static final int LICENSECHECK_LICENSE_FILE = 70;
  private static final int LICENSECHECK_MANUAL = 77;
  private static final int LICENSECHECK_ANDROID_MARKET = 79;

  /**
   * Request codes told apart in onActivityResult, together with PICK_CHOOSE_FILE_REQUEST; they
   * must stay distinct from each other.
   */
  private static final int REQUEST_MANUAL_LICENSE = 1;
  private static final int REQUEST_SETTINGS_PASSWORD = 2;

  protected static Logger2 log = LoggerFactory.getLogger("TEC-IT CommonsPreferences");

  /**
   * Static, so one handler is shared by every instance of this screen and its subclasses; the
   * listener swap in onResume and onPause decides which activity receives results.
   */
  private static LicenseValidationHandler licenseManager = new LicenseValidationHandler(false);
  /**
   * Non-null only while a validation started by checkLicense is being waited for; onResult ignores
   * results when it is null.
   */
  private ProgressDialog progressDialog;
  /**
   * XML resource loaded in onCreate; set once by a constructor.
   */
  private int preferencesResId;
  
  /**
   * Default screen uses the common preferences XML; subclasses use the protected constructor to
   * load another resource.
   */
  public CommonPreferences() {
    this.preferencesResId = R.xml.commons_preferences;
  }

  protected CommonPreferences(int preferencesResId) {
    this.preferencesResId = preferencesResId;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Load the CommonPreferences from XML.
    addPreferencesFromResource(preferencesResId);

    PreferenceScreen prefScreen = super.getPreferenceScreen();
    // None of these entries is required to exist in the loaded XML, so a resource that omits one
    // is skipped without error.
    bindPreference(prefScreen, CommonKeys.about, true, this, false, this, false);
    bindPreference(prefScreen, CommonKeys.manual, true, this, false, this, false);
    bindPreference(prefScreen, CommonKeys.news, true, this, false, this, false);
    bindPreference(prefScreen, CommonKeys.videos, true, this, false, this, false);
    bindPreference(prefScreen, CommonKeys.license, true, this, false, this, false);
    bindPreference(prefScreen, CommonKeys.version, true, this, false, this, false);
    bindPreference(prefScreen, CommonKeys.welcome, true, this, false, this, false);
    bindPreference(prefScreen, CommonKeys.termsAndConditions, true, this, false, this, false);
    bindPreference(prefScreen, CommonKeys.privacyPolicy, true, this, false, this, false);
    bindPreference(prefScreen, CommonKeys.permissions, true, this, false, this, false);
    final Preference prefSystemId =
        bindPreference(prefScreen, CommonKeys.systemId, true, this, false, this, false);
    if (prefSystemId != null) {
      // Called with a null value only to fill the system id summary; the change handler is not
      // registered as a listener for it.
      onPreferenceChange(prefSystemId, null);
    }

    bindPreference(prefScreen, CommonKeys.preferencesImport, true, this, false, this, false);
    bindPreference(prefScreen, CommonKeys.preferencesExport, true, this, false, this, false);
    bindPreference(prefScreen, CommonKeys.password, true, this, false, this, false);

    initExtraPreferences(savedInstanceState, prefScreen);

    // A settings password, once set, is asked for before the settings can be used; the about
    // sub-screen holds no settings.
    if (savedInstanceState == null && AppInfo.getInstance().useSettingsPassword()
        && !(this instanceof CommonPreferences_About) && !getIntent().getBooleanExtra("settingsUnlocked", false)
        && !EncodedValueStore.getInstance(this, EncodedValueStore.Encoding.BASE64).matchesValue("")) {
      // Request code routes the result to the password branch of onActivityResult, which closes
      // the screen unless the password was accepted.
      final Intent intent = new Intent(this, SettingsPasswordActivity.class);
      intent.putExtra(SettingsPasswordActivity.EXTRA_MODE, SettingsPasswordActivity.Mode.ENTER_PASSWORD);
      startActivityForResult(intent, REQUEST_SETTINGS_PASSWORD);
    }
  }

  /**
   * Looks up a preference by key and optionally sets its click and change handlers; returns null
   * when the key is absent, unless mustExist is true, in which case the miss is logged as fatal
   * and a NullPointerException is thrown.
   */
  protected Preference bindPreference(
      PreferenceScreen prefScreen, String key,
      boolean clickListener, OnPreferenceClickListener prefClickHandler,
      boolean changeListener, OnPreferenceChangeListener prefChangeHandler,
      boolean mustExist) {
    Preference pref = prefScreen.findPreference(key);
    if (pref == null) {
      if (mustExist) {
        String errMsg = "Cannot find preference '" + key + "'.";
        log.fatal(errMsg);
        throw new NullPointerException(errMsg);
      }
    } else {
      if (clickListener) {
        pref.setOnPreferenceClickListener(prefClickHandler);
      }
      if (changeListener) {
        pref.setOnPreferenceChangeListener(prefChangeHandler);
      }
    }
    return pref;
  }
  
  /**
   * Hook called at the end of the base setup in onCreate, before the settings password check, for
   * subclasses to bind further preferences.
   */
  protected void initExtraPreferences(Bundle savedInstanceState, PreferenceScreen prefScreen) {
    // NOP.
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Install listener.
    licenseManager.setListener(this);
    // Called after the listener is set, so subclasses refresh license display each time the screen
    // returns to the foreground.
    refreshLicenseState();
  }

  protected void refreshLicenseState() {
    // NOP.
  }
  
  @Override
  protected void onPause() {
    super.onPause();

    // Disable listener.
    licenseManager.setListener(null);
  }

  /**
   * Cached in a static field, so the result of the first check is reused by every later instance
   * for the life of the process.
   */
  private static Boolean manualLicenseAllowed = null;

  /**
   * Check if the manual license manager is available and its usage is allowed.
   * 
   * @return true if the manual license manager is available and usage is allowed, otherwise false.
   */
  protected boolean hasManualLicense() {
    // Computed once: true only when the application has the internet permission and ManualLicense
    // is among its activities.
    if (manualLicenseAllowed == null) {
      final TApplication app = (TApplication) super.getApplication();
      manualLicenseAllowed = Boolean.valueOf(app.hasInternetPermission());
      manualLicenseAllowed =
          Boolean.valueOf(manualLicenseAllowed.booleanValue()
              && app.hasActivity(ManualLicense.class));
    }
    return manualLicenseAllowed.booleanValue();
  }

  protected void openManualLicense(boolean hasRunningProgress) {
    final Intent intent = new Intent(this, ManualLicense.class);
    // The extra carries the inverse of the flag; ManualLicenseClickListener passes true, so the
    // manual screen receives progressStarted as false.
    intent.putExtra("progressStarted", !hasRunningProgress);
    startActivityForResult(intent, REQUEST_MANUAL_LICENSE);
  }

  private static final int PICK_CHOOSE_FILE_REQUEST = 111; // pick file request

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Without the right settings password the settings close; the restarts after an import or
    // export keep them unlocked.
    if (requestCode == REQUEST_SETTINGS_PASSWORD) {
      if (resultCode == RESULT_OK) {
        getIntent().putExtra("settingsUnlocked", true);
      } else {
        finish();
      }
    }
    // Only successful results are handled below; a cancelled file pick or manual license screen
    // does nothing.
    if(resultCode == RESULT_OK){
      switch(requestCode){
      case REQUEST_MANUAL_LICENSE:
        isPreferenceEnabled(data.getStringExtra("licenseDetail"));
        break;
      case PICK_CHOOSE_FILE_REQUEST:
        Uri uri = data.getData();
        // A picker result without a URI cannot be imported, so the user is told the file is
        // invalid.
        if (uri == null) {
          Toast.makeText(this, getString(R.string.commons_preferences_import_preferences_invalid_file), Toast.LENGTH_LONG).show();
        } else {
          importPreferences(uri);
        }
        break;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public boolean onPreferenceClick(Preference preference) {
    final String key = preference.getKey();
    if (key.equals(CommonKeys.license)) {
      TApplication app = (TApplication) getApplication();
    	// With billing the license entry opens the product list, which needs a network; without
    	// billing it runs the license check and shows the failure reason.
    	if (app.hasBilling()) {
        // the billing product list requires a network connection
        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
          // Open the in-app billing product list
          Intent intent = new Intent(this, IabListActivity.class);
          startActivity(intent);
        } else {
        	Toast.makeText(getApplicationContext(), R.string.commons_error_no_internet, Toast.LENGTH_SHORT).show();
        }
      } else {
      	checkLicense(true);
      }
      return true;
    } else if (key.equals(CommonKeys.about)) {
      startActivity(new Intent(this, CommonPreferences_About.class));
      return true;
    } else if (key.equals(CommonKeys.manual)) {
      Intent viewIntent = new Intent(Intent.ACTION_VIEW);
      viewIntent.setData(Uri.parse(getString(R.string.commons_preferences_manual_link)));
      startActivity(viewIntent);
      return true;
    } else if (key.equals(CommonKeys.news)) {
      Intent viewIntent = new Intent(Intent.ACTION_VIEW);
      viewIntent.setData(Uri.parse(getString(R.string.commons_preferences_news_url)));
      startActivity(viewIntent);
      return true;
    } else if (key.equals(CommonKeys.termsAndConditions)) {
      Intent viewIntent = new Intent(Intent.ACTION_VIEW);
      viewIntent.setData(Uri.parse(getString(R.string.commons_preferences_terms_and_conditions_link)));
      startActivity(viewIntent);
      return true;
    } else if (key.equals(CommonKeys.privacyPolicy)) {
      Intent viewIntent = new Intent(Intent.ACTION_VIEW);
      viewIntent.setData(Uri.parse(getString(R.string.commons_preferences_privacy_policy_link)));
      startActivity(viewIntent);
      return true;
    } else if (key.equals(CommonKeys.permissions)) {
      PermissionRequester.forActivity(this, 0).request();
      return true;
    } else if (key.equals(CommonKeys.version)) {
      if (AboutBoxUtil.isAboutBoxAsHtml(this)) {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
      } else {
        showDialog(DIALOG_ABOUT_VERSION);
      }
      return true;
    } else if (key.equals(CommonKeys.videos)) {
      // Unlike the other links, a missing browser here is caught, logged and reported to
      // Crashlytics instead of propagating from the click.
      try {
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setData(Uri.parse(getString(R.string.commons_preferences_videos_url)));
        startActivity(viewIntent);
      } catch (ActivityNotFoundException err) {
        Crashlytics.logException(err);
        log.error("Cannot open browser: s", err, err.getMessage());
      }
      return true;
    } else if (key.equals(CommonKeys.welcome)) {
      Intent intent = new Intent(this, WelcomeActivity.class);
      // The extra is added to the intent opening WelcomeActivity, which decides how it is used.
      intent.putExtra("backup-finished", true);
      startActivity(intent);
      return true;
    } else if (key.equals(CommonKeys.preferencesImport)) {
      // Import and export only run when the storage permission is already granted; otherwise a
      // toast explains why nothing happens.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
    	  Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.commons_toast_no_read_external_storage_permissions), Toast.LENGTH_SHORT).show();
      } else {
        FileUtils.openFilePicker(this, PICK_CHOOSE_FILE_REQUEST, "*/*");
      }
      return true;
    } else if (key.equals(CommonKeys.preferencesExport)) {
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
        Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.commons_toast_no_write_external_storage_permissions), Toast.LENGTH_SHORT).show();
      } else {
    	  exportPreferences();
      }
      return true;
    } else if (key.equals(CommonKeys.password)) {
        openPasswordChange();
        return true;
    } else if (key.equals(CommonKeys.systemId)) {
      // copy to clipboard
      final ClipboardManager clipboard =
          (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
      // Copies the title as clip label and the summary as text; the summary holds the id written
      // by onPreferenceChange in onCreate.
      final ClipData clip = ClipData.newPlainText(preference.getTitle(), preference.getSummary());
      if (clipboard != null) {
        clipboard.setPrimaryClip(clip);
      }
      Toast.makeText(this, R.string.commons_preferences_systemid_clipboard, Toast.LENGTH_LONG)
          .show();
      return true;
    }
    // Keys not handled here fall through to the default preference click handling.
    return false;
  }

  public boolean isPreferenceEnabled(String key) {
    return false;
  }

  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    // A null preference is rejected outright; any non-null preference is accepted by returning
    // true.
    if (preference == null)
      throw new NullPointerException("Internal Error: preference must not be null");
    if (preference.getKey().equals(CommonKeys.systemId)) {
      // An empty or null application description shows the unavailable text instead of a blank
      // summary.
      final String id = ((TApplication) getApplication()).getDescription();
      preference.setSummary((TextUtils.isEmpty(id)) ? getString(R.string.commons_preferences_unavailable) : id);
    }
    return true;
  }

  public void checkLicense(boolean showFailureReason) {
    // check if license is usable before scheduling validation
    final LicenseInfo licInfo = ((TApplication) getApplication()).getLicenseManager();
    int showDialogId;
    final long expiresAt = licInfo.getExpiresAt();
    // Since && binds tighter than ||, the failure branch runs when the license is unusable, or
    // when a failure reason is wanted and the license has expired. From onResult showFailureReason
    // is false, so a usable but expired license then shows the valid dialog instead of starting
    // validation again.
    if (!LicenseInfo.isUsable(expiresAt) || showFailureReason && LicenseInfo.stateOf(expiresAt) == LicenseInfo.State.EXPIRED) {
      // show license dialog with failure reason
      if (licInfo.isDemoAllowed()) {
        showDialogId = DIALOG_LICENSE_DEMO;
      } else {
        // The shared handler becomes the license listener, so the validation outcome reaches
        // onResult of the resumed activity.
        licInfo.setListener(licenseManager);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.commons_preferences_license_status_dialog_msg_wait));
        progressDialog.setCancelable(true);
        // Cancelling the wait clears the field, so a validation result that arrives afterwards is
        // dropped by onResult.
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(
              final DialogInterface dialog) {
            clearProgressDialog(dialog);
          }
        });
        progressDialog.show();
        // A validation already in progress is not started a second time; the progress dialog just
        // waits for its result.
        if (LicenseInfo.stateOf(expiresAt) != LicenseInfo.State.VALIDATING) {
          licInfo.startValidation();
        }
        return;
      }
    } else {
      // show license dialog
      showDialogId = DIALOG_LICENSE_VALID;
    }
    super.showDialog(showDialogId);
  }

  private void clearProgressDialog(
      final DialogInterface dialog) {
    progressDialog = null;
  }

  /**
   * Builds the dialog text: demo and error ids get a single message, the error one with the error
   * detail; any other id gets a version line, an optional extra-info line, a blank line, then a
   * status message formatted with the expiry time.
   */
  protected String getLicenseStatusMessage(int type, TApplication app) {
    final int msgAccepted;
    final LicenseInfo licInfo;
    switch (type) {
    case DIALOG_LICENSE_DEMO:
      String buyOnly = getString(R.string.commons_preferences_license_status_dialog_msg_demo);
      return buyOnly;

    case DIALOG_LICENSE_ERROR:
      String errorDetail = app.getLicenseManager().getErrorDetail();
      return getString(R.string.commons_preferences_license_status_dialog_msg_err, errorDetail);

    case DIALOG_LICENSE_VALID:
    default:
      licInfo = app.getLicenseManager();
      final int responseCode = licInfo.getResponseCode();
      final long expiresAt = licInfo.getExpiresAt();
      final LicenseInfo.State state = LicenseInfo.stateOf(expiresAt);
      
      // A missing license on an app with billing gets the in-app purchase message whatever the
      // response code says.
      if((state == LicenseInfo.State.MISSING) && app.hasBilling()){
    	  msgAccepted = R.string.commons_preferences_license_status_dialog_msg_inapp;
      } else {
    	  // Evaluate message text.
    	  switch (responseCode) {
    	  // For store, file and manual sources an expired state selects the update text instead of
    	  // the OK text; billing and unknown codes ignore the state.
    	  case LICENSECHECK_ANDROID_MARKET:
    		  msgAccepted =
    		  (state == LicenseInfo.State.EXPIRED) ? R.string.commons_preferences_license_status_dialog_msg_update_android_market
    				  : R.string.commons_preferences_license_status_dialog_msg_ok_android_market;
    		  break;
    	  case LICENSECHECK_LICENSE_FILE:
    		  msgAccepted =
    		  (state == LicenseInfo.State.EXPIRED) ? R.string.commons_preferences_license_status_dialog_msg_update_file
    				  : R.string.commons_preferences_license_status_dialog_msg_ok_file;
    		  break;
    	  case LICENSECHECK_MANUAL:
    		  msgAccepted =
    		  (state == LicenseInfo.State.EXPIRED) ? R.string.commons_preferences_license_status_dialog_msg_update_manual
    				  : R.string.commons_preferences_license_status_dialog_msg_ok_manual;
    		  break;
    	  case LICENSECHECK_GOOGLE_BILLING:
    		  msgAccepted = R.string.commons_preferences_license_status_dialog_msg_ok_billing;
    		  break;
          default:
        	 msgAccepted = R.string.commons_preferences_license_status_dialog_msg_ok_setup;
          break;
      }
      }

      // Add message text parameters.
      final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
      final StringBuilder message = new StringBuilder();
      message.append(this.getString(R.string.commons_version_text, app.getVersionString()));
      final String extra = app.getExtraInfo();
      if (extra != null) {
        message.append('\n');
        message.append(extra);
      }
      message.append('\n').append('\n');
      message.append(this.getString(msgAccepted, fmt.format(new Date(expiresAt))));
      return message.toString();
    }
  }

  /**
   * Both button helpers set the neutral button, so when both apply the later call replaces the
   * earlier one.
   */
  private AlertDialog.Builder addManualButton(final AlertDialog.Builder builder) {
    if (hasManualLicense()) {
      builder.setNeutralButton(R.string.commons_preferences_license_status_dialog_btn_manual,
          new ManualLicenseClickListener(true));
    }
    return builder;
  }

  private AlertDialog.Builder addBillingButton(final AlertDialog.Builder builder, final TApplication app) {
    if (app.hasBilling()) {
      builder.setNeutralButton(R.string.commons_preferences_license_status_dialog_btn_billing,
          new FullVersionClickListener(this));
    }
    return builder;
  }

  /**
   * showDialog reuses a dialog once it has been created, so the license message is rebuilt here on
   * every show; the demo message is fixed and needs no refresh.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    switch (id) {
    case DIALOG_LICENSE_VALID:
    case DIALOG_LICENSE_ERROR:
      AlertDialog alertDialog = (AlertDialog) dialog;
      TApplication app = (TApplication) getApplication();
      alertDialog.setMessage(getLicenseStatusMessage(id, app));
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
    case DIALOG_ABOUT_VERSION:
      return createVersionDialog();
    case DIALOG_ABOUT_CREDITS:
      return createCreditsDialog();
    case DIALOG_LICENSE_DEMO:
      return createStatusDialog(id);
    case DIALOG_LICENSE_VALID:
    case DIALOG_LICENSE_PROMOTION:
      return createLicenseDialog(id);
    case DIALOG_LICENSE_ERROR:
      return createErrorDialog(id);
    default:
      // Unknown ids return null, so no dialog is shown for them.
      return null;
    }
  }

  /**
   * Demo dialog: the OK button is handed to FullVersionClickListener and cancel only closes it.
   */
  private Dialog createStatusDialog(int id) {
    TApplication app = (TApplication) getApplication();
    final AlertDialog.Builder builder =
        new AlertDialog.Builder(this)
        .setTitle(AppInfo.getInstance().getAppName())
        .setIcon(android.R.drawable.ic_dialog_info)
        .setCancelable(true)
        .setMessage(getLicenseStatusMessage(id, app))
        .setPositiveButton(android.R.string.ok, new FullVersionClickListener(this))
        .setNegativeButton(android.R.string.cancel, null);
    return builder.create();
  }

  private Dialog createErrorDialog(int id) {
	TApplication app = (TApplication) getApplication();
    final AlertDialog.Builder builder =
        new AlertDialog.Builder(this)
           .setTitle(AppInfo.getInstance().getAppName())
           .setIcon(android.R.drawable.ic_dialog_alert)
           .setMessage(getLicenseStatusMessage(id, app))
           .setCancelable(true);
    // With billing, OK goes to FullVersionClickListener and cancel takes the neutral slot;
    // otherwise OK only closes and the neutral slot may take the manual license button.
    if (app.hasBilling()) {
		builder.setPositiveButton(android.R.string.ok, new FullVersionClickListener(this));
		builder.setNeutralButton(android.R.string.cancel, null);
    } else {
        builder.setPositiveButton(android.R.string.ok, null);
    	addManualButton(builder);
    }
    return builder.create();
  }
  
  private Dialog createLicenseDialog(int id) {
    TApplication app = (TApplication) getApplication();
    final AlertDialog.Builder builder =
        new AlertDialog.Builder(this)
          .setTitle(AppInfo.getInstance().getAppName())
          .setIcon(android.R.drawable.ic_dialog_info)
          .setCancelable(true)
          .setMessage(getLicenseStatusMessage(id, app))
          .setPositiveButton(android.R.string.ok, null);
    // Called after the OK button is set; the manual button is added last and takes the neutral
    // slot when allowed.
    addBillingButton(builder, app);
    addManualButton(builder);
    return builder.create();
  }

  @Override
  public void onResult(final int mode, final int status, final String keyDaysLeft, final Throwable err) {
    final ProgressDialog dlg = this.progressDialog;
    // Acts only if this activity is still waiting on its own progress dialog; an OK status reruns
    // the check without a failure reason, any other status shows the error dialog.
    if (dlg != null) {
      try {
        dlg.dismiss();
        progressDialog = null;
        if ((status == LICENSECHECK_OK)) {
          // STATUS_OK
          checkLicense(false);
        } else {
          // STATUS_ERROR
          super.showDialog(DIALOG_LICENSE_ERROR);
        }
      } catch (Throwable err1) {
        // Errors while dismissing or showing dialogs are logged instead of thrown back into the
        // validation handler.
        log.error("Error while showing license validation result", err1);
      }
    }
  }

  protected Dialog createVersionDialog() {
    final TApplication app = (TApplication) getApplication();
    LayoutInflater factory = LayoutInflater.from(this);
    // Inflated without a parent because the dialog supplies the container through setView.
    final View view = factory.inflate(R.layout.commons_dlg_version, null);

    final AlertDialog.Builder builder =
        new AlertDialog.Builder(this)
       .setTitle(AppInfo.getInstance().getAppName())
       .setIcon(android.R.drawable.ic_dialog_info)
       .setCancelable(true)
       .setView(view)
       .setCancelable(true)
       .setNeutralButton(R.string.commons_version_btn_credits, (di, which)->onCreditsClicked(di, which))
       .setPositiveButton(R.string.commons_button_close, null);
    final String ver = getString(R.string.commons_version_text, app.getVersionString());
    ((TextView) view.findViewById(R.id.commons_version_text)).setText(ver);
    final String copy = this.getString(R.string.commons_version_copyright, getString(R.string.commons_version_years));
    ((TextView) view.findViewById(R.id.commons_version_copyright)).setText(copy);
    ((TextView) view.findViewById(R.id.commons_version_link)).setMovementMethod(LinkMovementMethod.getInstance());
    
    return builder.create();
  }

  private void onCreditsClicked(final DialogInterface dialog, final int id) {
    // Opens the credits as a separate dialog on top of the version dialog.
    super.showDialog(DIALOG_ABOUT_CREDITS);
  }

  protected Dialog createCreditsDialog() {
    TApplication apps = (TApplication) getApplication();
    PrefixedWebView aboutHtml = new PrefixedWebView(this);
    // The page name is passed with the supported languages to PrefixedWebView, which chooses the
    // file to load.
    aboutHtml.loadPrefixedUrl("credits.html", apps.getSupportedLanguages());
    AlertDialog dlg =
        new AlertDialog.Builder(this)
            .setTitle(getString(R.string.commons_credits_title))
            .setIcon(android.R.drawable.ic_dialog_info)
            .setCancelable(true)
            .setView(aboutHtml)
            .setCancelable(true)
            .setPositiveButton(R.string.commons_button_close, null)
            .create();
    return dlg;
  }
  
  /**
   * Import all preferences in the given URI.
   */
  private void importPreferences(Uri uri) {
    String path = FileUtils.getPathFromUri(this, uri);
    
    // Strip a leading "file://" scheme.
    if (path.startsWith("file://")) {
      path = path.substring(7);
    }
	
	PreferencesAdmin prefAdmin = PreferencesAdmin.existingInstance();
    
    try {
    	prefAdmin.loadPreferencesFile(path);
    	final Intent intent = this.getIntent();
        // The screen is restarted with its own intent so the preferences show the imported values;
        // that intent carries settingsUnlocked once the password was accepted, so the restart does
        // not ask again.
        this.finish();
        this.startActivity(intent);
    	
        Toast.makeText(this,
        getString(R.string.commons_preferences_import_preferences_message, path),
                Toast.LENGTH_LONG).show();
    	
    } catch (PreferenceException ex) {
    	
    	// On a load failure the screen stays open and the toast shows the path with the error
    	// text.
    	Toast.makeText(this, 
    	getString(R.string.commons_preferences_import_preferences_error, path, ex.getLocalizedMessage()), 
    			Toast.LENGTH_LONG).show();
    }

  }
  
  /**
   * Export all preferences.
   */
  private void exportPreferences() {
	  
	  PreferencesAdmin prefAdmin = PreferencesAdmin.existingInstance();	
	  
	  try {
		  // Restart the activity.
		  final Intent intent = this.getIntent();
          // The restart is requested before the export file is written; a failure in
          // createExportFile still shows the error toast with the export path.
          this.finish();
          this.startActivity(intent);
		  // Create the export file.
		  prefAdmin.createExportFile();
		  
		  Toast.makeText(this,
		  getString(R.string.commons_preferences_export_preferences_message, prefAdmin.getExportPath()),
	              Toast.LENGTH_LONG).show();
		  
	  } catch (PreferenceException ex) {
	    	
	    	Toast.makeText(this,
	    	getString(R.string.commons_preferences_export_preferences_error, prefAdmin.getExportPath(), ex.getLocalizedMessage()), 
	    			Toast.LENGTH_LONG).show();
	    }
  }

  
  /**
   * Open password activity for change.
   */
  private void openPasswordChange() {
      Intent intent = new Intent(this, SettingsPasswordActivity.class);
      // Started as a new task with the change mode, and without a result callback, unlike the
      // password prompt in onCreate.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.putExtra(SettingsPasswordActivity.EXTRA_MODE, SettingsPasswordActivity.Mode.CHANGE_PASSWORD);
      startActivity(intent);
  }
  
  private class ManualLicenseClickListener implements DialogInterface.OnClickListener {

    /**
     * Passed to openManualLicense as hasRunningProgress.
     */
    private boolean skipProgress;

    ManualLicenseClickListener(boolean skipProgress) {
      this.skipProgress = skipProgress;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      openManualLicense(this.skipProgress);
    }

  }

}
