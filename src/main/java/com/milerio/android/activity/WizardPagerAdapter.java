/*
 * Supplies one WizardPageFragment per WizardPage, records each fragment it creates by position,
 * and forwards the selected position to those fragments so that each page learns whether it is
 * shown.
 */
package com.milerio.android.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class WizardPagerAdapter extends FragmentPagerAdapter {
	private WizardPage[] pages;

	private WizardPageFragment[] fragments;

	public WizardPagerAdapter(FragmentManager fm, WizardPage[] pages) {
		super(fm);
		this.pages = pages;
		this.fragments = new WizardPageFragment[pages.length];
	}

	@Override
	public androidx.fragment.app.Fragment getItem(int page) {

		WizardPageFragment fragment = new WizardPageFragment();

		fragment.setPage(pages[page]);

		Bundle args = new Bundle();

		args.putInt("position", page);

		fragment.setArguments(args);

		// FragmentPagerAdapter calls getItem only for fragments not already in the
		// FragmentManager, so entries for restored fragments stay null and setSelectedPage skips
		// them.
		fragments[page] = fragment;

		return fragment;
	}

	@Override
	public int getCount() {
		return pages.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Generate title based on item position
		return "OBJECT " + (position + 1);
	}

	public void setSelectedPage(int position) {
		for (int i = 0; i < fragments.length; i++) {
			if (fragments[i] != null)
				fragments[i].setSelected(i == position);
		}
	}

}
