/*
 * Collects either a label name (id 1 for new, id 2 for rename) or a quantity step (id 3) in an
 * alert with a text field, and delivers the outcome to the host activity. Static helpers set the
 * initial text and, for quantities, a QuantityArgs holding the field, item and old quantity.
 * createDialog restores these from the bundle and builds the view, which also stores the EditText
 * in inputView. On a button press, onClick reads inputView: label dialogs deliver the text, and
 * the quantity dialog parses the step, stores it as the new scale and delivers QuantityArgs with
 * the adjusted quantity.
 */
package com.milerio.inventory.android.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.milerio.inventory.R;
import com.milerio.inventory.android.ApplicationInventory;
import com.milerio.inventory.android.InventoryPreferences;

/**
 * Dialog per l'inserimento di un testo (nuova etichetta, rinomina etichetta)
 * oppure di una quantità.
 *
 */
public class TextInputDialog extends BaseDialog implements DialogInterface.OnClickListener, View.OnClickListener {

    /**
     * Set by createTextInput or createQuantityInput during createDialog; onClick reads it, so it
     * depends on that having run.
     */
    private EditText inputView;

    /**
     * The prefilled text: null for id 1, the label name for id 2, and the formatted step for id 3.
     */
    private String initialText;

    private QuantityArgs quantityArgs;

    /**
     * Mostra il dialog per immettere un nuovo nome di etichetta
     */
    public static void showNewLabel(Fragment host) {
        TextInputDialog dialog = new TextInputDialog();
        dialog.initialText = null;
        dialog.showFragment(host, 1);
    }

    /**
     * Mostra il dialog per modificare un nome di etichetta
     */
    public static void showRenameLabel(Fragment host, String text) {
        TextInputDialog dialog = new TextInputDialog();
        dialog.initialText = text;
        dialog.showFragment(host, 2);
    }

    /**
     * Mostra il dialog per modificare la quantità di un articolo.
     */
    public static void showQuantityEdit(FragmentActivity host, int fieldId, long itemId, double q) {
        TextInputDialog dialog = new TextInputDialog();

        // Determina il fattore di scala attuale
        InventoryPreferences preferences = ((ApplicationInventory)host.getApplication()).getInventory();

        dialog.quantityArgs = new QuantityArgs(fieldId, itemId, q);
        // The field starts with the last used step, not with the quantity itself, so a scale of
        // 2.0 shows as "2".
        dialog.initialText = QuantityArgs.formatQuantity(preferences.getScale());

        dialog.show(host, 3);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the initial text, not what the user has typed.
        outState.putString("value", initialText);
        if (quantityArgs != null) {
            quantityArgs.saveTo(outState);
        }
    }

    @Override
    protected Dialog createDialog(int dialogId, Bundle saved) {
        if (saved != null) {
            initialText = saved.getString("value");
            // Built for every id on restore. For label dialogs the missing keys give ids of -1,
            // which the getters report as null.
            quantityArgs = new QuantityArgs(saved);
        }
        switch (dialogId) {
            case 1:
                return new AlertDialog.Builder(super.getActivity())
                    .setTitle(R.string.messagebox_label_new_title)
                    .setView(createTextInput(getActivity(), initialText))
                    .setPositiveButton(R.string.commons_button_ok, this)
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();

            case  2:
                return new AlertDialog.Builder(super.getActivity())
                    .setTitle(R.string.messagebox_label_rename_title)
                    .setView(createTextInput(getActivity(), initialText))
                    .setPositiveButton(R.string.commons_button_ok, this)
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();

            // Positive is labelled minus and neutral is labelled plus; onClick turns them into a
            // negative and a positive delta.
            case  3 :
                return new AlertDialog.Builder(super.getActivity())
                    .setTitle(R.string.messagebox_quantity_edit_title)
                    .setView(createQuantityInput(getActivity(), initialText))
                    .setNeutralButton(R.string.messagebox_quantity_edit_btn_plus, this)
                    .setPositiveButton(R.string.messagebox_quantity_edit_btn_minus, this)
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }

        return null;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        int dialogId = super.getDialogId();

        if (dialogId == 1 || dialogId == 2) {
            String text = inputView.getText().toString();
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // A blank or whitespace-only name shows a toast and delivers nothing, and the
                // alert still closes.
                if (text.trim().length() == 0) {
                    Context ctx = getActivity();
                    if (ctx != null) {
                        Toast.makeText(ctx, ctx.getString(R.string.messagebox_itemlabels_list_wrong), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // 11: nuova etichetta, 19: etichetta rinominata
                    super.deliverResult(dialogId == 1 ? 11 : 19, text);
                }
            }
        } else if (dialogId == 3) {
            double scale = 0;
            String toParse = inputView.getText().toString();

            // Either plus or minus, because cancel has a null listener.
            if (which != DialogInterface.BUTTON_NEGATIVE) {
                // An empty field gives a step of 0, so the delivered quantity equals the old one.
                // Text that is not a number is treated like an empty field.
                if (toParse.length() > 0) {
                    try {
                        // The sign is dropped so that the button alone decides the direction; "-2"
                        // and "2" both give a step of 2.
                        scale = Math.abs(Double.parseDouble(toParse));
                    } catch (NumberFormatException e) {
                        scale = 0;
                    }
                }

                ((ApplicationInventory)super.getActivity().getApplication()).getInventory().setScale(scale);

                // Calcola la nuova quantità in funzione dei bottoni
                double delta = which == DialogInterface.BUTTON_POSITIVE ? -scale : scale;

                // For an old quantity of 10 and a step of 2.5, minus gives 7.5 and plus gives
                // 12.5.
                quantityArgs.applyDelta(delta);
                super.deliverResult(13, quantityArgs);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Bound only to the clean button of the quantity layout, so it empties the step field.
        inputView.setText("");
    }

    private View createTextInput(Context context, String initialText) {
        inputView = (new EditText(context));
        inputView.setText(initialText);
        inputView.setSingleLine();

        return inputView;
    }


    private View createQuantityInput(Context context, String initialText) {
        View view = LayoutInflater.from(context)
            .inflate(R.layout.dlginputtext_quantity, null);

        // The clean button clears the field through onClick(View).
        view.findViewById(R.id.dlginputtext_quantity_clean)
            .setOnClickListener(this);

        inputView = view.findViewById(R.id.dlginputtext_quantity_field);
        inputView.setText(initialText);

        return view;
    }

    /**
     * Classe con i parametri risultati dall'inserimento quantità
     */
    static public class QuantityArgs {

        /**
         * newQuantity is not saved; it is set only by applyDelta, just before delivery.
         */
        private double oldQuantity;
        private double newQuantity;

        private int fieldId;
        private long itemId;

        public QuantityArgs(int fieldId, long itemId, double oldQuantity) {
            this.fieldId = fieldId;
            this.itemId = itemId;
            this.oldQuantity = oldQuantity;
        }

        public QuantityArgs(Bundle saved) {
            // -1 marks an absent id; getFieldId and getItemId turn negative values into null.
            fieldId = saved.getInt("fieldId", -1);
            itemId = saved.getLong("itemId", -1);
            oldQuantity = saved.getDouble("oldQuantity");
        }

        public void saveTo(Bundle bundle) {
            bundle.putInt("fieldId", fieldId);
            bundle.putLong("itemId", itemId);
            bundle.putDouble("oldQuantity", oldQuantity);
        }

        public void applyDelta(double delta) {
            newQuantity = oldQuantity + delta;
        }

        public Integer getFieldId() {
            return fieldId < 0 ? null : fieldId;
        }

        public Long getItemId() {
            return itemId < 0 ? null : itemId;
        }

        public double getNewQuantity() {
            return newQuantity;
        }

        public double getOldQuantity() {
            return oldQuantity;
        }

        /**
         * Formatta il fattore di scala.
         * @param scale  Il fattore di scala
         * @return      Una stringa con i decimali solo se sono significativi
         */
        static public String formatQuantity(double scale) {
            // Truncates toward zero and keeps the decimals only when the fraction exceeds
            // 0.00000005. For example, 3.0 gives "3", 3.25 gives "3.25" and 3.00000001 gives "3".
            long integer = (long)scale;
            return (scale - integer) > 0.00000005 ? String.valueOf(scale) : String.valueOf(integer);
        }
    }
}
