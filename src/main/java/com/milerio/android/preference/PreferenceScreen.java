/*
 * Builds a list adapter from rows collected by Builder. A row with a null key becomes a category
 * header, and any other row becomes a clickable entry whose click goes to the single listener.
 * Each row keeps a back reference to its screen, set in the constructor, so setSummary can redraw
 * the list. Rows hold no values; getSharedPreferences hands callers the default preferences file
 * to read and write themselves.
 */
package com.milerio.android.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of preference rows (category headers and clickable entries with a summary) shown by a
 * plain ListView, such as a navigation drawer. Values live in the default shared preferences.
 */
public class PreferenceScreen extends BaseAdapter {

	public interface OnPreferenceClickListener {
		boolean onPreferenceClick(Preference preference);
	}

	/** One row: a category header (no key) or a clickable entry. */
	public static class Preference {
		private final String key;
		private final CharSequence title;
		private CharSequence summary;
		/**
		 * Null until the screen is built, so a summary set before build is stored without a
		 * redraw.
		 */
		private PreferenceScreen screen;

		Preference(String key, CharSequence title) {
			this.key = key;
			this.title = title;
		}

		public String getKey() {
			return key;
		}

		public void setSummary(CharSequence summary) {
			this.summary = summary;
			// Redrawing through the adapter is what makes the new summary appear, since getView
			// reads the summary on each bind.
			if (screen != null) {
				screen.notifyDataSetChanged();
			}
		}
	}

	public static class Builder {
		private final Context context;
		/**
		 * build hands this same list to the screen without a copy.
		 */
		private final List<Preference> rows = new ArrayList<Preference>();

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addCategory(int titleId) {
			// The null key makes the row a header, which is disabled, uses view type 0 and is
			// skipped by findPreference.
			rows.add(new Preference(null, context.getString(titleId)));
			return this;
		}

		public Builder addPreference(String key, int titleId) {
			rows.add(new Preference(key, context.getString(titleId)));
			return this;
		}

		public PreferenceScreen build() {
			return new PreferenceScreen(context, rows);
		}
	}

	private final Context context;
	private final List<Preference> rows;
	private OnPreferenceClickListener listener;

	private PreferenceScreen(Context context, List<Preference> rows) {
		this.context = context;
		this.rows = rows;
		for (Preference row : rows) {
			// Without this back reference setSummary could not notify the list.
			row.screen = this;
		}
	}

	public Context getContext() {
		return context;
	}

	public SharedPreferences getSharedPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public void setOnPreferenceClickListener(OnPreferenceClickListener listener) {
		this.listener = listener;
	}

	/** The entry with this key, or null. */
	public Preference findPreference(String key) {
		for (Preference row : rows) {
			// Headers are skipped, so findPreference(null) gives null; with duplicate keys the
			// first row wins.
			if (row.key != null && row.key.equals(key)) {
				return row;
			}
		}
		return null;
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Preference getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions serve as ids, so an id changes if rows are inserted in front of a row.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the two values getItemViewType returns, 0 and 1, so the ListView only
		// recycles a view into a row of the same kind, which is what lets getView cast convertView
		// to its own layout.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return rows.get(position).key == null ? 0 : 1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Headers are disabled, so the ListView asks isEnabled for each row.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return rows.get(position).key != null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Preference row = rows.get(position);
		View view = convertView;
		if (row.key == null) {
			if (view == null) {
				// The cast below relies on this platform layout's root being a TextView.
				view = LayoutInflater.from(context).inflate(android.R.layout.preference_category, parent, false);
			}
			((TextView) view).setText(row.title);
			return view;
		}
		if (view == null) {
			view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		((TextView) view.findViewById(android.R.id.text1)).setText(row.title);
		TextView summary = (TextView) view.findViewById(android.R.id.text2);
		summary.setText(row.summary);
		// A null summary hides the line. For example, setSummary(null) makes the next bind show
		// only the title.
		summary.setVisibility(row.summary == null ? View.GONE : View.VISIBLE);
		// A new listener is set on each bind because a recycled view may still hold the listener
		// of the row it showed before.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					// The listener's boolean return is not used here.
					listener.onPreferenceClick(row);
				}
			}
		});
		return view;
	}
}
