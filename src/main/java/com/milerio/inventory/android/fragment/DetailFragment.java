package com.milerio.inventory.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.milerio.android.TApplication;
import com.milerio.inventory.R;
import com.milerio.inventory.android.activity.ListDetailFragmentActivity;

/**
 * Base class for fragments showing and editing the details of a record.
 */
public abstract class DetailFragment extends Fragment implements View.OnClickListener, ListDetailFragmentActivity.DetailEditor {

	/** Interface for the object that manages to read, write and apply the readonly state into a set of interface controls */
	public interface DetailForm {

		/**
		 * Saves the current screen's temporary edits into the {@code bundle} parameter
		 *
		 * @param bundle the Bundle where all temporal data should be stored, to be restored again by a {@link #restoreState(Bundle)} call.
		 */
		void saveState(Bundle bundle);

		/**
		 * Reverts the edits made over the user interface
		 *
		 * @param reason the reason why the edits are reverted.
		 */
		void revertWithReason(String reason);

		/**
		 * Restores the temporary edits made over the user interface
		 *
		 * @param bundle the Bundle where all temporal data should to be restored, formerly saved by a {@link #saveState(Bundle)}
		 *            call.
		 */
		void restoreState(Bundle bundle);

		/**
		 * Applies the specified readonly state on each UI control present in this view.
		 *
		 * @param readOnly if {@code true}, all UI controls showing record data should become readonly; if {@code false},
		 *            they are set to read-write.
		 */
		void applyReadOnly(boolean readOnly);

		/**
		 * Checks whether the current record is deletable.
		 *
		 * @return whether the current record could be deleted at this moment.
		 */
		boolean canDelete();

		/**
		 * Saves the data of the current record being shown.
		 *
		 * @return the result of saving the record, {@code 0} on success.
		 */
		int saveRecord();
	}

	private DetailForm form;
	private View deleteButton;
	private View editButton;

	protected View editButtons;
	protected View showButtons;

	/**
	 * Zero means no record is being edited; a positive value counts as unsaved changes, and save
	 * accepts any value of zero or more.
	 */
	private long recordId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_detail, container, false);

		// tag the detail view
		ViewGroup contentView = (ViewGroup) view.findViewById(R.id.fragment_detail_form);
		// The form content carries the tag "detailView" so it can be found by tag.
		contentView.setTag("detailView");

		// create the specific details form and install button listeners
		form = createForm(inflater, contentView);

		deleteButton = view.findViewById(R.id.fragment_detail_btn_delete);
		deleteButton.setOnClickListener(this);
		view.findViewById(R.id.fragment_detail_btn_edit).setOnClickListener(this);
		editButton = view.findViewById(R.id.fragment_detail_btn_cancel);
		editButton.setOnClickListener(this);
		view.findViewById(R.id.fragment_detail_btn_save).setOnClickListener(this);

		// button bars of the edit and show modes
		editButtons = view.findViewById(R.id.fragment_detail_buttons_edit);
		showButtons = view.findViewById(R.id.fragment_detail_buttons_show);

		// restore the saved state
		loadState(savedInstanceState);

		return view;
	}

	/** Loads the saved state and applies the read only mode. */
	protected boolean loadState(Bundle savedInstanceState) {

		// restore the read only state
		boolean readOnly = false;
		try {
			if (savedInstanceState == null) {
				recordId = 0;
			} else {
				boolean savedReadOnly = savedInstanceState.getBoolean("readOnly");
				// The record id is stored under the key "dataModified"; onSaveInstanceState writes
				// the same key.
				recordId = savedInstanceState.getLong("dataModified");

				// restore the form's state
				form.restoreState(savedInstanceState);
				// The read only flag is applied only when the form restored without an exception;
				// otherwise the view comes back editable.
				readOnly = savedReadOnly;
			}
		} catch (Throwable e) {
			TApplication.logException("Error while loading data", e);
		}

		// install readonly for each control instance
		setReadOnly(readOnly);
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();

		// apply the stored value again
		setRecordId(recordId, "onStart");
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		// save the current state into the Bundle
		bundle.putBoolean("readOnly", editButtons.getVisibility() == View.GONE);
		bundle.putLong("dataModified", recordId);
		form.saveState(bundle);
	}

	// //////////////////////////////////////////////////////////////////////
	// OnClickListener methods, used by the detail view buttons
	// //////////////////////////////////////////////////////////////////////

	@Override
	public void onClick(View view) {

		int id = view.getId();
		if (id == R.id.fragment_detail_btn_cancel)
			cancel();
		else if (id == R.id.fragment_detail_btn_delete)
			delete();
		else if (id == R.id.fragment_detail_btn_edit)
			setReadOnly(false);
		else if (id == R.id.fragment_detail_btn_save)
			save();
		else
			TApplication.logWarning("TODO: onClick over " + view);
	}

	/** Cancels the current edits. */
	public void cancel() {
		finishEdit(true);
	}

	/**
	 * Saves the current record.
	 *
	 * @return the result of the form, {@code -1} if the record id is not valid or {@code -2} if
	 *         {@link #onRecordSaved(long)} failed.
	 */
	public int save() {

		int result;
		// A negative id gives -1 and the form is never asked to save.
		if (!isValidId(recordId))
			result = -1;
		else {
			// save the record through the form
			result = form.saveRecord();

			// if the record was saved, perform any additional callback actions
			if (result == 0) {

				// onRecordSaved runs only when the form returns 0; its failure turns the result
				// into -2.
				if (!onRecordSaved(recordId))
					result = -2;
			}
		}

		return result;
	}

	@Override
	public boolean hasUnsavedChanges() {
		return recordId > 0;
	}

	/**
	 * Ends the editing of the current record.
	 *
	 * @param revertWork whether the detail view has to forget the data being edited for the record.
	 */
	public void finishEdit(boolean revertWork) {

		// Cancel passes true and discards the edits through the subclass; false reverts the form
		// itself. Both end with id 0.
		if (revertWork)
			discardEdits();
		else
			form.revertWithReason("revertDetailModifications");

		// reset the modification state
		setRecordId(0, "revertDetailModifications");
	}

	// //////////////////////////////////////////////////////////////////////
	// Callback activity methods
	// //////////////////////////////////////////////////////////////////////

	/** Sets the new selected item ID. */
	protected void setRecordId(long dateAsId, Object motive) {

		// set the new ID
		recordId = dateAsId;

		// enable the cancel button, if needed
		if (dateAsId > 0 && !editButton.isEnabled())
			editButton.setEnabled(true);
	}

	/**
	 * Reports whether this fragment is showing the details in show mode.
	 *
	 * @return <code>true</code> if the Detail view is showing read-only data (so no edition is being performed); or
	 *         <code>false</code> otherwise.
	 */
	public boolean isShowingDetails() {
		return showButtons.getVisibility() == View.VISIBLE;

	}

	// //////////////////////////////////////////////////////////////////////
	// Internal methods to support form views
	// //////////////////////////////////////////////////////////////////////

	/** Switches between the edit and show modes. */
	protected void setReadOnly(boolean readOnly) {
		if (readOnly) {
			editButtons.setVisibility(View.GONE);
			showButtons.setVisibility(View.VISIBLE);
			deleteButton.setEnabled(form.canDelete());
		}
		else {
			editButtons.setVisibility(View.VISIBLE);
			showButtons.setVisibility(View.GONE);
			// In edit mode cancel is enabled only while a record id is above 0.
			editButton.setEnabled(hasUnsavedChanges());
		}

		form.applyReadOnly(readOnly);
	}

	// //////////////////////////////////////////////////////////////////////
	// Abstract methods to be implemented by subclasses
	// //////////////////////////////////////////////////////////////////////

	/** Initializes the form object, by inflating its controls */
	protected abstract DetailForm createForm(LayoutInflater inflater, ViewGroup contentView);

	/**
	 * Perform any special things the subclass need, after saving a record.
	 *
	 * @param recordId the data ID corresponding to the record being saved.
	 * @return whether the application could perform this operation.
	 */
	protected abstract boolean onRecordSaved(long recordId);

	/** Discard all edits performed on the current record. */
	protected abstract boolean discardEdits();

	/** Checks whether the passed ID is valid or not */
	protected boolean isValidId(long recordId) {
		return recordId >= 0;
	}

	/**
	 * Removes the current record.
	 *
	 * @return whether the application could remove the record.
	 */
	protected abstract boolean delete();
}
