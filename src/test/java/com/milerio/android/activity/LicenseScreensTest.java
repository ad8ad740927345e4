package com.milerio.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.milerio.android.TApplication;
import com.milerio.android.license.LicenseInfo;
import com.milerio.android.res.AppResources;
import com.milerio.license2.stub.RefusingLicenseServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The licence screens: manual licence against the licence server (stand-in: refuses every code), full version. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TApplication.class)
public class LicenseScreensTest {

	@Test
	public void codeIsSentToTheServerAndRefusedWithItsMessage() throws Exception {
		TApplication app = (TApplication) RuntimeEnvironment.getApplication();
		// the check is in force from the start: Google Play answers "not licensed"
		assertEquals(LicenseInfo.State.MISSING, app.getLicenseManager().currentState());

		RefusingLicenseServer server = RefusingLicenseServer.start(
				app.getString(AppResources.StringIds.commons_MOAS_server_url));
		try {
			ManualLicense activity = Robolectric.setupActivity(ManualLicense.class);
			((EditText) activity.findViewById(AppResources.IdRes.manual_license_edCode)).setText("ABCD-1234");
			activity.findViewById(AppResources.IdRes.manual_license_btExecute).performClick();

			AlertDialog dialog = null;
			for (int i = 0; i < 200 && dialog == null; i++) {
				Thread.sleep(25);
				shadowOf(Looper.getMainLooper()).idle();
				dialog = ShadowAlertDialog.getLatestAlertDialog();
			}
			assertNotNull("no answer from the licence server", dialog);
			String message = shadowOf(dialog).getMessage().toString();
			assertTrue(message, message.contains("The activation code ABCD-1234 is not valid"));
			assertEquals(LicenseInfo.State.MISSING, app.getLicenseManager().currentState());
		} finally {
			if (server != null) {
				server.stop();
			}
		}
	}

	@Test
	public void fullVersionOpensTheMarketWhileBillingIsOff() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		new FullVersionClickListener(activity).onClick(null, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(activity.getString(AppResources.StringIds.commons_full_version_market), intent.getDataString());
	}
}
