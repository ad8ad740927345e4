/*
 * Builds an ARGB color chooser from an inflated layout: four channel controls each pair a 0–255
 * seek bar with a text field, and a preview label shows the combined color as hex text and as its
 * background. Typing, dragging and setColor all end in a text change, whose watcher stores the
 * value and refreshes the preview.
 */
package com.milerio.android.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.milerio.android.res.AppResources;

public class ColorPicker {

	private ChannelControl[] channels;
	private View view;
	private TextView preview;

	public ColorPicker(Context context) {
		view =
			LayoutInflater.from(context).inflate(
				AppResources.LayoutIds.commons_color_picker,
				null,
				false);
		channels = new ChannelControl[4];
		channels[0] = this.new ChannelControl(AppResources.IdRes.alpha_value, AppResources.IdRes.alpha_seekbar);
		channels[1] = this.new ChannelControl(AppResources.IdRes.red_value, AppResources.IdRes.red_seekbar);
		channels[2] = this.new ChannelControl(AppResources.IdRes.green_value, AppResources.IdRes.green_seekbar);
		channels[3] = this.new ChannelControl(AppResources.IdRes.blue_value, AppResources.IdRes.blue_seekbar);
		// Looked up after the channels are built; they set their text before attaching their
		// watchers, so no updatePreview call can run before this field is set.
		preview = (TextView) view.findViewById(AppResources.IdRes.preview);
		updatePreview(null);
	}

	public View getView() {
		return view;
	}

	public int getColor() {
		return Color.argb(
			channels[0].value,
			channels[1].value,
			channels[2].value,
			channels[3].value);
	}

	/**
	 * Two uppercase hex digits per channel in ARGB order, e.g. 255,16,32,48 gives #FF102030.
	 */
	public String getColorHex() {
		return String.format(
			"#%02X%02X%02X%02X",
			channels[0].value,
			channels[1].value,
			channels[2].value,
			channels[3].value);
	}

	/**
	 * Parsing runs before any channel changes, so an unparseable string returns false and leaves
	 * the color as it was.
	 */
	public boolean setColor(String value) {
		try {
			int color = Color.parseColor(value);
			channels[0].setValue(Color.alpha(color), false);
			channels[1].setValue(Color.red(color), false);
			channels[2].setValue(Color.green(color), false);
			channels[3].setValue(Color.blue(color), false);
		}
		catch (Throwable t) {
			return false;
		}
		return true;
	}

	private void updatePreview(ChannelControl channel) {
		preview.setText(getColorHex());
		preview.setBackgroundColor(getColor());
	}

	private class ChannelControl implements
			TextWatcher,
			SeekBar.OnSeekBarChangeListener {

		private int value;
		private SeekBar seekBar;
		private EditText valueText;

		public ChannelControl(int textViewId, int seekBarId) {
			valueText = (EditText) view.findViewById(textViewId);
			seekBar = (SeekBar) view.findViewById(seekBarId);
			seekBar.setMax(255);
			setValue(-1, false);
			seekBar.setOnSeekBarChangeListener(this);
			valueText.addTextChangedListener(this);
		}

		/**
		 * Out-of-range values are replaced, not clamped: 255 for alpha, 0 for the others, so the
		 * starting color is opaque black. With notifyChange the field keeps the typed text, e.g.
		 * "300" stays while the value becomes 0.
		 */
		private void setValue(int newValue, boolean notifyChange) {
			if (newValue < 0 || newValue > 255) {
				newValue =
					valueText.getId() == AppResources.IdRes.alpha_value
						? 255
						: 0;
			}
			this.value = newValue;
			seekBar.setProgress(newValue);
			if (notifyChange) {
				updatePreview(this);
			} else {
				valueText.setText(String.valueOf(value));
			}

		}

		@Override
		public void afterTextChanged(Editable s) {
			int newValue = -1;
			try {
				// Empty text counts as 0, while non-numeric text keeps -1, so setValue substitutes
				// its default.
				newValue = s.length() > 0 ? Integer.parseInt(s.toString()) : 0;
			}
			catch (NumberFormatException nfe) {
			}
			setValue(newValue, true);
		}

		@Override
		public void beforeTextChanged(
			CharSequence s,
			int start,
			int count,
			int after) {
			// NOP
		}

		@Override
		public void onTextChanged(
			CharSequence s,
			int start,
			int before,
			int count) {
			// NOP
		}

		@Override
		public void onProgressChanged(
			SeekBar seekBar,
			int progress,
			boolean fromUser) {
			// setProgress calls from setValue arrive with fromUser false, so only drags are echoed
			// into the text.
			if (fromUser) {
				valueText.setText(String.valueOf(progress));
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// NOP
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// NOP
		}

	}

}
