/*
 * Dialog-style product list with a countdown bar that keeps the close button and Back disabled
 * until the countdown ends. The countdown length is shortened by the progress already stored in
 * the shared controller, and each tick advances that progress and redraws. A rate button opens a
 * market link taken from resources. A purchases-updated broadcast closes the dialog; other
 * broadcasts go to the base class.
 */
package com.milerio.android.vending.billing.activity;

import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milerio.android.res.AppResources;
import com.milerio.android.vending.billing.TIabBroadcastReceiver;
import com.milerio.android.vending.billing.ProductRef;

import java.util.List;

/**
 * Activity to use with Google In-App billing.
 */
public class DemoJammerActivityInAppBilling extends IabListActivity_Base {

    private ProgressBar progressBar;
    private Button      closeBtn;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        setContentView(AppResources.LayoutIds.commons_dialog_demo_iab_billing);
        super.onCreate(savedInstanceState);

        // Taps outside the dialog do not dismiss it, so the countdown cannot be skipped that way.
        setFinishOnTouchOutside(false);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored until the timer's onFinish enables the button.
        if (getController().isButtonEnabled()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void initViews() {
        closeBtn = (Button) findViewById(AppResources.IdRes.commons_dialog_demo_iab_billing_button);
        closeBtn.setOnClickListener(view -> onCloseClicked(view));

        final Button rateBtn = (Button) findViewById(AppResources.IdRes.commons_dialog_demo_iab_billing_button_rate);
        rateBtn.setOnClickListener(view -> onRateClicked(view));

        /*
         * Compute countdown.
         */
        final int updateInterval = getApplicationContext().getResources()
                .getInteger(AppResources.IntegerRes.commons_dialog_demo_iab_billing_update_interval_int);

        final int waitTime = getApplicationContext().getResources()
                .getInteger(AppResources.IntegerRes.commons_dialog_demo_iab_billing_wait_time_int);

        // Number of progress steps; for example, a 10000 ms wait with a 1000 ms interval gives 10
        // steps.
        final int maxProgress = waitTime / updateInterval;

        progressBar = (ProgressBar) findViewById(AppResources.IdRes.commons_dialog_demo_iab_billing_progressbar_demo);

        progressBar.setMax(maxProgress);

        // Progress already made is subtracted: with 4 steps done in the example above, 10000 - 4 *
        // 1000 = 6000 ms remain.
        final int remainingTime = waitTime - getController().getProgress() * updateInterval;

        CountDownTimer mTimer = new CountDownTimer(remainingTime, updateInterval) {

            @Override
            public void onTick(final long millisUntilFinished) {
                // Each tick advances the controller's step count, which showProgress then copies
                // to the bar.
                getController().incrementProgress();

                showProgress(false);
            }

            @Override
            public void onFinish() {
                // The tick count can fall short of the maximum, so onFinish sets the bar to full
                // and enables closing regardless.
                getController().setButtonEnabled(true);
                getController().setProgress(progressBar.getMax());

                showProgress(false);
            }
        };

        mTimer.start();
    }

    private void onCloseClicked(final View v) {
        finish();
    }

    private void onRateClicked(final View v) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // The target URI comes from a string resource, and ACTION_VIEW lets the system pick the
        // app that opens it.
        intent.setData(Uri.parse(getApplicationContext().getString(AppResources.StringIds.commons_dialog_demo_iab_billing_rate_market)));
        startActivity(intent);
    }

    @Override
    protected void bindViews() {
        listLayout = (RelativeLayout) findViewById(AppResources.IdRes.commons_dialog_demo_iab_billing_iab_layList);
        errorLayout = (RelativeLayout) findViewById(AppResources.IdRes.commons_dialog_demo_iab_billing_layWait);

        titleView = (TextView) findViewById(AppResources.IdRes.commons_dialog_demo_iab_billing_text_billing_title);
        // The dialog shows no title; the info text in subtitleView takes its place.
        titleView.setVisibility(View.GONE);

        subtitleView = (TextView) findViewById(AppResources.IdRes.commons_dialog_demo_iab_billing_text_billing_txtInfo);
        subtitleView.setText(AppResources.StringIds.commons_dialog_demo_iab_billing_text_info);

        emptyView = (TextView) findViewById(AppResources.IdRes.commons_dialog_demo_iab_billing_text_billing_txtListEmpty);

        errorView = (TextView) findViewById(AppResources.IdRes.commons_dialog_demo_iab_billing_text_billing_txtError);

        final IabItemAdapter adapter = new IabItemAdapter(this);

        listView = (ListView) findViewById(AppResources.IdRes.commons_dialog_demo_iab_billing_lvProducts);
        listView.setOnItemClickListener(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);

        // Hands the same adapter to the base class so its item handling and listView share one
        // data set.
        setAdapter(adapter);
    }

    @Override
    protected void showProgress(final boolean scrollToCurrentPlan) {
        final IabListController controller = getController();

        final boolean showWait = controller.isShowWaitLayout();

        listLayout.setVisibility(showWait ? View.GONE : View.VISIBLE);
        // The wait layout and the list are mutually exclusive, both chosen by the controller's
        // wait flag.
        errorLayout.setVisibility(showWait ? View.VISIBLE : View.GONE);

        progressBar.setProgress(controller.getProgress());
        // The close button mirrors the controller flag that onFinish sets.
        closeBtn.setEnabled(controller.isButtonEnabled());

        updateListView(scrollToCurrentPlan);
    }

    /*
     * Event receiver callback methods.
     */

    @Override
    public void onIabEvent(TIabBroadcastReceiver.BroadcastAction eBroadcastAction) {
        log.error("onIabEventReceived - eAction: " + eBroadcastAction.toString());

        boolean bHandled = false;
        switch (eBroadcastAction) {
            case PURCHASES_UPDATED:
                // A completed purchase closes the dialog, since the countdown is then no longer
                // needed.
                finish();
                bHandled = true;
                break;
            default:
                break;
        }

        if (false == bHandled) {
            // Only events not handled here fall through to the base behaviour.
            super.onIabEvent(eBroadcastAction);
        }
    }

    @Override
    public Loader<List<ProductRef>> onCreateLoader(final int id, final Bundle args) {
        return new IabListActivity_Base.ItemsLoader(this);
    }

}
