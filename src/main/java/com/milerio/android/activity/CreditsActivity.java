/*
 * Shows the credits page through AboutActivity, hiding the credits button once it loads.
 */
package com.milerio.android.activity;

import android.view.View;

/**
 * Show credits
 */
public class CreditsActivity extends AboutActivity {

  public CreditsActivity() {
    super("credits.html");
  }

  @Override
  protected void onPageLoaded() {
    getCreditsButton().setVisibility(View.GONE);
  }

}
