package com.milerio.android.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;

import com.milerio.android.TApplication;
import com.milerio.android.activity.utils.AbstractHtmlView;
import com.milerio.android.res.AppResources.BoolIds;
import com.milerio.android.res.AppResources.IdRes;
import com.milerio.android.res.AppResources.LayoutIds;
import com.milerio.android.res.AppResources.StringIds;

/**
 * It implements a generic About view of the application that shows a local HTML page,
 * in which the version and copyright placeholders are replaced with the values
 * of the application.
 * <p>
 * Extending classes may pass another local HTML file part to the constructor.
 */
public class AboutActivity extends AbstractHtmlView {

    /** The credit button that opens the credits page. */
    private Button creditsButton;

    /** The button that closes this activity/page */
    private Button doneButton;

    /** Override constructor with default 'about.html' local file part. */
    public AboutActivity() {
        this("about.html");
    }

    /** Constructor to be used by extending classes that require a custom HTML file. */
    protected AboutActivity(final String sLocalFilePart) {
        // Only the HTML file part varies between subclasses. The layout and the content view ID
        // are always the commons About ones.
        super(LayoutIds.commons_about, IdRes.commons_about_contents, sLocalFilePart, null);
    }

    @Override
    protected void onPageReady() {
        // remember buttons
        doneButton = findButton(IdRes.commons_about_btn_done);
        // Both buttons are looked up here, so they are null until the page is ready.
        creditsButton = findButton(IdRes.commons_about_btn_credits);

        // hide credits button based on config.xml configuration
        final Resources res = this.getResources();
        // The flag comes from a boolean resource. GONE also frees the button's layout space.
        if (!res.getBoolean(BoolIds.commons_aboutbox_credits_available)) {
            creditsButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(final View v) {
        // check buttons
        if (v == doneButton) {
            finish();
        } else if (v == creditsButton) {
            // Credits open on top of this activity, which stays on the back stack.
            super.startActivity(new Intent(this, CreditsActivity.class));
        }
    }

    /**
     * A null page becomes a fixed text instead of throwing. String.replace substitutes every
     * occurrence of each placeholder. The version text is a string resource formatted with the
     * application's version string.
     */
    @Override
    protected String processHtml(final String html) {
        // retrieve application information
        final TApplication app = (TApplication) getApplication();

        // replace version and copyright strings with the active values
        // from the application context
        return (html == null) ? "-- No Page Found --" : html.replace("%%VERSION_TEXT%%", getString(
                StringIds.commons_version_text, app.getVersionString())).replace(
                "%%COPYRIGHT_TEXT%%", getString(StringIds.commons_version_years));
    }

    /**
     * Returns null before onPageReady has run.
     */
    protected Button getCreditsButton() {
        return creditsButton;
    }
}
