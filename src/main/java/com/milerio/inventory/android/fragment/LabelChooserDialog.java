/*
 * Lets the user tick labels from a cursor in one of two modes, 1000 to set an item filter and 1001
 * to pick labels for an item, and hands the checked labels to the host activity through
 * deliverResult. The static show methods seed selectedIds before showing the dialog. createDialog
 * wraps the store's label cursor in LabelCursor, which adds a formatted text column and a checked
 * column that the AlertDialog list reads. Each tick updates the cursor's checkedIds, which
 * onSaveInstanceState copies back into selectedIds so the selection survives recreation.
 */
package com.milerio.inventory.android.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.milerio.android.TApplication;
import com.milerio.inventory.R;
import com.milerio.inventory.android.storage.TemplateFormController;
import com.milerio.inventory.model.ItemLabel;
import com.milerio.inventory.model.Label;
import com.milerio.inventory.model.ItemSource.ItemHolder;
import com.milerio.inventory.storage.LabelStore;

import java.util.ArrayList;

/**
 * Implementa la scelta/filtro delle etichette.
 *
 */
public class LabelChooserDialog extends BaseDialog implements DialogInterface.OnClickListener, DialogInterface.OnMultiChoiceClickListener {

    /**
     * Elenco degli id delle label selezionate
     */
    private long[] selectedIds;

    /**
     * Built in createDialog and holds the live selection; it stays null if the host activity was
     * absent at that point.
     */
    private LabelCursor labelsCursor;

    /**
     * Mostra la lista di etichette per il match con un Item
     */
    public static void showChooser(Fragment host, ItemHolder<Label>[] preselected) {
        // Chooser mode 1001 is shown through the host fragment's manager, while filter mode 1000
        // is shown through the activity's manager.
        LabelChooserDialog dialog = new LabelChooserDialog();
        dialog.selectedIds = LabelStore.toRowIds(preselected);
        dialog.showFragment(host, 1001);
    }

    /**
     * Mostra la lista di label per configurare il filtro articoli
     */
    public static void showFilter(FragmentActivity host, ItemHolder<Label>[] preselected) {
        LabelChooserDialog dialog = new LabelChooserDialog();
        dialog.selectedIds = LabelStore.toRowIds(preselected);
        dialog.show(host, 1000);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // When the cursor exists, its ticks are the latest state, so its ids replace the initial
        // selectedIds. Before createDialog has run, the preselection is saved unchanged.
        if (labelsCursor != null) {
            selectedIds = new long[labelsCursor.checkedIds.size()];
            for (int i = 0; i < selectedIds.length; i++) {
                selectedIds[i] = labelsCursor.checkedIds.get(i);
            }
        }
        if (selectedIds != null) {
            outState.putLongArray("selected", selectedIds);
        }
    }

    @Override
    protected Dialog createDialog(int dialogId, Bundle saved) {
        if (saved != null) {
            // This restores the selection made before recreation, because setChecked updates
            // checkedIds and onSaveInstanceState saves selectedIds copied from checkedIds.
            selectedIds = saved.getLongArray("selected");
        }

        ItemDetailFragment.ActivityInteraction activity = (ItemDetailFragment.ActivityInteraction) super.getActivity();
        if (activity != null) {
            TemplateFormController inventory = activity.getInventory();
            // Both modes read the same label rows. The format string feeds only the _TEXT_ column,
            // which only filter mode displays.
            labelsCursor = new LabelCursor(inventory.selectItemLabels(true), selectedIds, getString(R.string.messagebox_itemlabels_list_formatter));
            // With no labels, a plain alert replaces the list. In chooser mode it also offers the
            // add button, whose neutral click delivers result 12.
            if (labelsCursor.getCount() == 0) {
                TApplication application = (TApplication) super.getActivity().getApplication();

                AlertDialog.Builder builder = new AlertDialog.Builder(super.getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(application.getAppName())
                        .setMessage(R.string.messagebox_itemlabels_list_empty)
                        .setPositiveButton(R.string.commons_button_ok, this);

                if (dialogId == 1001) {
                    builder.setNeutralButton(R.string.messagebox_itemlabels_list_btn_add, this);
                }

                return builder.create();
            }
        }

        // Filter mode lists the formatted _TEXT_ column; its positive button delivers the checked
        // labels and its neutral button delivers null, both as result 15. Chooser mode lists the
        // raw LABEL column instead.
        if (dialogId == 1000) {
            return new AlertDialog.Builder(super.getActivity())
                    .setTitle(R.string.messagebox_itemlabels_list_title_filter)
                    .setMultiChoiceItems(labelsCursor, "_CHECKED_", "_TEXT_", this)
                    .setPositiveButton(R.string.messagebox_itemlabels_list_btn_active, this)
                    .setNeutralButton(R.string.messagebox_itemlabels_list_btn_disactive, this)
                    .create();
        } else {
            return new AlertDialog.Builder(super.getActivity())
                    .setTitle(R.string.messagebox_itemlabels_list_title_chooser)
                    .setMultiChoiceItems(labelsCursor, "_CHECKED_", "LABEL", this)
                    .setPositiveButton(R.string.commons_button_ok, this)
                    .setNeutralButton(R.string.messagebox_itemlabels_list_btn_add, this)
                    .create();
        }
    }

    // DialogInterface.OnMultiChoiceClickListener
    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // which is the list position, so the cursor moves to that row to find its id.
        labelsCursor.setChecked(which, isChecked);
    }

    //////////////////////////////////////////////////////////////////////////
    // DialogInterface.OnClickListener
    //////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A negative click delivers nothing.
        if (which == DialogInterface.BUTTON_NEGATIVE) return;

        if (super.getDialogId() == 1000) {
            super.deliverResult(15, which == DialogInterface.BUTTON_POSITIVE ? labelsCursor.getCheckedItems() : null);
        } else if (super.getDialogId() == 1001) {
            if (which == DialogInterface.BUTTON_NEUTRAL) {
                // Neutral in chooser mode, also reached from the empty-list alert, asks the host
                // for a new label with result 12 and no data.
                super.deliverResult(12, null);
            } else if (labelsCursor.getCount() > 0) {
                // The empty-list alert's OK button lands here with no rows, so that alert closes
                // without a result. Otherwise result 14 carries the checked labels.
                super.deliverResult(14, labelsCursor.getCheckedItems());
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // LabelCursor
    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    private class LabelCursor extends CursorWrapper {

        /**
         * Ids of the ticked rows, matched against column 0 of each row and seeded from the
         * preselected ids.
         */
        private ArrayList<Long> checkedIds;
        private String labelFormat;

        public LabelCursor(Cursor cursor, long[] ids, String labelFormat) {
            super(cursor);
            // A null ids array gives an empty selection.
            checkedIds = new ArrayList<Long>(ids == null ? 0 : ids.length);
            for (int i = 0, size = ids == null ? 0 : ids.length; i < size; i++) {
                checkedIds.add(ids[i]);
            }

            this.labelFormat = labelFormat;
        }

        /**
         * Imposta lo stato check per una label
         * @param  position  Indice della label nel cursor
         * @param  isChecked Lo stato attuale
         */
        public void setChecked(int position, boolean isChecked) {
            super.moveToPosition(position);
            // The id is boxed as a Long so that remove uses the object overload. This removes the
            // id itself, not the element at an index equal to it.
            Long id = super.getLong(0);
            if (isChecked) {
                checkedIds.add(id);
            } else {
                checkedIds.remove(id);
            }
        }

        /**
         * Columns 3 and 4 are synthetic and sit after the underlying ones. getColumnIndexOrThrow
         * maps both names back to these indexes.
         */
        @Override
        public String getColumnName(int position) {
            switch (position) {
                case  3 : return "_TEXT_";
                case  4 : return "_CHECKED_";
                default : return super.getColumnName(position);
            }
        }

        @Override
        public int getColumnIndexOrThrow(String columnName) {
            if ("_CHECKED_".equals(columnName)) {
                return 4;
            }
            if ("_TEXT_".equals(columnName)) {
                return 3;
            }
            return super.getColumnIndexOrThrow(columnName);
        }

        /**
         * The multi-choice list reads the checked column as an int and treats 1 as ticked. This
         * answers from checkedIds for the current row's id.
         */
        @Override
        public int getInt(int columnIndex) {
            if (columnIndex == 4) {
                long id = super.getLong(0);
                return checkedIds.contains(id) ? 1 : 0;
            }

            return super.getInt(columnIndex);
        }

        /**
         * Counts the synthetic indexes 3 and 4 as part of the cursor.
         */
        @Override
        public int getColumnCount() {
            return 5;
        }

        @Override
        public String getString(int columnIndex) {
            // Fills labelFormat with columns 1 and 2 of the current row.
            if (columnIndex == 3) {
                return String.format(labelFormat, super.getString(1), super.getString(2));
            }

            return super.getString(columnIndex);
        }

        /**
         * Walks rows from position 0 until it has found checkedIds.size() matches or runs out of
         * rows. The array is sized by checkedIds, so an id with no matching row leaves a slot
         * null. For ids {7, 9} and rows with ids 5, 7 and 9, positions 1 and 2 fill both slots and
         * the scan stops.
         */
        public ItemHolder<Label>[] getCheckedItems() {
            ItemLabel[] labels = new ItemLabel[checkedIds.size()];
            for (int i = 0, j = 0, size = labels.length; i < size; ) {
                if (super.moveToPosition(j++)) {
                    if (checkedIds.contains(super.getLong(0))) {
                        labels[i++] = new ItemLabel(super.getLong(0), super.getString(1));
                    }
                } else {
                    break;
                }
            }

            return labels;
        }
    }
}
