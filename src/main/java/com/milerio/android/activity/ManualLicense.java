/*
 * Lets the user type a license code and submit it through the base class's validateLicense. The
 * submit button stays enabled only while the field holds text. On creation, on resume and after
 * each edit, refreshState updates that button and shows the application's description as the
 * device id, or an unavailable text when the description is empty. On click, an empty description
 * leads to a READ_PHONE_STATE permission request instead of validation. buildErrorMessage maps the
 * base class's request and result codes to string resources.
 */
package com.milerio.android.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.milerio.android.TApplication;
import com.milerio.android.res.AppResources;
import com.milerio.android.permission.Permission;
import com.milerio.android.permission.PermissionRequester;
import com.milerio.commons.logger.LoggerFactory;
import com.milerio.commons.logger.Logger2;

import java.util.EnumSet;

/**
 * Implements a dialog that allows a user to enter the license key manually.
 */
public class ManualLicense extends AbstractLicenseAcquisition implements TextWatcher, View.OnClickListener
{
	/**
	 * Not final: the debug code in onClick changes its level at runtime.
	 */
	private static Logger2 LOG = LoggerFactory.getLogger("ManualLicense");

	// Layout
	protected EditText codeEdit;
	private Button executeButton;
    private TextView deviceIdView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        int layout = AppResources.LayoutIds.commons_manual_license;
        setContentView(layout);

        View contentView = findViewById(AppResources.IdRes.manual_license_form);
        View progressView = findViewById(AppResources.IdRes.manual_license_layProgress);

		// Registering this activity as TextWatcher makes afterTextChanged re-run refreshState on
		// every edit.
		codeEdit = (EditText) findViewById(AppResources.IdRes.manual_license_edCode);
		codeEdit.addTextChangedListener(this);

		executeButton = (Button) findViewById(AppResources.IdRes.manual_license_btExecute);
		executeButton.setOnClickListener(this);

        deviceIdView = (TextView) findViewById(AppResources.IdRes.manual_license_tvDeviceId);

		// Must run after all three views are bound, since refreshState dereferences codeEdit,
		// executeButton and deviceIdView.
		refreshState();

        // Hands the form and progress views to the base class's initViews together with the saved
        // state.
        initViews(savedInstanceState, contentView, progressView);
    }


    @Override
    protected void onResume()
	{
		super.onResume();

		// Refreshes again on each return to the foreground, so the device id text reflects the
		// application's current description.
		refreshState();
	}

	@Override
	public void onClick(View view)
	{
		if (view == executeButton)
		{
			final String code = codeEdit.getText().toString();
            // The button is disabled while the field is empty, so an empty code reaching here does
            // nothing.
            if (code.length() == 0) {
                // Ignore value
            }
            else if(code.equals("#DEBUG#"))
            {
                // Entering #DEBUG# sets the logger's level to 0, confirms with a toast and clears
                // the field instead of treating the text as a code.
                LOG.setLevel((short) 0);
                Toast.makeText(this, "Log level changed", Toast.LENGTH_SHORT).show();
                codeEdit.setText("");
            }
            else
            {
                final TApplication application = (TApplication) getApplication();
                // Without a description the typed code is not validated on this click;
                // READ_PHONE_STATE is requested with request code 0 instead.
                if(TextUtils.isEmpty(application.getDescription()))
                {
                    PermissionRequester.create(this, 0).request(EnumSet.of(Permission.READ_PHONE_STATE));
                }
                else
                {
                    validateLicense( code );
                }
            }
        }
	}

	@Override
	protected String buildErrorMessage(int requestCode, int resultCode, String message, Throwable th)
	{
	    // Request code 79 selects the google_* messages for results 0 to 2; for example result 1
	    // with request 79 yields the google_ko text, while with any other request it yields the
	    // exception text.
	    final boolean isGoogleplay = (requestCode == 79);
	    final int stringId;

		switch (resultCode)
		{
			case 0:
			    stringId = isGoogleplay ? AppResources.StringIds.commons_manual_license_msg_license_google_ok
			                            : AppResources.StringIds.commons_manual_license_msg_license_saved;
                break;

			case 1:
			    stringId = isGoogleplay ? AppResources.StringIds.commons_manual_license_msg_license_google_ko
                                        : AppResources.StringIds.commons_manual_license_msg_license_exception;
			    break;

			case 2:
			    stringId = isGoogleplay ? AppResources.StringIds.commons_manual_license_msg_license_google_ko
                                        : AppResources.StringIds.commons_manual_license_msg_license_unknown;
			    break;

            // Result 3 uses the reset text regardless of the request code.
            case 3:
                stringId = AppResources.StringIds.commons_manual_license_msg_license_reset;
                break;

            default:
			    stringId = AppResources.StringIds.commons_manual_license_msg_license_exception;
                // Unknown results replace the message, so result 5 is formatted as "Unsupported
                // result 5" into the exception text.
                message = "Unsupported result " + resultCode;
		}

		// The message, possibly replaced above, is the format argument of the chosen string
		// resource.
		return getString(stringId, message);
	}

	private void refreshState()
	{
		// Enabled only for non-empty text; the Editable is checked directly without converting it
		// to a String.
		final boolean executeEnabled = !TextUtils.isEmpty(codeEdit.getText());

		executeButton.setEnabled(executeEnabled);

        final String deviceId = ((TApplication) getApplication()).getDescription();

        final String myDeviceId;
        // An empty or null description shows the localized unavailable text instead.
        if (TextUtils.isEmpty(deviceId))
        {
            myDeviceId = getString(AppResources.StringIds.commons_preferences_unavailable);
        }
        else
        {
            myDeviceId = deviceId;
        }

        deviceIdView.setText( getString(AppResources.StringIds.commons_manual_license_device_id, myDeviceId) );
	}


	@Override
	public void afterTextChanged(Editable editable)
	{
		refreshState();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence string, int start, int before, int count)
	{
	}
}
