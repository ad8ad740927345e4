/*
 * Full-screen list of in-app products. Before calling super.onCreate, it builds a styled headline
 * and chooses the title and license text based on whether subscription SKUs are configured.
 * onStart asks for storage permission, plus phone-state when a manual license exists, but only
 * when the billing environment's MOAS flag is set. showProgress fills the headline and description
 * and switches between the waiting and list layouts. updateListView then shows the product, empty
 * and error sections according to the controller's items and error message. A refresh button
 * reloads purchases from the error section.
 */
package com.milerio.android.vending.billing.activity;

import android.content.Loader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.milerio.android.TApplication;
import com.milerio.android.res.AppResources;
import com.milerio.android.terms.NetworkUtils;
import com.milerio.android.terms.HtmlUtils;
import com.milerio.android.permission.Permission;
import com.milerio.android.permission.PermissionRequester;
import com.milerio.android.vending.billing.BillingEnvironment;
import com.milerio.android.vending.billing.ProductRef;

import java.util.EnumSet;
import java.util.List;

/**
 * Activity to use with Google In-App billing.
 */
public class IabListActivity extends IabListActivity_Base {

    private String licenseInfo;
    private SpannableStringBuilder headline;

    private LinearLayout errorLayout2;
    private LinearLayout actionLayout;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        setContentView(AppResources.LayoutIds.commons_activity_iab_list);

        // Built once per creation; showProgress reuses it for every redraw.
        headline = onDelayedRefresh();

        // Subscription SKUs present selects subscription wording; otherwise the item wording is
        // formatted with a demo hint inserted into it.
        if(!((TApplication) getApplication()).getBillingHelper().getSubscriptionSkus().isEmpty()) {
            setTitle(AppResources.StringIds.commons_billing_iab_title_sub);
            licenseInfo = getString(AppResources.StringIds.commons_billing_license_info_sub);
        }
        else {
            setTitle(AppResources.StringIds.commons_billing_iab_title);

            String sHintText = getString(AppResources.StringIds.commons_billing_license_info_demo_hint_part);
            licenseInfo = getString(AppResources.StringIds.commons_billing_license_info_item, sHintText);
        }

        // Runs after title, headline and licenseInfo are set, so anything the base class draws
        // during creation can use them.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart(){
        super.onStart();

        //Request the needed permissions if requested
        BillingEnvironment env = BillingEnvironment.getInstance();
        if(env.isMoasEnabled()) {//MOAS enabled
            TApplication application = (TApplication) getApplicationContext();

            EnumSet<Permission> permissions;
            // A manual license adds phone-state to the storage permission; without one only
            // storage is requested.
            if(application.hasManualLicense())
            {
                permissions = EnumSet.of(Permission.WRITE_EXTERNAL_STORAGE, Permission.READ_PHONE_STATE);
            }
            else
            {
               permissions = EnumSet.of(Permission.WRITE_EXTERNAL_STORAGE);
            }

            // Request code 0 with this class, handed to PermissionRequester.
            PermissionRequester.create(this, 0, IabListActivity.class).request(permissions);
        }
    }

    @Override
    public Loader<List<ProductRef>> onCreateLoader(final int id, final Bundle args) {
        return new IabListActivity_Base.ItemsLoader(this);
    }

    @Override
    protected void bindViews() {
        listLayout = (RelativeLayout) findViewById(AppResources.IdRes.commons_billing_iab_layList);
        errorLayout = (RelativeLayout) findViewById(AppResources.IdRes.commons_billing_iab_layWait);

        subtitleView = (TextView) findViewById(AppResources.IdRes.commons_billing_iab_tvDescription);

        statusView = (TextView) findViewById(AppResources.IdRes.commons_billing_iab_tvHeadLine);

        actionLayout = (LinearLayout) findViewById(AppResources.IdRes.commons_billing_iab_layProducts);

        /*
         * Service error layout with refresh button.
         */
        errorLayout2 = (LinearLayout) findViewById(AppResources.IdRes.commons_billing_iab_layError);

        actionButton = (Button) findViewById(AppResources.IdRes.commons_billing_iab_error_refresh_button);
        actionButton.setOnClickListener(view -> onRefreshClicked(view));

        emptyView = (TextView) findViewById(AppResources.IdRes.commons_billing_iab_tvEmptyList);

        errorView = (TextView) findViewById(AppResources.IdRes.commons_billing_iab_tvError);

        errorMessageView = (TextView) findViewById(AppResources.IdRes.commons_billing_iab_tvErrorInList);

        final IabItemAdapter adapter = new IabItemAdapter(this);

        listView = (ListView) findViewById(AppResources.IdRes.commons_billing_iab_lvProducts);
        listView.setOnItemClickListener(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);

        setAdapter(adapter);
    }

    private void onRefreshClicked(final View v) {
        refreshOnUiThread();
    }

    @Override
    protected void updateListView(final boolean scrollToCurrentPlan) {
        // Rebuilds the controller's item list just to test whether it is empty.
        final boolean empty = getController().buildItems().isEmpty();
        final String errorMessage = getController().getErrorMessage();


        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        errorView.setText(errorMessage);
        // An empty error string hides the error text; the message is expected to be non-null,
        // since isEmpty is called on it.
        errorView.setVisibility(errorMessage.isEmpty() ? View.GONE : View.VISIBLE);
        errorMessageView.setVisibility(View.GONE);

        // With no products, the headline and product area are hidden and the section with the
        // refresh button is shown instead.
        if(empty)
        {
            /*
             * The list is empty: hide headline and products, show error layout.
             */
            statusView.setVisibility(View.GONE);
            actionLayout.setVisibility(View.GONE);
            actionLayout.setEnabled(false);

            errorLayout2.setVisibility(View.VISIBLE);
            errorLayout2.setEnabled(true);
        }
        else
        {
            /*
             * List not empty: show headline and products, hide error layout.
             */
            statusView.setVisibility(View.VISIBLE);
            actionLayout.setVisibility(View.VISIBLE);
            actionLayout.setEnabled(true);

            errorLayout2.setVisibility(View.GONE);
            errorLayout2.setEnabled(false);
        }

        if (scrollToCurrentPlan) {
            // Scrolling to the current plan is done by restarting loader 0, which reloads the
            // product list through onCreateLoader.
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    protected void showProgress(final boolean scrollToCurrentPlan) {
        /*
         * Show headline and description.
         */
        subtitleView.setText(licenseInfo);

        // Replaces the plain text set just above with HTML-rendered, link-enabled text and sets
        // needsReload.
        setDescription(licenseInfo);
        statusView.setText(headline);

        final IabListController controller = getController();

        // The waiting layout appears only while the controller asks for it and needsReload is
        // false.
        if (controller.isShowWaitLayout() && !needsReload) {
            listLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
        } else {
            listLayout.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);
        }

        updateListView(scrollToCurrentPlan);
    }

    protected void setDescription(final String text) {
        if (TextUtils.isEmpty(text)) {
            // INVISIBLE, not GONE, so the layout keeps the description's space when there is no
            // text.
            subtitleView.setVisibility(View.INVISIBLE);
        } else {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(HtmlUtils.fromHtml(text));
            // Without LinkMovementMethod, links in the HTML text would be drawn but not clickable.
            subtitleView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        needsReload = true;
    }

    private void refreshOnUiThread() {
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            // The toast only warns; loadPurchases still runs without a network.
            Toast.makeText(getApplicationContext(), AppResources.StringIds.commons_error_no_internet, Toast.LENGTH_SHORT).show();
        }

        loadPurchases(true);
    }

    private SpannableStringBuilder onDelayedRefresh() {
        String headlineText = getString(AppResources.StringIds.commons_billing_iab_txtInfo_text_headline);

        SpannableStringBuilder sb = new SpannableStringBuilder(headlineText);

        // RelativeSizeSpan is the key to resizing your text:
        RelativeSizeSpan rss = new RelativeSizeSpan((float) 1.7);

        // ForegroundColor is the key to coloring your text:
        ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(AppResources.ColorResources.commons_inapp_billing_headline_text_color));

        // StyleSpan is the key to styling your text:
        StyleSpan style_span = new StyleSpan(Typeface.BOLD);

        // All three spans cover the whole headline, and inclusive flags extend them to text
        // inserted at either end.
        sb.setSpan(rss, 0, sb.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        sb.setSpan(fcs, 0, sb.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        sb.setSpan(style_span, 0, sb.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        return sb;
    }
}
