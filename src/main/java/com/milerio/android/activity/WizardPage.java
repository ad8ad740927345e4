/*
 * Base for one setup-wizard page: subclasses supply its HTML and may override the layout,
 * selection and link hooks, which do nothing or decline by default.
 */
package com.milerio.android.activity;

import android.webkit.WebView;
import android.widget.LinearLayout;

import com.milerio.android.TApplication;

public abstract class WizardPage {

	/**
	 * Inline CSS placed on each numbered paragraph that is built from the page's HTML.
	 */
	public String cssStyle = "margin-bottom: 10px; margin-top: 10px; margin-left:10px;font-size:14px";

	protected androidx.fragment.app.Fragment fragment;

	public void setFragment(androidx.fragment.app.Fragment fragment) {
		this.fragment = fragment;
	}
	abstract public String getHtml();
	
	
	public void decorateLayout(LinearLayout linearLayout) {
		
	}

	public void setSelected(boolean selected) {
		
	}

	public boolean handleUrl(WebView view, String url,
			TApplication application) {

		return false;
	}
}
