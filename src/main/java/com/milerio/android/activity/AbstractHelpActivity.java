package com.milerio.android.activity;

import android.view.View;
import android.widget.Button;

import com.milerio.android.activity.utils.AbstractHtmlView;
import com.milerio.android.res.AppResources.IdRes;
import com.milerio.android.res.AppResources.LayoutIds;

/**
 * This class implements a generic help view of the application,
 * which shows the help pages in an embedded browser.
 */
public abstract class AbstractHelpActivity extends AbstractHtmlView {

    /** The back button that browses back in the embedded browser */
    private Button backButton;

    public AbstractHelpActivity() {
        this(LayoutIds.commons_help, IdRes.commons_help_contents);
    }

    /**
     * No local file part is passed, so subclasses choose the layout and web view ID.
     */
    protected AbstractHelpActivity(final int layoutIds, final int webViewId) {
        super(layoutIds, webViewId, null, null);
    }

    /**
     * Only the back button navigates the web view history. Any other clicked view closes the help.
     */
    @Override
    public void onClick(final View v) {
        // browse back or close help activity
        if (v == backButton) {
            getWebView().goBack();
        } else {
            finish();
        }
    }
}
