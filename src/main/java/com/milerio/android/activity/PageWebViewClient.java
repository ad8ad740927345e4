/*
 * Routes each link that a wizard page's WebView tries to load through the page's handleUrl first,
 * and falls back to WebViewClient's default handling when the page declines it.
 */
package com.milerio.android.activity;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.milerio.android.TApplication;

public class PageWebViewClient extends WebViewClient {

	private WizardPage page;

	private TApplication application;

	public PageWebViewClient(WizardPage page,TApplication application) {

		this.page = page;
		this.application = application;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {

		if (page.handleUrl(view, url, application))
			return true;

		return super.shouldOverrideUrlLoading(view, url);
	}
}
