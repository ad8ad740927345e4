/*
 * Shows the app's confirmation and warning alerts, choosing the message and buttons by dialog id,
 * and turns each button press into a numbered result delivered to the host activity. The static
 * show methods create an instance, set the optional message text or item id, and show it under an
 * id. createDialog first restores those two fields from the saved bundle, then builds the alert
 * for that id. onClick reads the same id to pick the result code and payload, so every id handled
 * in createDialog needs a matching case there. Buttons given a null listener close the alert
 * without delivering anything.
 */
package com.milerio.inventory.android.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.milerio.android.TApplication;
import com.milerio.inventory.R;
import com.milerio.inventory.android.ApplicationInventory;

/**
 * Implementa la maggior parte dei messagebox/warning/alert dialog
 * dell'applicazione, saltando a seconda dell'id
 *
 */
public class MessageBoxDialog extends BaseDialog implements DialogInterface.OnClickListener {

    /**
     * Text for the alerts whose message is not a fixed resource (ids 30, 35, 40 and 50). It is
     * saved across recreation whenever it is set.
     */
    private String message;

    /**
     * Item or field id sent back with results 16 and 71. A null value is not saved, and after
     * recreation an absent key reads back as 0.
     */
    private Long itemId;

    /**
     * Delete-item confirmation under id 20; OK delivers result 16 with the item id.
     */
    public static void showDeleteItem(FragmentActivity host, long itemId) {
        MessageBoxDialog dialog = new MessageBoxDialog();
        dialog.itemId = itemId;
        dialog.show(host, 20);
    }

    /**
     * Field-removal confirmation under id 70. The field id travels in itemId and comes back with
     * result 71.
     */
    public static void showRemoveField(Fragment host, long fieldId) {
        MessageBoxDialog dialog = new MessageBoxDialog();
        dialog.itemId = fieldId;
        dialog.showFragment(host, 70);
    }

    /**
     * Label-removal confirmation under id 60, shown through the fragment; OK delivers result 18
     * with no data.
     */
    public static void showRemoveLabel(Fragment host) {
        (new MessageBoxDialog()).showFragment(host, 60);
    }

    /**
     * Yes and No both deliver result 53, with true only for Yes.
     */
    public static void showResetTables(FragmentActivity host) {
        (new MessageBoxDialog()).show(host, 100);
    }

    /**
     * Save delivers result 52 with true and revert delivers it with false; cancel delivers
     * nothing.
     */
    public static void showTemplateModified(FragmentActivity host) {
        (new MessageBoxDialog()).show(host, 90);
    }

    /**
     * Has the same buttons as id 90 but a caller-supplied message, and its result code is 54.
     */
    public static void showSaveOrRevert(FragmentActivity host, String message) {
        MessageBoxDialog dialog = new MessageBoxDialog();
        dialog.message = message;
        dialog.show(host, 40);
    }

    /**
     * Mostra il messaggio di superamento del limite di articoli.
     */
    public static void showMessage(Fragment host, int message) {
        // The fragment must be attached, because its activity supplies both the application and
        // the strings.
        Activity activity = host.getActivity();

        int messageId = getItemLimitMessage(activity);

        MessageBoxDialog dialog = new MessageBoxDialog();
        // The int argument is the format argument of the chosen string, so the number appears in
        // the text. OK delivers result 50.
        dialog.message = activity.getString(messageId, message);
        dialog.showFragment(host, 30);
    }

    /**
     * Mostra un avviso collegato al Jammer Demo
     *
     * @return true - il messaggio è stato mostrato
     */
    public static boolean showDemoNotice(FragmentActivity host, boolean isEndNotice) {
        // Returns false without showing anything when keyPart1 is false, so callers can tell
        // whether a notice is on screen.
        ApplicationInventory application = (ApplicationInventory)host.getApplication();
        if (!application.keyPart1()) {
            return false;
        }

        // The end notice is skipped while keyPart3's throttle lets it be skipped.
        if (isEndNotice && application.keyPart3().canSkipCheck()) {
            return false;
        }

        MessageBoxDialog dialog = new MessageBoxDialog();
        dialog.message = host.getString(R.string.messagebox_jammer_demo);
        // Both buttons of id 35 deliver result 55, true for OK and false for cancel.
        dialog.show(host, 35);

        return true;
    }

    /**
     * Picks the limit message from the billing state. No billing gives the unlimited variant, a
     * license state above 0 gives the generic one, and billing with a state of 0 or below gives
     * the trial one.
     */
    public static int getItemLimitMessage(Activity activity) {
        ApplicationInventory application = (ApplicationInventory) activity.getApplication();

        if (!application.hasBilling()) {
            return R.string.messagebox_item_limit_exceed_message_unlimited;
        } else if (application.getLicenseState() > 0) {
            return R.string.messagebox_item_limit_exceed_message_generic;
        }

        return R.string.messagebox_item_limit_exceed_message_trial;
    }

    @Override
    protected Dialog createDialog(int dialogId, Bundle saved) {
        // Restoring here works because BaseDialog.onCreateDialog restores the dialog id first and
        // then passes the same bundle on.
        if (saved != null) {
            message = saved.getString("DlgMessageBox.message");
            itemId  = saved.getLong("DlgMessageBox.id", 0);
        }

        // The application is used only for its name, which becomes every alert's title.
        TApplication application = (TApplication)getActivity().getApplication();
        switch (dialogId) {

            case  20 :
                // Cancel has a null listener, so only OK reaches onClick.
                return new AlertDialog.Builder(getActivity())
                    .setTitle(application.getAppName())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.messagebox_item_remove_message)
                    .setPositiveButton(R.string.commons_button_ok, this)
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();

            case  30 :
                return new AlertDialog.Builder(getActivity())
                    .setTitle(application.getAppName())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, this)
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();

            // Unlike the other cases, both buttons here use this listener, so cancel also produces
            // a result.
            case  35 :
                return new AlertDialog.Builder(getActivity())
                    .setTitle(application.getAppName())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, this)
                    .setNegativeButton(android.R.string.cancel, this)
                    .create();

            // Neutral cancel closes without a result; positive means save and negative means
            // revert.
            case  40 :
                return new AlertDialog.Builder(getActivity())
                    .setTitle(application.getAppName())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(message)
                    .setPositiveButton(R.string.commons_button_save, this)
                    .setNeutralButton(R.string.commons_button_cancel, null)
                    .setNegativeButton(R.string.commons_button_revert, this)
                    .create();

            // Retry delivers result 51 with no data; cancel delivers nothing.
            case  50 :
                return new AlertDialog.Builder(getActivity())
                    .setTitle(application.getAppName())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(message)
                    .setPositiveButton(R.string.commons_button_retry, this)
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();

            case  60 :
                return new AlertDialog.Builder(getActivity())
                    .setTitle(application.getAppName())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.messagebox_label_remove_message)
                    .setPositiveButton(R.string.commons_button_ok, this)
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();

            case  70 :
                return new AlertDialog.Builder(getActivity())
                    .setTitle(application.getAppName())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.messagebox_field_remove_message)
                    .setPositiveButton(R.string.commons_button_ok, this)
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();

            case  90 :
                return new AlertDialog.Builder(getActivity())
                    .setTitle(application.getAppName())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.messagebox_template_modified_message)
                    .setPositiveButton(R.string.commons_button_save, this)
                    .setNeutralButton(R.string.commons_button_cancel, null)
                    .setNegativeButton(R.string.commons_button_revert, this)
                    .create();

            case 100 :
                return new AlertDialog.Builder(getActivity())
                    .setTitle(application.getAppName())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.preferences_reset_table_dialogMessage)
                    .setPositiveButton(R.string.commons_button_yes, this)
                    .setNegativeButton(R.string.commons_button_no, this)
                    .create();
        }

        // Ids without a case give null, which BaseDialog logs as unsupported.
        return null;
    }

    //////////////////////////////////////////////////////////////////////////
    // Lifecycle
    //////////////////////////////////////////////////////////////////////////

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // message and itemId are set only by the show helpers, so they must be saved here to
        // rebuild the same text and result after recreation.
        super.onSaveInstanceState(outState);

        if (message != null) {
            outState.putString("DlgMessageBox.message", message);
        }

        if (itemId != null) {
            outState.putLong("DlgMessageBox.id", itemId);
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // DialogInterface.OnClickListener
    //////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Result codes differ from dialog ids; the host's onResult distinguishes results by the
        // code.
        switch (getDialogId()) {
            case  20 :
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    deliverResult(16, itemId);
                }
                break;

            case  30 :
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    deliverResult(50, null);
                }
                break;

            case  35 :
                deliverResult(55, which == DialogInterface.BUTTON_POSITIVE);
                break;

            case  40 :    // Segue più o meno il comportamento di 90
                // Neutral has a null listener, and this test also keeps any neutral press from
                // being reported.
                if (which != DialogInterface.BUTTON_NEUTRAL) {
                    deliverResult(54, which == DialogInterface.BUTTON_POSITIVE);
                }
                break;

            case  50 :
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    deliverResult(51, null);
                }
                break;

            case  60 :
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    deliverResult(18, null);
                }
                break;

            case  70 :
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    deliverResult(71, itemId);
                }
                break;

            case  90 :
                // Result 52 carries a Boolean: true for save, false for revert.
                deliverResult(52, which == DialogInterface.BUTTON_POSITIVE);
                break;

            case 100 :
                deliverResult(53, which == DialogInterface.BUTTON_POSITIVE);
                break;

            default:
                // Reached for any dialog id that has no case here.
                TApplication.logError("Dialog box #" + getDialogId() + " without button listener!");
        }
    }
}
