/*
 * Form field that holds an image by Uri rather than by pixels. setValue accepts null, a Uri or a
 * string parsed as a Uri, then shows a thumbnail from MediaUtils or falls back to loading the Uri
 * straight into the image view; if both fail, an error text takes the image's place. Clicks on the
 * image and on the photo and gallery buttons go to the event listener as numeric codes, and delete
 * clears the value. The Uri crosses saveState/restoreState as a Parcelable.
 */
package com.milerio.inventory.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.milerio.android.TApplication;
import com.milerio.android.terms.MediaUtils;
import com.milerio.inventory.R;

public class UriImageField extends TemplateFormField<Uri> {

	private ImageView imageView;
	private TextView errorText;
	private View galleryButton;
	private View photoButton;
	private View deleteButton;

	private Uri uri;

	public UriImageField(Context context) {
		super(context);
	}

	@Override
	public void setTitle(String title, boolean hide) {
		super.setTitle(title, hide);
		// When the title is hidden, the delete button leaves the layout and is nulled; later code
		// checks it for null, so it stays gone.
		if (hide) {
			deleteButton.setVisibility(View.GONE);
			deleteButton = null;
		}
	}

	@Override
	protected View createContentView(Context context, AttributeSet attrs) {
		View result = LayoutInflater.from(context).inflate(R.layout.template_field_image, null, false);

		this.imageView = (ImageView) result.findViewById(R.id.template_field_image_view);
		this.imageView.setOnClickListener(this);

		this.errorText = (TextView) result.findViewById(R.id.template_field_image_errortext);

		photoButton = result.findViewById(R.id.template_field_image_action_photo);
		photoButton.setOnClickListener(this);

		this.galleryButton = result.findViewById(R.id.template_field_image_action_gallery);
		galleryButton.setOnClickListener(this);

		this.deleteButton = result.findViewById(R.id.template_field_image_action_delete);
		this.deleteButton.setOnClickListener(this);

		// Starts empty, so isEmpty is true until setValue assigns a Uri.
		this.uri = null;
		return result;
	}

	@Override
	public boolean setValue(Object value, int state) {
		if (value == null) {
			this.uri = null;
		} else if (value instanceof Uri) {
			this.uri = (Uri) value;
		} else if (value instanceof String) {
			// Uri.parse does not check that the target exists; a bad string only shows up below as
			// the error text.
			this.uri = Uri.parse((String) value);
		} else {
			TApplication.logError("Unsupported type " + value.getClass().getName());
			this.uri = null;
		}

		if (this.uri == null) {
			imageView.setVisibility(View.INVISIBLE);
			errorText.setVisibility(View.GONE);
			if (deleteButton != null) {
				deleteButton.setVisibility(View.INVISIBLE);
			}
		} else {
			// The thumbnail is tried first; if it is null, setImageURI is tried, and a
			// SecurityException from it is swallowed and counted as failure.
			Bitmap bitmap = MediaUtils.getThumbnail(getContext(), this.uri, false);

			boolean success = false;
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				success = true;
			} else {
				try {
					imageView.setImageURI(this.uri);
					success = true;

				} catch (SecurityException e) {
				}
			}

			if (success) {
				errorText.setVisibility(View.GONE);
				imageView.setVisibility(View.VISIBLE);
				if (deleteButton != null) {
					deleteButton.setVisibility(View.VISIBLE);
				}
			} else {
				// On failure the image view is GONE so the error text takes its place, and delete
				// is hidden although the Uri is kept, so isEmpty still reports false.
				errorText.setText(R.string.image_not_available);
				errorText.setVisibility(View.VISIBLE);
				imageView.setVisibility(View.GONE);
				if (deleteButton != null) {
					deleteButton.setVisibility(View.INVISIBLE);
				}
			}

		}

		// Every path, including failure to load, records the state and ends in finishUpdate(true).
		this.state = state;
		return finishUpdate(true);
	}

	@Override
	public boolean isEmpty() {
		return uri == null;
	}

	@Override
	public Uri getValue() {
		return uri;
	}

	@Override
	public void saveState(Bundle bundle, String key) {
		super.saveState(bundle, key);
		// Nothing is stored for an empty field, so restoreState reads null and clears it.
		if (this.uri != null) {
			bundle.putParcelable(key, this.uri);
		}
	}

	@Override
	public void restoreState(Bundle bundle, String key) {
		super.restoreState(bundle, key);

		Uri value = (Uri) bundle.getParcelable(key);
		setValue(value, 0);
	}

	@Override
	protected void applyEnabled(boolean enabled) {
		// Disabling hides all action buttons; enabling shows delete only when a Uri is held and
		// the button was not removed by setTitle.
		if (!enabled) {
			if (deleteButton != null)
				deleteButton.setVisibility(View.INVISIBLE);
			photoButton.setVisibility(View.INVISIBLE);
			galleryButton.setVisibility(View.INVISIBLE);
		} else {
			if ((deleteButton != null) && (this.uri != null))
				deleteButton.setVisibility(View.VISIBLE);
			photoButton.setVisibility(View.VISIBLE);
			galleryButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View view) {
		// The image click sends code 1003 whatever the enabled state, and being in the same chain
		// it never reaches the buttons below; photo sends 1002, gallery 1005, and delete clears
		// with state 2.
		if (view.getId() == R.id.template_field_image_view) {
			eventListener.onFieldCheck(this, 1003);
		} else if (super.isEnabled()) {
			if (view.getId() == R.id.template_field_image_action_delete) {
				setValue(null, 2);
			} else if (view.getId() == R.id.template_field_image_action_photo) {
				eventListener.onFieldCheck(this, 1002);
			} else if (view.getId() == R.id.template_field_image_action_gallery) {
				eventListener.onFieldCheck(this, 1005);
			}
		}
	}
}
