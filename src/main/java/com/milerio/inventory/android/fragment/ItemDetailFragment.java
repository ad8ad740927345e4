package com.milerio.inventory.android.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.milerio.android.TApplication;
import com.milerio.inventory.R;
import com.milerio.inventory.model.Condition;
import com.milerio.inventory.model.ItemLabel;
import com.milerio.inventory.model.Label;
import com.milerio.inventory.model.Template;
import com.milerio.inventory.model.ValueAccessor;
import com.milerio.inventory.model.ItemSource.ItemHolder;
import com.milerio.inventory.android.ApplicationInventory;
import com.milerio.inventory.android.BeepPlayer;
import com.milerio.inventory.android.InventoryPreferences;
import com.milerio.inventory.android.activity.ListDetailFragmentActivity;
import com.milerio.inventory.android.storage.InventoryTemplate;
import com.milerio.inventory.android.storage.TemplateFormController;
import com.milerio.inventory.android.view.FormField;
import com.milerio.inventory.android.view.LabelsField;
import com.milerio.inventory.android.view.QuantityField;
import com.milerio.inventory.android.view.TemplateFormView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

/**
 * Fragment implementation to display with {@link TemplateFormView} the details
 * for an item.
 */
public class ItemDetailFragment extends DetailFragment implements
		ListDetailFragmentActivity.DetailEditor, FormField.FieldEventListener {

	public static interface ActivityInteraction extends
			BaseDialog.ResultListener {

		/**
		 * Notifies that a {@link FormField} associated to a quantity value has
		 * been updated.
		 * 
		 * @param fieldId
		 *            ID of the field.
		 * @param rowId
		 *            ID of the row in database, or null if the item record is
		 *            not persistent.
		 * @param oldValue
		 *            Previous value.
		 * @param newValue
		 *            Replacement value.
		 * @return true if the update was accepted, false otherwise.
		 */
		boolean onQuantityUpdated(int fieldId, Long rowId, double oldValue,
				Double newValue);

		/**
		 * @return the inventory related to this interaction.
		 */
		TemplateFormController getInventory();

		/**
		 * Notifies that a {@link FormField} associated to a boolean value has
		 * been updated.
		 * 
		 * @param fieldId
		 *            ID of the field.
		 * @param newValue
		 *            New state of the field.
		 */
		void onValueToggled(int fieldId, boolean newValue);

		/**
		 * Requests to view an image.
		 * 
		 * @param image
		 *            URI of the image.
		 */
		void onImageOpened(Uri image);

		/**
		 * Notifies that the {@link TemplateFormView} was saved.
		 * 
		 * @param session
		 *            the template of the opened inventory.
		 * @param item
		 *            the item saved, or null if saving failed.
		 * @param isNew
		 *            true if the form had no database row before saving.
		 */
		void onItemSaved(ItemHolder<Template> session,
				ItemHolder<ValueAccessor> item, boolean isNew);

		/**
		 * Notifies that the user requested to acquire an image for the field
		 * associated with this id.
		 * 
		 * @param fieldId
		 *            ID of the field.
		 */
		void onPhotoRequested(int fieldId);

	}

	// -------------------------------------------------------------------------
	// FormHolder
	// -------------------------------------------------------------------------

	private class FormHolder implements DetailForm {

		private TemplateFormView form;

		private TextView lastModifiedView;

		public FormHolder(View container) {

			form = (TemplateFormView) container
					.findViewById(R.id.fragment_itemdetail_form);

			lastModifiedView = (TextView) container
					.findViewById(R.id.fragment_itemdetail_last_modified);
		}

		public void warnNoFields() {

			if (!form.updateVisibility()) {
				Toast.makeText(getActivity(),
						R.string.fragment_itemdetail_msg_advanced_no_fields,
						Toast.LENGTH_SHORT).show();
			}
		}

		public void setEventsEnabled(boolean enabled) {
			form.setFieldEventListener(enabled ? ItemDetailFragment.this : null);
		}

		public void bindTemplate(InventoryTemplate template,
				FormField.FieldEventListener listener) {

			// A template already bound means the form is being refreshed, so the old field views
			// are removed before the new ones are added.
			boolean refresh = (form.getTemplate() != null);

			if (refresh) {
				form.removeAllViews();
			}

			form.setTemplate(template, template.getFieldGroup());

			if (refresh) {
				form.invalidate();
			}
		}

		@Override
		public void saveState(Bundle output) {
			form.saveState(output);
		}

		@Override
		public void restoreState(Bundle input) {
			form.restoreState(input);
		}

		@Override
		public void applyReadOnly(boolean readOnly) {

			form.setReadOnly(readOnly);

			if (readOnly) {
				// Switching to read-only discards any pending change marker.
				revertWithReason("applyReadOnly=true");
			}
		}

		@Override
		public void revertWithReason(String reason) {
			ItemDetailFragment.this.setRecordId(0, reason);
		}

		@Override
		public int saveRecord() {

			final ItemDetailFragment fragment = ItemDetailFragment.this;

			final InventoryPreferences app = fragment.inventoryApp;

			final TemplateFormController inventory = fragment.interaction
					.getInventory();

			// A form without a row adds a new item; when the inventory has no room for more items
			// the item-limit dialog is shown, and -3 reports that outcome.
			if (form.getRowId() == null && !inventory.hasRemainingItems()) {
				MessageBoxDialog.showMessage(fragment,
						inventory.getMaxItems());
				return -3;
			}

			// The inventory is passed for validation only when keys must be unique, so it can
			// check the key against existing items.
			return form.validate(app.isUniqueKey() ? inventory : null);
		}

		public void filterForm(boolean append, CharSequence key,
				ItemHolder<Label>[] labels, boolean fromBarcodeScanner) {
			form.applyQuery(append, key, labels, fromBarcodeScanner);
			showLastModified(0);
		}

		public void bindItem(ItemHolder<ValueAccessor> item,
				Condition form, ItemHolder<Label>[] labels) {

			this.form.bindEntry(item, form, labels);

			showLastModified(item == null ? 0 : item.getLastModified());

			// Binding an item always clears the pending record id, so a freshly loaded item starts
			// unmodified.
			revertWithReason("setItem " + item);
		}

		private void showLastModified(long lastModified) {

			// Zero or a negative timestamp means no modification time is known, and the line is
			// hidden.
			if (lastModified > 0) {
				final Date date = new Date(lastModified);
				final String format = getString(R.string.fragment_itemdetail_last_modified);
				lastModifiedView.setText(MessageFormat.format(format, date));
				lastModifiedView.setVisibility(TextView.VISIBLE);
			} else {
				lastModifiedView.setVisibility(TextView.GONE);
			}
		}

		private ItemHolder<ValueAccessor> saveFormItem(
				TemplateFormController inventory) {

			ItemHolder<ValueAccessor> item = inventory.saveItem(form, form,
					form.getRowId());

			if (item != null) {
				form.setPersistentInfo(item);
			}

			if (item != null) {
				showLastModified(form.getLastModified());
			}

			return item;
		}

		public Long getRowId() {
			return form.getRowId();
		}

		@Override
		public boolean canDelete() {
			return true;
		}

	}

	private InventoryPreferences inventoryApp;

	private ActivityInteraction interaction;

	private ScrollView scrollView;

	private FormHolder formHolder;

	private Point scrollPosition;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			interaction = (ActivityInteraction) activity;
		} catch (ClassCastException ex) {
			// The rethrown exception names the activity so a host missing the interface is easy to
			// identify.
			throw new ClassCastException(activity
					+ " must implement ActivityInteraction");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View view = super.onCreateView(inflater, container,
				savedInstanceState);

		if (view != null) {
			// The cancel button is hidden here; this assumes the layout from the superclass always
			// contains it.
			View cancel = view.findViewById(R.id.fragment_detail_btn_cancel);
			cancel.setVisibility(View.GONE);
		}

		return view;
	}

	@Override
	protected DetailFragment.DetailForm createForm(LayoutInflater inflater,
			ViewGroup parent) {

		final View view = inflater.inflate(R.layout.fragment_itemdetail, //
				parent, false);

		// The inflated layout is added by hand because inflate was called with attachToRoot false.
		parent.addView(view);

		scrollView = (ScrollView) view
				.findViewById(R.id.fragment_itemdetail_scrollview);

		formHolder = new FormHolder(view);

		return formHolder;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		outState.putInt("scrollView.x", scrollView.getScrollX());
		outState.putInt("scrollView.y", scrollView.getScrollY());
	}

	@Override
	protected boolean loadState(Bundle savedInstanceState) {

		if (savedInstanceState != null) {
			final int scrollX = savedInstanceState.getInt("scrollView.x", -1);
			final int scrollY = savedInstanceState.getInt("scrollView.y", -1);

			// Defaults of -1 together with this check mean a saved position of (0, 0) is never
			// restored, since the view is already at the top.
			if (scrollX > 0 || scrollY > 0) {
				scrollPosition = new Point(scrollX, scrollY);
			}
		}

		return super.loadState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		formHolder.setEventsEnabled(true);

		// The restored position is applied once and then cleared, so later resumes do not jump
		// back.
		if (scrollPosition != null) {
			scrollView.scrollTo(scrollPosition.x, scrollPosition.y);
			scrollPosition = null;
		}
	}

	/**
	 * Applies the content of the bitmap to the field pending modification.
	 * 
	 * @param fieldId
	 *            the id of the field pending modification.
	 * @param photo
	 *            image taken with the camera.
	 * @return true if the bitmap was saved, false otherwise.
	 * @see ActivityInteraction#onPhotoRequested(int)
	 */
	public boolean saveImage(int fieldId, Bitmap photo) {

		if (!formHolder.form.setImage(fieldId, photo)) {
			return false;
		}

		// Mark the form as modified

		setRecordId(System.currentTimeMillis(), fieldId);

		return true;
	}

	/**
	 * Applies the image addressed by the URI to the field pending modification.
	 * 
	 * @param fieldId
	 *            the id of the field pending modification.
	 * @param uri
	 *            URI of the image.
	 * @return true if the URI of the image was saved, false otherwise.
	 * @see #saveImage(int, Bitmap)
	 */
	public boolean saveImageUri(int fieldId, Uri uri) {

		if (!formHolder.form.setImageUri(fieldId, uri)) {
			return false;
		}

		// Mark the form as modified

		setRecordId(System.currentTimeMillis(), fieldId);

		return true;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Field events are disabled while paused and enabled again in onResume, so no change is
		// reported while the fragment is not in the foreground.
		formHolder.setEventsEnabled(false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_itemslistdetails, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.fragment_itemslistdetails_more: {

			formHolder.warnNoFields();
			return true;
		}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected boolean discardEdits() {

		final Long rowId = formHolder.getRowId();

		// The form is not updated while the activity is finishing.

		final Activity activity = super.getActivity();
		final boolean finishing = activity != null && activity.isFinishing();

		// Reloading is skipped when the activity is finishing, because the form is about to go
		// away.
		if (!finishing) {

			// Without a row the form returns to an empty search; otherwise the stored item is
			// reloaded, discarding the edits.
			if (rowId == null) {
				applySearch(true, null, null, false);
			} else {
				loadItem(rowId, false);
			}
		}

		return true;
	}

	@Override
	public int save() {
		int result = super.save();
		// Negative results produce no sound; a result of 0 plays the tertiary beep with true,
		// others with false.
		if (result >= 0) {
			BeepPlayer.getInstance(super.getActivity()).playTertiary(
					result == 0);
		}
		return result;
	}

	@Override
	protected boolean onRecordSaved(long newId) {
		return saveRecord(newId);
	}

	@Override
	protected boolean delete() {

		final Long rowId = formHolder.getRowId();

		if (rowId != null) {
			MessageBoxDialog.showDeleteItem(super.getActivity(), rowId);
			return true;
		}

		return false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final FragmentActivity activity = super.getActivity();
		if (activity != null) {
			inventoryApp = ((ApplicationInventory) activity.getApplication())
					.getInventory();
		}

		// The application preferences must be obtained before this point, because later validation
		// reads inventoryApp.
		setItem(interaction.getInventory().getSession());

		super.loadState(savedInstanceState);
	}

	/**
	 * Binds the provided template to the form and cancels any pending edit.
	 * 
	 * @param template
	 *            the template of the opened inventory.
	 * @see #loadItem(long, boolean)
	 */
	public void setItem(InventoryTemplate template) {
		formHolder.bindTemplate(template, this);
		super.cancel();
	}

	/**
	 * Loads the item of the selected row into the form.
	 * 
	 * @param rowId
	 *            identifier of the row to be loaded.
	 * @param forSaving
	 *            false to show the loaded item read-only.
	 * @see #setItem(InventoryTemplate)
	 */
	public void loadItem(long rowId, boolean forSaving) {

		final TemplateFormController inventory = interaction.getInventory();
		final ItemHolder<ValueAccessor> item = inventory.loadItemById(rowId);

		// A row that can no longer be loaded falls back to an empty search form.
		if (item == null) {
			applySearch(true, null, null, true);
		} else {
			final ItemHolder<Label>[] labels = inventory
					.loadLabelsForItem(item);
			final Condition form = inventory.getItemConditions(item);
			formHolder.bindItem(item, form, labels);
			super.setReadOnly(!forSaving);
		}
	}

	/**
	 * Applies a search filter for items.
	 * 
	 * @param append
	 *            passed on to the form query.
	 * @param key
	 *            value for querying items based on the content of "Key" field.
	 * @param tagIds
	 *            value for querying items based on the content of "Tags" field.
	 * @param fromScanner
	 *            passed on to the form query.
	 * @see #loadItem(long, boolean)
	 * @see #setItem(InventoryTemplate)
	 */
	public void applySearch(boolean append, CharSequence key,
			ItemHolder<Label>[] tagIds, boolean fromScanner) {

		formHolder.filterForm(append, key, tagIds, fromScanner);

		super.setReadOnly(false);
	}

	/**
	 * @return the identifier of the database row shown in the form, or null if
	 *         there is none.
	 */
	public Long getRowId() {
		return formHolder.getRowId();
	}

	// -------------------------------------------------------------------------
	// FieldEventListener Implementation
	// -------------------------------------------------------------------------

	/**
	 * Marks the form as modified when a field changes while the details are
	 * not being shown.
	 */
	@Override
	public void onFieldChanged(FormField<?> field) {

		// Changes made while details are shown do not mark the form as modified here.
		if (!super.isShowingDetails()) {
			setRecordId(System.currentTimeMillis(), field);
		}
	}

	private boolean adjustQuantity(QuantityField field, int delta,
			boolean isAdjust) {

		final Long rowId = formHolder.form.getRowId();

		final double oldValue = field.getDoubleValue();
		final double newValue;

		if (isAdjust) {
			// Adjust mode adds delta to the current quantity; set mode replaces it, so with delta
			// 0 and isAdjust false the field is reset to zero.
			newValue = delta + oldValue;
		} else {
			newValue = delta;
		}

		// The activity may veto the change; in that case neither the field nor the total is
		// touched.
		if (!interaction.onQuantityUpdated(field.getId(), rowId, oldValue,
				newValue)) {
			return false;
		}

		field.setValue(newValue, 1);

		final FormField totalField = formHolder.form //
				.fieldForRole(Template.ColumnRole.TOTAL_QUANTITY);

		// The total field mirrors the change: adjustments add the same delta, a reset sets the
		// total to delta, which is 0 for the reset action.
		if (totalField instanceof QuantityField) {
			if (isAdjust) {
				((QuantityField) totalField).addAmount(delta, 1);
			} else {
				totalField.setValue(delta, 1);
			}
		}

		return true;
	}

	@Override
	public boolean onFieldCheck(FormField<?> field, int id) {

		// The scroll offset is stored before handling any action, so onResume can return to the
		// same place after a dialog or another activity has been shown.
		scrollPosition = new Point(scrollView.getScrollX(),
				scrollView.getScrollY());

		TemplateFormController inventory;

		switch (id) {
		case 1001: {
			interaction.onValueToggled(field.getId(), true);
			return true;
		}

		case 1002: {
			interaction.onValueToggled(field.getId(), false);
			return true;
		}

		case 1003: {
			interaction.onImageOpened((Uri) field.getValue());
			return true;
		}

		case 1004: {

			// The field value is raw image bytes here; they are written to a fixed file in the
			// external cache and exposed through the package's FileProvider, so each view
			// overwrites the previous temporary image.
			final byte[] data = (byte[]) field.getValue();
			Uri uri = null;

			try {
				final Activity activity = super.getActivity();
				if (activity != null) {
					final File dir = activity.getExternalCacheDir();
					final File file = new File(dir, "tmpViewerImage.png");
					final FileOutputStream fos = new FileOutputStream(file);
					fos.write(data);
					fos.close();
					final String provider = activity.getPackageName()
							+ ".provider";
					uri = FileProvider.getUriForFile(activity, provider, file);
				}
			} catch (Exception e) {
				TApplication.logException(
						"Error while preparing image for viewer", e);
			}

			if (uri != null) {
				interaction.onImageOpened(uri);
			}

			return true;
		}

		case 1005: {
			interaction.onPhotoRequested(field.getId());
			return true;
		}

		case 1007: {
			// A row id is reported only while details are shown; otherwise null tells the activity
			// the item has no persistent row.
			final Long rowId = super.isShowingDetails() //
					? formHolder.form.getRowId() : null;
			final QuantityField quantityField = (QuantityField) field;
			interaction.onQuantityUpdated(field.getId(), rowId,
					quantityField.getDoubleValue(), null);
			return true;
		}

		case 1008: {
			return adjustQuantity((QuantityField) field, 1, true);
		}
		case 1009: {
			return adjustQuantity((QuantityField) field, -1, true);
		}

		case 1010: {
			return adjustQuantity((QuantityField) field, 0, false);
		}

		case 1011: {
			inventory = interaction.getInventory();
			if (inventory.getLabelCount() == 0) {
				// With no labels in the inventory there is nothing to choose from, so the user is
				// asked to create one first.
				TextInputDialog.showNewLabel(this);
			} else {
				final ItemHolder<Label>[] tags = getTagValues();
				LabelChooserDialog.showChooser(this, tags);
			}
			return true;
		}

		// Unknown action ids return false so the field can handle them itself.
		default:
			return false;
		}
	}

	public boolean setNumericField(int fieldId, double value, int eventType) {
		return formHolder.form.setDecimal(fieldId, value, eventType);
	}

	public boolean isFormDirty() {
		return formHolder.form.isValid();
	}

	@Override
	protected boolean isValidId(long rowId) {
		// Positive ids are always valid; otherwise the id counts only when the key field holds a
		// value, and that value then marks the form modified.
		if (rowId > 0) {
			return true;
		}

		final FormField key = formHolder.form
				.fieldForRole(Template.ColumnRole.KEY);
		final boolean hasKey = !key.isEmpty();

		if (!hasKey) {
			return false;
		}

		setRecordId(System.currentTimeMillis(), "Key changed by filter");
		return true;
	}

	private boolean saveRecord(long dialogId) {

		final TemplateFormController inventory = interaction.getInventory();

		// Without saving, the form itself is reported as the item.

		ItemHolder item = formHolder.form;
		final boolean isNewItem = item.getRowId() == null;

		// A positive dialog id means the user chose to save; otherwise nothing is stored and the
		// form is only made read-only.
		if (dialogId > 0) {

			item = formHolder.saveFormItem(inventory);

			if (item == null) {
				Toast.makeText(getActivity(),
						R.string.fragment_itemdetail_msg_save_failed,
						Toast.LENGTH_SHORT).show();
			} else {
				BeepPlayer.getInstance(super.getActivity()).playTertiary(true);
			}
		}

		super.setReadOnly(true);

		// The listener is notified even if saving failed.

		final ItemHolder<Template> session = inventory.getSession()
				.getTemplate();

		interaction.onItemSaved(session, item, isNewItem);

		// Returns false when saving failed or nothing was saved because the form was null.
		return item != null;
	}

	public ItemHolder<Label>[] getTagValues() {

		final FormField field = formHolder.form
				.fieldForRole(Template.ColumnRole.TAGS);

		if (field instanceof LabelsField) {
			return ((LabelsField) field).getValue();
		}

		return null;
	}

	public boolean setTags(ItemHolder<Label>[] tags, boolean fromDialog) {

		// Tags cannot be changed while the form is read-only; false tells the caller nothing was
		// applied.
		if (formHolder.form.getState() == TemplateFormView.FormState.READ_ONLY) {
			return false;
		}

		final FormField field = formHolder.form
				.fieldForRole(Template.ColumnRole.TAGS);

		if (field != null) {
			field.setValue(tags, fromDialog ? 2 : 0);
		}

		return true;
	}

	public void applyKeyFilter(CharSequence key) {

		final ItemHolder<Label>[] tags = getTagValues();

		// A form showing a stored row is replaced by a new search with the key and the current
		// tags; an unsaved form only gets its key field updated.
		if (formHolder.form.getRowId() != null) {
			applySearch(true, //
					key, tags, false);
		} else {

			FormField field = formHolder.form //
					.fieldForRole(Template.ColumnRole.KEY);

			field.setValue(key, 0);
		}
	}

	public boolean addTag(String name) {

		final FormField field = formHolder.form
				.fieldForRole(Template.ColumnRole.TAGS);

		if (field == null) {
			return false;
		}

		final TemplateFormController inventory = interaction.getInventory();
		final ItemHolder<Label> item = inventory.saveLabel(name, (Long) null);
		ItemHolder<Label>[] oldValue = getTagValues();

		ItemHolder<Label>[] value;

		if (item == null) {
			// When the label could not be saved, the current tags are written back unchanged, yet
			// the method still reports true.
			value = oldValue;
		} else {

			final int oldCount = (oldValue == null) ? 0 : oldValue.length;
			// The array is created as ItemLabel[] but filled through an Object[] view; storing a
			// holder that is not an ItemLabel raises ArrayStoreException at runtime.
			final ItemHolder<?>[] newValue = new ItemLabel[oldCount + 1];

			if (oldValue == null) {
				// An empty array stands in for missing tags so the arraycopy below copies zero
				// elements instead of failing on null.
				oldValue = new ItemHolder[0];
			}

			System.arraycopy(oldValue, 0, newValue, 0, oldCount);

			((Object[]) newValue)[oldCount] = item;

			// Tags are kept ordered by label text with String.compareTo, which is case-sensitive,
			// so the new label lands at its sorted place rather than at the end.
			Arrays.sort(newValue, new Comparator<Object>() {

				@Override
				public int compare(Object lhs, Object rhs) {
					return compareLabels((ItemHolder<Label>) lhs,
							(ItemHolder<Label>) rhs);
				}

				public int compareLabels(ItemHolder<Label> lhs,
						ItemHolder<Label> rhs) {
					final String str1 = lhs.get().getText();
					final String str2 = rhs.get().getText();
					return str1.compareTo(str2);
				}
			});

			value = (ItemHolder<Label>[]) newValue;
		}

		// Event type 2 is the same value setTags passes for tags chosen from a dialog.
		field.setValue(value, 2);

		return true;
	}

}
