package com.milerio.inventory.android.fragment;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.milerio.android.TApplication;

/**
 * Base class for the app's dialogs. One subclass handles several dialogs chosen by dialogId.
 * Results go to the host Activity through ResultListener.
 */
public abstract class BaseDialog extends DialogFragment {

    private int dialogId;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved so that the same dialog variant is rebuilt after recreation.
        outState.putInt("dialogId", dialogId);
    }

    @Override
    public Dialog onCreateDialog(Bundle saved) {
        // Not cancellable, so back or an outside touch never dismisses it without a button
        // callback.
        super.setCancelable(false);

        if (saved != null) {
            // The id set by show or showFragment lives only in the instance; after recreation it
            // comes from here.
            dialogId = saved.getInt("dialogId");
        }

        // A null dialog falls back to DialogFragment's default, so this only logs.
        Dialog dialog = createDialog(dialogId, saved);
        if (dialog == null) {
            TApplication.logError("Unsupported dialog " + dialogId);
        }

        return dialog;
    }

    protected abstract Dialog createDialog(int dialogId, Bundle saved);

    /**
     * Ritorna l'id del dialog, utilizzato da createDialog e dagli altri metodi.
     */
    public int getDialogId() {
        return dialogId;
    }

    //////////////////////////////////////////////////////////////////////////
    // Shows child dialogs
    //////////////////////////////////////////////////////////////////////////

    /**
     * Mostra il dialog tramite il FragmentManager dell'Activity.
     */
    protected void show(FragmentActivity host, int dialogId) {
        this.dialogId = dialogId;
        // The tag is the dialog id as text, so each id has its own tag in the manager.
        super.show(host.getSupportFragmentManager(), String.valueOf(dialogId));
    }

    protected void showFragment(Fragment host, int dialogId) {
        this.dialogId = dialogId;
        FragmentManager fm = host.getFragmentManager();
        // If the host Fragment is not attached, nothing is shown and no error is raised.
        if (fm != null) {
            super.show(fm, String.valueOf(dialogId));
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // Delivery
    //////////////////////////////////////////////////////////////////////////

    public void deliverResult(int dialogId, Object data) {
        boolean processed = false;
        // The Activity must implement ResultListener or this cast throws ClassCastException. The
        // code passed in is a result code, distinct from this.dialogId.
        ResultListener listener = (ResultListener) getActivity();
        if (listener != null) {
            processed = listener.onResult(dialogId, data);
        }

        if (!processed) {
            TApplication.logError("Dialog #" + this.dialogId + " result no processed");
        }
    }

    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    public interface ResultListener {

        /**
         * Dialog result handler. This method is called by child Dialogs.
         * @param dialogId    Result code
         * @param data        Result data
         * @return            true if the result was processed
         */
        boolean onResult(int dialogId, Object data);
    }
}
