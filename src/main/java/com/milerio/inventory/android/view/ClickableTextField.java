/*
 * Base for form fields whose text box cannot be typed into and instead opens some other picker
 * when tapped or focused. The content view is a ClickableEditText with no input type; its clicks
 * and focus gains while enabled are forwarded to this field's onClick, which calls the subclass's
 * onActivate. Subclasses store a typed value together with its display text through updateValue;
 * getValue returns the value, while isEmpty looks only at the displayed text.
 */
package com.milerio.inventory.android.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.method.MovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.milerio.inventory.R;

public abstract class ClickableTextField<T> extends TemplateFormField<T> implements View.OnClickListener, View.OnFocusChangeListener {

	private ClickableEditText editText;
	private Drawable defaultBackground;

	/**
	 * Typed value kept apart from the shown text and assigned only through updateValue.
	 */
	private T value;

	public ClickableTextField(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ClickableTextField(Context context) {
		super(context);
	}

	@Override
	protected View createContentView(Context context, AttributeSet attrs) {
		return this.editText = new ClickableEditText(context, attrs, this);
	}

	@Override
	public void onClick(View v) {
		onActivate();
	}

	/**
	 * The original background is captured on the first call so that a null color can restore it
	 * after a color was applied.
	 */
	public void setTextColor(Integer color) {
		if (this.defaultBackground == null) {
			this.defaultBackground = this.editText.getBackground();
		}

		if (color == null) {
			this.editText.setBackgroundDrawable(this.defaultBackground);
		} else {
			this.editText.setBackgroundColor(color);
		}
	}

	/**
	 * With useNewTextAsChange null, applyChange decides by comparing the previous and new value;
	 * otherwise the caller's flag goes straight to finishUpdate.
	 */
	protected boolean updateValue(T value, String text, int state, Boolean useNewTextAsChange) {
		T prevValue = this.value;

		this.value = value;
		this.state = state;

		this.editText.setText(text);

		if (useNewTextAsChange == null) {
			return super.applyChange(prevValue, value);
		}
		return finishUpdate(useNewTextAsChange);
	}

	public CharSequence getValueText() {
		return this.editText.getText();
	}

	@Override
	public T getValue() {
		return this.value;
	}

	@Override
	public boolean isEmpty() {
		// Emptiness follows the displayed text, not the stored value.
		return this.editText.length() == 0;
	}

	@Override
	protected void applyEnabled(boolean enabled) {
		this.editText.setEnabled(enabled);
	}

	protected abstract boolean onActivate();

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Only a focus gain on this field itself calls onActivate here; the inner text box reaches
		// onClick instead.
		if ((v == this) && hasFocus) {
			onActivate();
		}
	}

	// Read-only text box that forwards clicks and focus gains to the given listener
	protected static class ClickableEditText extends EditText implements View.OnClickListener {

		private OnClickListener clickListener;

		public ClickableEditText(Context context, AttributeSet attrs, OnClickListener listener) {
			// attrs are not passed on; the style comes from the templateFormViewEditText theme
			// attribute, and TYPE_NULL keeps the soft keyboard from opening.
			super(context, null, R.attr.templateFormViewEditText);

			super.setId(nextId());
			super.setInputType(InputType.TYPE_NULL);
			super.setOnClickListener(this);

			this.clickListener = listener;
		}

		@Override
		public void setText(final CharSequence text, final BufferType type) {
			super.setText(text, BufferType.NORMAL);
		}

		@Override
		protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);

			// Gaining focus while enabled counts as a click, so moving into the box by keyboard
			// also opens the picker.
			if (focused && super.isEnabled()) {
				notifyClick();
			}
		}

		@Override
		public void onClick(View v) {
			if (super.isEnabled()) {
				notifyClick();
			}
		}

		protected void notifyClick() {
			this.clickListener.onClick(this);
		}

		@Override
		protected MovementMethod getDefaultMovementMethod() {
			// No movement method, so keys do not move a cursor or select text.
			return null;
		}
	}
}
