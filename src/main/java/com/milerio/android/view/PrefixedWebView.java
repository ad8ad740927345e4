/*
 * Subclasses WebView to load a URL after prepending the base path that
 * TApplication.getHelpBasePath returns for the given prefix.
 */
package com.milerio.android.view;

import android.content.Context;
import android.webkit.WebView;

import com.milerio.android.TApplication;

public class PrefixedWebView extends WebView {

	public PrefixedWebView(Context context) {
		super(context);
	}

	@Deprecated
	public void loadPrefixedUrl(String url, String prefix) {
		super.loadUrl(TApplication.getHelpBasePath(prefix) + url);
	}

}
