/*
 * Form field that holds an image as a Bitmap and hands it out as PNG bytes. setValue accepts null,
 * a Bitmap or encoded bytes, decodes them, and shows or hides the image view and delete button to
 * match. getValue re-encodes the held bitmap as PNG on each call. Clicks on the image and the
 * photo button go to the event listener as numeric codes, while delete clears the value. The
 * bitmap crosses saveState/restoreState as a Parcelable under the caller's key, and every method
 * relies on the views that createContentView looks up.
 */
package com.milerio.inventory.android.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.milerio.android.TApplication;
import com.milerio.inventory.R;

import java.io.ByteArrayOutputStream;

public class BitmapImageField extends TemplateFormField<byte[]> {

	private ImageView imageView;
	private View galleryButton;
	private View photoButton;
	private View deleteButton;

	private Bitmap bitmap;

	public BitmapImageField(Context context) {
		super(context);
	}

	@Override
	public void setTitle(String title, boolean hide) {
		super.setTitle(title, hide);
		if (hide) {
			deleteButton.setVisibility(View.GONE);
			deleteButton = null;
		}
	}

	@Override
	protected View createContentView(Context context, AttributeSet attrs) {
		View result = LayoutInflater.from(context).inflate(R.layout.template_field_image, null, false);

		imageView = (ImageView) result.findViewById(R.id.template_field_image_view);
		imageView.setOnClickListener(this);

		photoButton = result.findViewById(R.id.template_field_image_action_photo);
		photoButton.setOnClickListener(this);

		galleryButton = result.findViewById(R.id.template_field_image_action_gallery);
		galleryButton.setOnClickListener(this);

		deleteButton = result.findViewById(R.id.template_field_image_action_delete);
		deleteButton.setOnClickListener(this);

		// Starts with no image, so isEmpty reports true until setValue assigns one.
		this.bitmap = null;
		return result;
	}

	@Override
	public boolean setValue(Object value, int state) {
		// Bytes that cannot be decoded make decodeByteArray return null, which lands in the empty
		// branch below, just as an unsupported type does.
		if (value == null) {
			this.bitmap = null;
		} else if (value instanceof Bitmap) {
			this.bitmap = (Bitmap) value;
		} else if (value instanceof byte[]) {
			byte[] data = (byte[]) value;
			this.bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		} else {
			TApplication.logError("Unsupported type " + value.getClass().getName());
			this.bitmap = null;
		}

		// INVISIBLE rather than GONE keeps the space of the image and delete button in the layout.
		if (this.bitmap == null) {
			imageView.setVisibility(View.INVISIBLE);
			if (deleteButton != null) {
				deleteButton.setVisibility(View.INVISIBLE);
			}
		} else {
			imageView.setVisibility(View.VISIBLE);
			if (deleteButton != null) {
				deleteButton.setVisibility(View.VISIBLE);
			}
		}
		// A null bitmap here clears any image shown before.
		imageView.setImageBitmap(this.bitmap);

		// Every input path, including null and unsupported types, records the state and ends in
		// finishUpdate(true).
		this.state = state;
		return finishUpdate(true);
	}

	@Override
	public boolean isEmpty() {
		return bitmap == null;
	}

	@Override
	public byte[] getValue() {
		// A new PNG byte array is built on each call; PNG is lossless, so the quality of 100 has
		// no effect. Any failure is logged and yields null, the same as an empty field.
		if (bitmap != null) {
			try {
				ByteArrayOutputStream oos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, oos);
				return oos.toByteArray();
			} catch (Throwable e) {
				TApplication.logError("Error while converting bytes");
			}
		}
		return null;
	}

	@Override
	public void saveState(Bundle bundle, String key) {
		super.saveState(bundle, key);
		// Nothing is written for an empty field, so restoreState reads null and clears the value.
		if (this.bitmap != null) {
			bundle.putParcelable(key, this.bitmap);
		}
	}

	@Override
	public void restoreState(Bundle bundle, String key) {
		super.restoreState(bundle, key);

		Bitmap value = (Bitmap) bundle.getParcelable(key);
		setValue(value, 0);
	}

	@Override
	protected void applyEnabled(boolean enabled) {
		// Disabling hides all action buttons; enabling shows delete only when an image is held and
		// the button was not removed by setTitle.
		if (!enabled) {
			if (deleteButton != null)
				deleteButton.setVisibility(View.INVISIBLE);
			photoButton.setVisibility(View.INVISIBLE);
			galleryButton.setVisibility(View.INVISIBLE);
		} else {
			if ((deleteButton != null) && (this.bitmap != null))
				deleteButton.setVisibility(View.VISIBLE);
			photoButton.setVisibility(View.VISIBLE);
			galleryButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View view) {
		// This check sits outside the enabled test, so a click on the image sends code 1004 even
		// when the field is disabled.
		if (view.getId() == R.id.template_field_image_view) {
			eventListener.onFieldCheck(this, 1004);
		}

		if (super.isEnabled()) {
			if (view.getId() == R.id.template_field_image_action_delete) {
				// Deleting clears the value with state 2.
				setValue(null, 2);
			} else if (view.getId() == R.id.template_field_image_action_photo) {
				eventListener.onFieldCheck(this, 1001);
			} else if (view.getId() == R.id.template_field_image_action_gallery) {
				// The gallery button does not go to the listener; it only shows a dialog that must
				// be dismissed with OK.
				new AlertDialog.Builder(getContext()).setCancelable(false).setMessage(R.string.messagebox_image_action_gallery_not_available)
						.setPositiveButton(android.R.string.ok, null).show();
			}
		}
	}
}
