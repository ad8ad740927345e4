/*
 * Shows one WizardPage inside a retained fragment. Its HTML, with "(*)" markers turned into
 * numbered paragraphs, is loaded into a transparent WebView whose links go through the page. The
 * page may add views to the layout, and EditText children hide the soft keyboard when they lose
 * focus.
 */
package com.milerio.android.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.milerio.android.TApplication;
import com.milerio.android.res.AppResources;

public class WizardPageFragment extends androidx.fragment.app.Fragment implements View.OnFocusChangeListener, View.OnTouchListener {
	
	private WizardPage page;

	public void setPage(WizardPage page) {
		this.page = page;
	}

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		// Keeping the instance across configuration changes keeps the page field, which the
		// adapter sets and which is not stored in the arguments.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(AppResources.LayoutIds.abstract_setup_wizard_fragment,
				container, false);

		// A fragment restored after its process ended never got setPage, so the wizard creates
		// the page of its position again.
		if (page == null) {
			// Requires the host activity to be an AbstractSetupWizardHTML and needs the "position"
			// argument that WizardPagerAdapter.getItem stores.
			page = ((AbstractSetupWizardHTML) getActivity()).createPage(getArguments().getInt("position"));
		}
		page.setFragment(this);
		
		WebView webView = (WebView) view.findViewById(AppResources.IdRes.webview);

		webView.loadDataWithBaseURL("file:///android_asset/images", buildHtml(page.getHtml()),
				"text/html", "utf-8", "");
				
		webView.setOnTouchListener(this);
		webView.setOnFocusChangeListener(this);

		// Transparent view to allow using the app background
		webView.setBackgroundColor(0x00000000);
		
		// With no activity attached, the client passes a null application on to handleUrl.
		TApplication application = (getActivity() == null) ? null : (TApplication) getActivity().getApplication();

		webView.setWebViewClient(new PageWebViewClient(page,application));

		LinearLayout linearLayout = (LinearLayout) view.findViewById(AppResources.IdRes.linear_layout);

		// Decoration runs before the loop, so EditTexts that the page adds also get the focus
		// listener.
		page.decorateLayout(linearLayout);

		// Iterate only on the views that are relevant, for now all the EditTexts
		for (int i = 0; i < linearLayout.getChildCount(); i++) {

			if (linearLayout.getChildAt(i) instanceof EditText) {
				// Hide keyboards when losing the focus
				linearLayout.getChildAt(i).setOnFocusChangeListener(this);
			}
		}

		view.setOnTouchListener(this);

		return view;

	}
	
	public void setSelected(boolean selected) {		

		page.setSelected(selected);

	}
	
	/**
	 * Turns every "(*)"-prefixed section into a numbered paragraph.
	 */
	private String buildHtml(String html) {

		html = html + "(*)";

		StringBuilder builder = new StringBuilder();

		int previousIndex = 0;
		int nextIndex;
		int i = 1;

		// Searching from previousIndex + 3 skips the marker just handled, the appended sentinel
		// closes the last section, and the loop stops when indexOf returns -1. Example:
		// "Intro(*)A(*)B" yields "Intro", then paragraphs "1. A" and "2. B"; an empty string
		// yields "".
		while ((nextIndex = html.indexOf("(*)", previousIndex + 3)) > 0) {

			if (html.startsWith("(*)", previousIndex)) {
				builder.append("<p style='");
				builder.append(page.cssStyle);
				builder.append("'><b>");
				builder.append(i++);
				builder.append(". </b>");
				builder.append(html.substring(previousIndex + 3, nextIndex));
				builder.append("</p>");
			} else {
				builder.append(html.substring(previousIndex, nextIndex));
			}

			previousIndex = nextIndex;
		}

		return builder.toString();
	}

	/**
	 * Hide the keyboard when focus changes
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {

		if ((v instanceof EditText) && !hasFocus) {
			Activity activity = getActivity();
			if (activity != null) {
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Returning false leaves the touch unconsumed, so the WebView and the root view still
		// handle it as usual.
		return false;
	}
}
