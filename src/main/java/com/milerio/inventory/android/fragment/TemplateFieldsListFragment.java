package com.milerio.inventory.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.milerio.android.TApplication;
import com.milerio.inventory.R;
import com.milerio.inventory.android.InventoryItem;
import com.milerio.inventory.android.InventoryList;
import com.milerio.inventory.android.activity.ListDetailFragmentActivity;
import com.milerio.inventory.android.view.ListSelectionController;
import com.milerio.inventory.model.Template.Column;
import com.milerio.inventory.model.Template.ColumnRole;

/**
 * Fragment used to display the fields defined on a list template, used to add, select, move, edit or delete fields.
 */
public class TemplateFieldsListFragment extends Fragment implements View.OnClickListener, ListDetailFragmentActivity.ListHost, ListSelectionController.SelectionListener {

	/** Interaction interface to implement by this fragment's host activities. */
	public static interface ActivityInteraction extends BaseDialog.ResultListener {

		/**
		 * Asks the host activity to add a new field to its template
		 *
		 * @return {@code true} if the field was added, {@code false} if not.
		 */
		boolean addField();

		/**
		 * Asks the host activity to edit the selected field
		 *
		 * @param fieldId the Id of the field to edit.
		 * @param issueShowEvent whether the field should be shown for editing.
		 * @param makeCurrent whether the edited field should become the current field.
		 * @return {@code true} if the field was edited, {@code false} if not.
		 */
		boolean editField(long fieldId, boolean issueShowEvent, boolean makeCurrent);

		/**
		 * Asks the host activity to delete the field
		 *
		 * @return {@code false} if the field was not deleted.
		 */
		boolean isFieldDeletable(long fieldId);

		/** Asks the host activity to save the template */
		boolean saveTemplate();

		/** Obtain the InventoryList to show in this fragment */
		InventoryList getTemplate();

		/** Asks the host activity to report whether both panes are shown */
		boolean isBothPanesShown();
	}

	/** Adapter listing the fields of the template */
	private class FieldsAdapter extends BaseAdapter {

		/**
		 * The template the rows are read from; every refresh of fields goes back to it, so
		 * swapping it is only seen after notifyDataSetChanged.
		 */
		private InventoryList template;
		/**
		 * Snapshot of the template's rows taken by getRowsByVisibility(false); it goes stale until
		 * notifyDataSetChanged reloads it.
		 */
		private InventoryItem[] fields;

		@Override
		public Object getItem(int position) {
			return getField(position);
		}

		public FieldsAdapter(InventoryList template) {
			this.template = template;
			this.fields = template.getRowsByVisibility(false);
		}

		/**
		 * Swaps the template and reloads the rows at once, so no view is drawn from the old
		 * template's fields.
		 */
		public FieldsAdapter updateTemplate(InventoryList template) {
			this.template = template;
			notifyDataSetChanged();
			return this;
		}

		/**
		 * Out of range positions turn into null fields here; what moveRowBetween does with a null
		 * is up to the template. The rows are not reloaded, so callers must call
		 * notifyDataSetChanged after a successful move.
		 */
		public boolean swapFields(int pos1, int pos2) {
			Column field1 = getFieldAt(pos1);
			Column field2 = getFieldAt(pos2);
			return template.moveRowBetween(field1, field2);
		}

		/**
		 * Reloads the rows before the list is told to redraw, so getCount and getView never read
		 * the old array.
		 */
		@Override
		public void notifyDataSetChanged() {
			this.fields = template.getRowsByVisibility(false);
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return fields.length;
		}

		/**
		 * Unlike getFieldAt, this throws on an out of range position, including -1 when nothing is
		 * checked.
		 */
		public Column getField(int position) {
			return fields[position];
		}

		private Column getFieldAt(int pos) {
			return pos < 0 || pos >= fields.length ? null : fields[pos];
		}

		@Override
		public long getItemId(int position) {
			// The row id handed to the list and to the host is the field's getId value, not its
			// position.
			return fields[position].getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view;
			if (convertView != null)
				view = convertView;
			else
				view = inflater.inflate(R.layout.fragment_itemslist_item, parent, false);

			Column item = fields[position];

			TextView tvName = view.findViewById(R.id.fragment_itemslist_item_field1);
			tvName.setText(item.getName());

			TextView tvTitle = view.findViewById(R.id.fragment_itemslist_item_field2);
			tvTitle.setText(item.getTitle());

			// Field rows share the items list layout; the third field and the quantity are hidden,
			// and set again on every call because a recycled view may come from elsewhere.
			view.findViewById(R.id.fragment_itemslist_item_field3).setVisibility(View.GONE);
			view.findViewById(R.id.fragment_itemslist_item_quantity).setVisibility(View.GONE);

			return view;
		}
	}

	private ActivityInteraction activity;
	private LayoutInflater inflater;
	private ListSelectionController<FieldsAdapter> listAdapter;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The host must implement ActivityInteraction; the cast fails here on attach rather
			// than later on the first callback.
			this.activity = (ActivityInteraction) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity + " must implement ActivityInteraction");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_templatefieldslist, container, false);

		int listId = R.id.fragment_templatefieldslist_list;
		ListView list = (ListView) view.findViewById(listId);
		super.registerForContextMenu(list);
		listAdapter = new ListSelectionController<FieldsAdapter>(list, this);

		// install action listeners for each button
		view.findViewById(R.id.fragment_templatefieldslist_btn_add).setOnClickListener(this);
		view.findViewById(R.id.fragment_templatefieldslist_btn_save).setOnClickListener(this);

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_templatefieldslist, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.fragment_templatefields_list_menu_revert) {
			MessageBoxDialog.showResetTables(super.getActivity());
			return true;
		}
		return false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		getActivity().getMenuInflater().inflate(R.menu.fragment_templatefieldslist_context, menu);

		// Hide the delete context menu item, if the selected field is a key field
		int position = listAdapter.getCheckedPosition();
		// getField throws when no row is checked (position -1), so the context menu relies on a
		// row being checked when it opens.
		Column field = listAdapter.getAdapter().getField(position);

		MenuItem delItem = menu.findItem(R.id.fragment_templatefieldslist_menu_delete);
		// Key fields cannot be deleted from this menu, and neither can anything when no field is
		// found.
		if (delItem != null)
			delItem.setVisible(field != null && field.getRole() != ColumnRole.KEY);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = listAdapter.getCheckedPosition();
		// With no checked row the host receives -1 as the field id.
		long itemId = position < 0 ? -1L : listAdapter.getAdapter().getItemId(position);

		int itemAction = item.getItemId();
		if (itemAction == R.id.fragment_templatefieldslist_menu_delete) {
			if (!activity.isFieldDeletable(itemId))
				listAdapter.consumePendingSelection();
			return true;
		}
		if (itemAction == R.id.fragment_templatefieldslist_menu_edit) {
			if (!activity.editField(itemId, true, true))
				listAdapter.consumePendingSelection();
			return true;
		}
		if (itemAction == R.id.fragment_templatefieldslist_menu_move_down) {
			// The field is first made the host's edited field without showing it or making it
			// current; the move happens only if the host accepts, otherwise the pending selection
			// is dropped. Moving down from the last row, or up from row 0, gives a null field to
			// swapFields.
			if (!activity.editField(itemId, false, false))
				listAdapter.consumePendingSelection();
			else
				moveField(listAdapter.getAdapter(), position, position + 1);
			return true;
		}
		if (itemAction == R.id.fragment_templatefieldslist_menu_move_up) {
			if (!activity.editField(itemId, false, false))
				listAdapter.consumePendingSelection();
			else
				moveField(listAdapter.getAdapter(), position, position - 1);
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// set my data adapter
		FieldsAdapter fieldsAdapter = new FieldsAdapter(activity.getTemplate());
		// The inflater is assigned only after the adapter is set; getView uses it, so rows must
		// not be drawn before this method finishes.
		listAdapter.setAdapter(fieldsAdapter);

		// obtain my LayoutInflater
		inflater = LayoutInflater.from(super.getActivity());
	}

	// //////////////////////////////////////////////////////////////////////
	// OnClickListener methods
	// //////////////////////////////////////////////////////////////////////

	@Override
	public void onClick(View view) {

		int id = view.getId();
		if (id == R.id.fragment_templatefieldslist_btn_add)
			activity.addField();
		else if (id == R.id.fragment_templatefieldslist_btn_save)
			activity.saveTemplate();
		else
			TApplication.logWarning("TODO: onClick over " + view);
	}

	// //////////////////////////////////////////////////////////////////////
	// ListSelectionController.SelectionListener methods
	// //////////////////////////////////////////////////////////////////////

	@Override
	public boolean onLongPick(AdapterView<?> adapterView, View view, int position, long id) {
		// When the user long-taps a field, always edit it
		activity.editField(id, false, true);
		return true;
	}

	@Override
	public boolean onPick(AdapterView<?> adapterView, View view, int position, long id) {
		// edit the tapped field only if both panes are shown; always mark it as selected

		if (activity.isBothPanesShown())
			activity.editField(id, false, true);
		// The tapped row is marked in both layouts, even when it is not opened for editing on a
		// single pane.
		listAdapter.showContextMenu(position, getActivity());
		return true;
	}

	/** Moves a field from one position to another, on the ordered fields list */
	public boolean moveField(Adapter adapter, int position1, int position2) {
		FieldsAdapter fieldsAdapter = (FieldsAdapter) adapter;
		if (fieldsAdapter.swapFields(position1, position2)) {
			fieldsAdapter.notifyDataSetChanged();
			// After a successful swap the selection follows the moved field to its new position,
			// e.g. a move from 3 to 4 selects row 4.
			listAdapter.selectPosition(position2);
			return true;
		}
		return false;
	}

	// //////////////////////////////////////////////////////////////////////
	// ListHost interface methods
	// //////////////////////////////////////////////////////////////////////

	public void selectField(Column field, boolean unfoldTemplate) {
		FieldsAdapter adapter = listAdapter.getAdapter();

		// reload the fields, if requested
		if (unfoldTemplate)
			adapter.notifyDataSetChanged();

		// search the field from the last row backwards
		int iField = adapter.getCount() - 1;
		int iFound = -1;
		// The match is by reference, not by id, so field must be the same instance as the adapter
		// holds; after a reload it may differ. A null field selects nothing.
		while (field != null && iFound < 0 && iField >= 0) {
			if (adapter.getField(iField) == field)
				iFound = iField;
			iField--;
		}

		// select the found field, or none (-1) if not found
		listAdapter.selectPosition(iFound);
	}

	public int getSelectedPosition() {
		return listAdapter.getCheckedPosition();
	}

	public void setTemplate(InventoryList template) {
		listAdapter.getAdapter().updateTemplate(template);
	}
}
