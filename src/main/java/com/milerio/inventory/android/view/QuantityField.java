/*
 * Numeric quantity field built on an EditText that takes signed decimal input, with buttons to add
 * or subtract one, ask, and reset to zero. The text box itself holds the value: setValue renders
 * input with toText and writes it, getValue parses the current text back to a Double, and each
 * text change, typed or written by code, reports an update through the TextWatcher callback. When
 * the box is enabled, the buttons edit the text directly; when it is disabled, most hand a numeric
 * code to the event listener instead. saveState stores the raw text, so a half-typed entry
 * survives restoration.
 */
package com.milerio.inventory.android.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.milerio.inventory.R;

public class QuantityField extends TemplateFormField<Number> implements TextWatcher {

	private EditText editText;

	private View incrButton, decrButton, askButton, zeroButton;

	public QuantityField(Context context) {
		super(context);
	}

	@Override
	protected View createContentView(Context context, AttributeSet attrs) {
		View result = LayoutInflater.from(context).inflate(R.layout.template_field_quantity, null, false);

		this.editText = (EditText) result.findViewById(R.id.template_field_quantity_edit);
		editText.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
		editText.addTextChangedListener(this);
		editText.setId(nextId());

		this.incrButton = result.findViewById(R.id.template_field_quantity_btn_incr);
		this.incrButton.setOnClickListener(this);

		this.decrButton = result.findViewById(R.id.template_field_quantity_btn_decr);
		this.decrButton.setOnClickListener(this);

		this.askButton = result.findViewById(R.id.template_field_quantity_btn_ask);
		this.askButton.setOnClickListener(this);

		this.zeroButton = result.findViewById(R.id.template_field_quantity_btn_zero);
		this.zeroButton.setOnClickListener(this);
		return result;
	}

	@Override
	public void setHint(CharSequence hint) {
		this.editText.setHint(hint);
	}

	@Override
	public boolean setValue(Object value, int type) {
		return setValueText(value, type, true);
	}

	@Override
	public Number getValue() {
		return getNumberValue();
	}

	@Override
	public void saveState(Bundle bundle, String key) {
		super.saveState(bundle, key);
		bundle.putString(key, this.editText.getText().toString());
	}

	@Override
	public void restoreState(Bundle bundle, String key) {
		super.restoreState(bundle, key);
		// An absent key yields null, which toText turns into empty text, restored with state 1.
		setValue(bundle.getString(key), 1);
	}

	@Override
	protected void applyEnabled(boolean enabled) {
		this.editText.setEnabled(enabled);
	}

	/**
	 * zeroButton is left out, so its visibility is not affected here.
	 */
	public QuantityField setButtonsVisibility(int visibility) {
		this.incrButton.setVisibility(visibility);
		this.decrButton.setVisibility(visibility);
		this.askButton.setVisibility(visibility);
		return this;
	}

	/**
	 * An empty box counts as zero: empty plus -1.0 gives -1. Comparison is off, so the new text is
	 * always written.
	 */
	public void addAmount(double value, int source) {
		Double val = getNumberValue();
		setValueText((val == null ? value : val + value), source, false);
	}

	/**
	 * Integers and longs print as they are; other numbers drop the fraction when whole, so 3.0
	 * gives "3" while 2.5 gives "2.5".
	 */
	@Override
	public String toText(Object value) {
		if (value == null) {
			return "";
		}

		if ((value instanceof Integer) || (value instanceof Long)) {
			return value.toString();
		} else if (value instanceof Number) {
			Number n = (Number) value;
			double d = n.doubleValue();
			long l = n.longValue();
			return (d == (double) l ? String.valueOf(l) : String.valueOf(d));
		}

		return value.toString();
	}

	/**
	 * Writing the text fires onTextChanged, which calls finishUpdate(true), so this path returns
	 * true without calling it itself; the state is set first so it is in place when that callback
	 * runs.
	 */
	private boolean setValueText(Object value, int source, boolean compare) {
		String valueText = toText(value);
		if (compare && this.editText.getText().toString().equals(valueText)) {
			return finishUpdate(false);
		}
		this.state = source;
		this.editText.setText(valueText);
		return true;
	}

	public double getDoubleValue() {
		Double result = getNumberValue();
		return result == null ? 0.0 : result.doubleValue();
	}

	/**
	 * Empty text gives null; text that does not parse, such as a lone "-", gives 0.0 instead of
	 * throwing.
	 */
	public Double getNumberValue() {
		CharSequence value = this.editText.getText();
		if (value.length() == 0) {
			return null;
		}
		try {
			return Double.valueOf(value.toString());
		} catch (Throwable e) {
			return 0.0;
		}
	}

	@Override
	public boolean isEmpty() {
		return this.editText.length() == 0;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Every edit, including those made by setValueText, is reported as a change.
		super.finishUpdate(true);
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onClick(View view) {
		// Without an event listener every click goes to the base handler and the buttons do
		// nothing of their own.
		if (this.eventListener == null) {
			super.onClick(view);
			return;
		}

		if (view == this.decrButton) {
			if (this.editText.isEnabled()) {
				addAmount(-1.0, 2);
			} else {
				// A disabled box cannot be edited here, so the listener gets code 1009 (1008 for
				// increment below).
				this.eventListener.onFieldCheck(this, 1009);
			}
		} else if (view == this.incrButton) {
			if (this.editText.isEnabled()) {
				addAmount(1.0, 2);
			} else {
				this.eventListener.onFieldCheck(this, 1008);
			}

		} else if (view == this.askButton) {
			this.eventListener.onFieldCheck(this, 1007);

		} else if (view == this.zeroButton) {
			if (this.editText.isEnabled()) {
				// Zeroing keeps the current state rather than marking a new source.
				setValueText(0, this.state, false);
			} else {
				// When disabled, zeroing needs confirmation, and code 1010 is sent only if the
				// user picks yes.
				new AlertDialog.Builder(getContext()).setTitle(R.string.application_name).setMessage(R.string.messagebox_quantity_zero_message)
						.setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								QuantityField.this.eventListener.onFieldCheck(QuantityField.this, 1010);
							}
						}).setNegativeButton(android.R.string.no, null).show();
			}
		} else {
			super.onClick(view);
		}
	}

	@Override
	protected void setTextColorStateList(int resId) {
		this.editText.setTextColor(getResources().getColorStateList(resId));
	}
}
