/*
 * Drives CommonPreferences_About through Robolectric: the version entry starts AboutActivity,
 * whose credits button starts CreditsActivity, each page built from the intent its predecessor
 * started; then the system id entry is checked against app.getDescription.
 */
package com.milerio.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.webkit.WebView;

import com.milerio.android.TApplication;
import com.milerio.android.preference.CommonKeys;
import com.milerio.android.res.AppResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The about screens of the settings: version, about page with credits, system id. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TApplication.class)
public class AboutScreensTest {

    @Test
    public void aboutPageShowsTheVersionAndLeadsToTheCredits() {
        TApplication app = (TApplication) RuntimeEnvironment.getApplication();
        CommonPreferences_About about = Robolectric.buildActivity(CommonPreferences_About.class).setup().get();

        // version entry -> about page (HTML) with the version text in place
        Preference version = about.findPreference(CommonKeys.version);
        about.onPreferenceClick(version);
        // The intent that the click started is used to build the about page, so the page gets the
        // same extras as it would in the app.
        AboutActivity page = Robolectric.buildActivity(AboutActivity.class,
                shadowOf(about).getNextStartedActivity()).setup().get();
        // The page content is the last HTML that the WebView shadow received through
        // loadDataWithBaseURL.
        String html = shadowOf((WebView) page.findViewById(AppResources.IdRes.commons_about_contents)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Version " + app.getVersionString()));
        assertTrue(html, !html.contains("%%"));

        page.findViewById(AppResources.IdRes.commons_about_btn_credits).performClick();
        CreditsActivity credits = Robolectric.buildActivity(CreditsActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        String creditsHtml = shadowOf((WebView) credits.findViewById(AppResources.IdRes.commons_about_contents)).getLastLoadDataWithBaseURL().data;
        assertTrue(creditsHtml, creditsHtml.contains("Credits"));
        // The credits page uses the same content and button ids as the about page, and its credits
        // button must be hidden there.
        assertEquals(View.GONE, credits.findViewById(AppResources.IdRes.commons_about_btn_credits).getVisibility());

        // system id entry: shows the device id and copies it to the clipboard
        Preference systemId = about.findPreference(CommonKeys.systemId);
        assertEquals(app.getDescription(), systemId.getSummary().toString());
        about.onPreferenceClick(systemId);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The click must put the same text as the entry's summary on the clipboard's first item.
        assertEquals(app.getDescription(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
