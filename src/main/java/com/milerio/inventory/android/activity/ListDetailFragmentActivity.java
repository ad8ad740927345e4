package com.milerio.inventory.android.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.milerio.android.TApplication;
import com.milerio.inventory.android.fragment.MessageBoxDialog;

/**
 * Host activity of a list and a detail fragment. On large screens outside portrait orientation both
 * fragments are shown side by side, otherwise only one of them is visible at a time.
 */
public abstract class ListDetailFragmentActivity extends FragmentActivity {

	public enum PaneMode {
		LIST, DETAIL, BOTH;
	}

	/** Abstract list root with minimal needed interface */
	public interface ListHost {
	}
	
	/** Abstract detail root editor with minimal needed interface */
	public interface DetailEditor {
		public boolean hasUnsavedChanges();
	}
	
	
	/** State of the dual pane display */
	private ListDetailFragmentActivity.PaneMode paneMode;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// The saved value is the ordinal of paneMode, so the enum order must not change
			// between a save and a restore.
			paneMode = ListDetailFragmentActivity.PaneMode.values()[savedInstanceState.getInt("DualFragmentState")];
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Landscape, or any orientation that is not portrait, is treated as wide enough for two
		// panes. Together with a screen size above 2, this enables BOTH.
		boolean isTablet = (super.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT);

		// Show list only if pane is not wide enough for both fragments
		TApplication app = (TApplication) super.getApplication();
		if (app.getDeviceIdentity().getScreenSize() > 2 && isTablet) {
			paneMode = ListDetailFragmentActivity.PaneMode.BOTH;

			// add padding for tablet (space between list and detail fragment) 
			View detailView = getDetailFragment().getView().findViewWithTag("detailView");
			if (detailView != null) {
				detailView.setPadding(8,0,8,0);
			}
		}
		else {
			View detailContainer = getDetailContainer();
			if (detailContainer != null) {
				detailContainer.setVisibility(View.GONE);
			}

			// default if missing
			if (paneMode == null) {
				paneMode = ListDetailFragmentActivity.PaneMode.LIST;
			}
			// fix error state
			else if (paneMode == ListDetailFragmentActivity.PaneMode.BOTH) {
				paneMode = getDetailEditor().hasUnsavedChanges()
				         ? ListDetailFragmentActivity.PaneMode.DETAIL
				         : ListDetailFragmentActivity.PaneMode.LIST;
			}
		}
		switchPane(paneMode);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Assumes paneMode was set, which onStart always does.
		outState.putInt("DualFragmentState", paneMode.ordinal());
	}

	public boolean isBothPanesShown() {
		return ListDetailFragmentActivity.PaneMode.BOTH == paneMode;
	}

	/**
	 * Has no effect in BOTH mode, since both panes are already visible.
	 */
	protected void showList() {
		if (paneMode != ListDetailFragmentActivity.PaneMode.BOTH) {
			switchPane(paneMode = ListDetailFragmentActivity.PaneMode.LIST);
		}
	}

	protected void showDetail() {
		if (paneMode != ListDetailFragmentActivity.PaneMode.BOTH) {
			switchPane(paneMode = ListDetailFragmentActivity.PaneMode.DETAIL);
		}
	}

	private void switchPane(ListDetailFragmentActivity.PaneMode paneMode) {
		Fragment     listFragment = getListFragment();
		Fragment     dtlFragment  = getDetailFragment();
		FragmentTransaction fm           = super.getSupportFragmentManager().beginTransaction();
		
		switch (paneMode) {
		case LIST:
			fm.show(listFragment);
			fm.hide(dtlFragment);
			break;
		case DETAIL:
			fm.hide(listFragment);
			fm.show(dtlFragment);
			break;
		case BOTH:
			fm.show(listFragment);
			fm.show(dtlFragment);
			break;
		}
		fm.commit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// In single-pane detail view, Back returns to the list only if nothing unsaved blocks
			// it. The key is consumed either way.
			if (paneMode != ListDetailFragmentActivity.PaneMode.BOTH && getDetailFragment().isVisible()) {
				if (canLeaveDetail(true)) {
					showList();
				}
				return true;
			}
			else if (!canGoBack()) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Predicate checking whether a list item can be created or whether all unsaved modifications 
	 * must be either saved or reverted. 
	 */
	public boolean canLeaveDetail(boolean showErrorMsg) {

		DetailEditor fragment = getDetailEditor();
		// A missing detail editor counts as having nothing unsaved. Otherwise the save-or-revert
		// dialog is shown when asked for, and false is returned.
		if (fragment == null || !fragment.hasUnsavedChanges()) {
			return true;
		}
		else {
			if (showErrorMsg) {
				MessageBoxDialog.showSaveOrRevert(this, getDetailTag());
			}
			return false;
		}
	}

	/** Gets the empty fragment to be replaced by a list */
	protected Fragment getListFragment() {
		// The list host must be a Fragment, otherwise this cast fails.
		return (Fragment) getListHost();
	}

	/** Gets the empty fragment to be replaced by a detail view */
	protected Fragment getDetailFragment() {
		return (Fragment) getDetailEditor();
	}

	//----- Abstract interface -----

	/** Predicate checking whether the single-pane UI can go back (i.e. from detail to list or vice-versa) */
	protected boolean canGoBack() {
		return true;
	}

	/** 
	 * Gets the tag of the detail fragment (used when asking to save or revert unsaved changes).
	 */ 
	protected abstract String getDetailTag();

	/** Gets the layout for Detail or list fragment */
	protected View getDetailContainer() {
		return null;
	}

	/** Gets the hosted detail fragment or view */
	protected abstract DetailEditor getDetailEditor();

	/** Gets the hosted list view */
	protected abstract ListHost getListHost();
}
