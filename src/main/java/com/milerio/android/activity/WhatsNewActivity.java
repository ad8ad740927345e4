/*
 * Shows a what's-new page in a WebView together with terms-of-service and privacy-policy check
 * boxes, and lets the user leave through OK only once both are checked. Each box starts checked
 * and locked when TermsPreferences reports it as already accepted. The two labels open their
 * policy URLs in an outside viewer, and OK records the accepted versions before finishing.
 */
package com.milerio.android.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;

import com.milerio.android.res.AppResources.IdRes;
import com.milerio.android.res.AppResources.LayoutIds;
import com.milerio.android.res.AppResources.StringIds;
import com.milerio.android.terms.TermsPreferences;

public class WhatsNewActivity extends AppCompatActivity {
	CheckBox tosCheckBox;
	CheckBox privacyCheckBox;
	Button okButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(LayoutIds.commons_activity_whats_new);

		WebView webView = findViewById(IdRes.wn_webView);
		
		webView.setBackgroundColor(Color.TRANSPARENT);

		webView.loadUrl(getString(StringIds.commons_whats_new_file_location));

		okButton = findViewById(IdRes.wn_btnOk);
				
		tosCheckBox = findViewById(IdRes.wn_cbTos);
		boolean tosAccepted = TermsPreferences.isTosAccepted(this);
		tosCheckBox.setChecked(tosAccepted);
		// An already accepted box is disabled so it cannot be unchecked, while a box not yet
		// accepted stays editable.
		tosCheckBox.setEnabled(!tosAccepted);
		tosCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				updateOkButton();
			}
		});
		privacyCheckBox = findViewById(IdRes.wn_cbPrivacy);
		boolean privacyAccepted = TermsPreferences.isPrivacyPolicyAccepted(this);
		privacyCheckBox.setChecked(privacyAccepted);
		privacyCheckBox.setEnabled(!privacyAccepted);
		privacyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				updateOkButton();
			}
		});
		findViewById(IdRes.wn_tvTos).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(getString(StringIds.commons_terms_of_service_url)));
				// Starting the intent only when some activity resolves it avoids an
				// ActivityNotFoundException on a device with no viewer for the URL.
				if (intent.resolveActivity(getPackageManager()) != null) {
				    startActivity(intent);
				}
			}
		});
		findViewById(IdRes.wn_tvPrivacy).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(getString(StringIds.commons_privacy_policy_url)));
				if (intent.resolveActivity(getPackageManager()) != null) {
				    startActivity(intent);
				}
			}
		});
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reached only when both boxes are checked, since updateOkButton keeps the button
				// disabled otherwise.
				TermsPreferences.saveAcceptedVersions(WhatsNewActivity.this);
				finish();
			}
		});
		
		// The boxes were set before their listeners were attached, so no change event fired; this
		// call sets the first button state, for example enabled at once when both terms were
		// accepted earlier.
		updateOkButton();
	}

	private void updateOkButton() {
		boolean tosAccepted = tosCheckBox.isChecked();
		boolean privacyAccepted = privacyCheckBox.isChecked();
		okButton.setEnabled(tosAccepted && privacyAccepted);
	}
}
