package com.milerio.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.milerio.android.AppInfo;
import com.milerio.android.EncodedValueStore;
import com.milerio.android.res.AppResources;
import com.milerio.android.terms.EnumUtils;

/**
 * Activity hosting dialogs for setting or entering the settings password.
 */
public class SettingsPasswordActivity extends Activity
{
    /** Extra key for mode. Type: {@link Mode} */
    public final static String EXTRA_MODE = EnumUtils.qualifiedName(SettingsPasswordActivity.class, "MODE");

    /**
     * The encoding used when storing the password.
     */
    private final static EncodedValueStore.Encoding storageEncoding = EncodedValueStore.Encoding.BASE64;

    /**
     * The possible password settings events.
     */
    public enum PasswordEvent
    {
        PASSWORD_CORRECT,
        PASSWORD_CHANGED,
        PASSWORD_CLEARED
    }

    /**
     * The mode, for which to show the dialog
     */
    public enum Mode
    {
        /**
         * The change password mode. Shows a dialog to intitiate/change/cancel the password settings. Process is aborted
         * once user closes the dialog.
         */
        CHANGE_PASSWORD,

        /**
         * The enter password mode. Asks the user to enter the currently active password. Process is aborted once user
         * closes the dialog, or enters the correct password.
         */
        ENTER_PASSWORD;
    };

    private ButtonHandler buttonHandler = null;
    private AppInfo titleSource = AppInfo.getInstance();
    private AlertDialog dialog = null;

    private DialogInterface.OnDismissListener dismissListener = null;

    // Layout
    private EditText passwordEdit;
    private EditText newPasswordEdit;
    private EditText confirmPasswordEdit;
    private TextView invalidPasswordView;
    private TextView emptyPasswordView;
    private TextView differentPasswordView;

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // This activity only hosts a dialog, so its own window is hidden. Dismissing the dialog
        // finishes the activity.
        setVisible(false);

        // Get MODE from intent
        final Bundle extras = getIntent().getExtras();
        // Without any extras, the mode falls back to ENTER_PASSWORD. If extras exist but hold no
        // Mode under EXTRA_MODE, the lookup yields null and creation fails.
        Mode modeToShow = Mode.ENTER_PASSWORD;
        if (extras != null)
        {
            modeToShow = (Mode) extras.getSerializable(EXTRA_MODE);
        }
        if (modeToShow == null)
        {
            throw new IllegalArgumentException("Internal Error: Illegal or missing argument for parameter MODE");
        }
        buttonHandler = new ButtonHandler(modeToShow);

        // Prepare to let us know at onDismiss, so we can let activity die.
        dismissListener = (dialog) -> SettingsPasswordActivity.this.closeOnDismiss(dialog);

        // Show appropriate dialog
        switch (modeToShow)
        {
            case CHANGE_PASSWORD:
            {
                showChangePasswordDialog(savedInstanceState);
                break;
            }

            case ENTER_PASSWORD:
                showEnterPasswordDialog(savedInstanceState);
                break;

            default:
                break;
        }
    }

    /**
     * Causes the activity to terminate when the dialog was dismissed.
     *
     * @param dialog
     *            the dialog launched either by {@link #showChangePasswordDialog(Bundle)} or by
     *            {@link #showEnterPasswordDialog(Bundle)}
     */
    private void closeOnDismiss(final DialogInterface dialog)
    {
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The keys PWD, PWD_NEW and PWD_CONFIRM must match those read in restoreFields, so typed
        // text survives recreation such as rotation.
        if (passwordEdit != null)
        {
            outState.putString("PWD", passwordEdit.getText().toString());
        }
        if (newPasswordEdit != null)
        {
            outState.putString("PWD_NEW", newPasswordEdit.getText().toString());
        }
        if (confirmPasswordEdit != null)
        {
            outState.putString("PWD_CONFIRM", confirmPasswordEdit.getText().toString());
        }
    }

    private void bindViews(final View layout)
    {
        // Bind views
        invalidPasswordView = layout.findViewById(AppResources.IdRes.commons_pwdDialog_txtInvalidPwd);
        // Each dialog layout holds only some of these views, so missing ones stay null. Every
        // later use outside the mode-specific handlers checks for null.
        if (invalidPasswordView != null)
        {
            invalidPasswordView.setVisibility(View.GONE);
        }
        emptyPasswordView = layout.findViewById(AppResources.IdRes.commons_pwdDialog_txtEmptyPwd);
        if (emptyPasswordView != null)
        {
            emptyPasswordView.setVisibility(View.GONE);
        }
        differentPasswordView = layout.findViewById(AppResources.IdRes.commons_pwdDialog_txtDifferentPwd);
        if (differentPasswordView != null)
        {
            differentPasswordView.setVisibility(View.GONE);
        }
        passwordEdit = layout.findViewById(AppResources.IdRes.commons_pwdDialog_edPwd);
        newPasswordEdit = layout.findViewById(AppResources.IdRes.commons_pwdDialog_edNewPwd);
        confirmPasswordEdit = layout.findViewById(AppResources.IdRes.commons_pwdDialog_edConfirmPwd);
    }

    /**
     * Shows the dialog for settings password and container of it.
     *
     * @param savedInstanceState
     *            to be {@code null}, except for previous failed attempts to show this dialog (e.g. due to screen
     *            rotation)
     */
    private void showChangePasswordDialog(final Bundle savedInstanceState)
    {
        final LayoutInflater inflater = getLayoutInflater();
        final View layout = inflater.inflate(AppResources.LayoutIds.commons_dialog_change_password, null);

        bindViews(layout);
        restoreFields(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsPasswordActivity.this);
        builder.setView(layout).setTitle(titleSource.getAppName())
                .setPositiveButton(AppResources.StringIds.commons_pwdDialog_btChangePassword, null)
                .setNeutralButton(AppResources.StringIds.commons_pwdDialog_btClearPassword, null)
                .setNegativeButton(android.R.string.cancel, null);

        /*
         * IMPORTANT: We must take OnShowListener, to grab the created Buttons. If we set directly as onClickListener,
         * then the dialog will close automatically on button click, which we do NOT want if inputs are invalid.
         */
        dialog = builder.create();
        dialog.setOnShowListener(buttonHandler);
        dialog.setOnDismissListener(dismissListener);
        dialog.show();
    }

    /**
     * Shows the dialog to ask for the settings password. The activity is ended after this dialog.
     *
     * @param savedInstanceState
     *            to be {@code null}, except for previous failed attempts to show this dialog (e.g. due to screen
     *            rotation)
     */
    private void showEnterPasswordDialog(final Bundle savedInstanceState)
    {
        final LayoutInflater factory = getLayoutInflater();
        final View layout = factory.inflate(AppResources.LayoutIds.commons_dialog_enter_password, null);

        bindViews(layout);
        restoreFields(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsPasswordActivity.this);
        builder.setView(layout).setTitle(titleSource.getAppName())
                .setPositiveButton(AppResources.StringIds.commons_pwdDialog_btUnlockSettings, null)
                .setNegativeButton(android.R.string.cancel, null);

        /*
         * IMPORTANT: We must take OnShowListener, to grab the created Buttons. If we set directly as onClickListener,
         * then the dialog will close automatically on button click, which we do NOT want if inputs are invalid.
         */
        dialog = builder.create();
        dialog.setOnShowListener(buttonHandler);
        dialog.setOnDismissListener(dismissListener);
        dialog.show();
    }

    /**
     * Restore previous contents of text fields after a botched attempt to save the fields
     *
     * @param bundle
     *            the {@code savedInstanceState}, may be {@code null}
     */
    private void restoreFields(Bundle bundle)
    {
        if (bundle != null)
        {
            if (passwordEdit != null)
            {
                passwordEdit.setText(bundle.getString("PWD"));
            }
            if (newPasswordEdit != null)
            {
                newPasswordEdit.setText(bundle.getString("PWD_NEW"));
            }
            if (confirmPasswordEdit != null)
            {
                confirmPasswordEdit.setText(bundle.getString("PWD_CONFIRM"));
            }
        }
    }

    private boolean checkPassword(String password)
    {
        // Compares against the value stored with the same BASE64 encoding that handleChangeButton
        // uses for storing.
        return EncodedValueStore.getInstance(this, storageEncoding).matchesValue(password);
    }

    private boolean isEmptyPassword(String password)
    {
        return (password == null || password.isEmpty());
    }

    private boolean matches(String pw, String confirm)
    {
        return (pw != null && !pw.isEmpty() && pw.equals(confirm));
    }

    private void broadcastEvent(PasswordEvent event)
    {
        // The broadcast action is the string EnumUtils builds from the event, so receivers must
        // register for that same action.
        String action = EnumUtils.enumKey(event);
        sendBroadcast(new Intent(action));
    }

    private class ButtonHandler implements DialogInterface.OnShowListener, View.OnClickListener
    {
        private Mode mode;

        ButtonHandler(Mode mode)
        {
            this.mode = mode;
        }

        @Override
        public void onShow(DialogInterface dialog)
        {
            // Only the dialog stored in the field is wired; a show event from any other dialog is
            // ignored.
            if (dialog == SettingsPasswordActivity.this.dialog)
            {
                // The buttons exist only after show(), so the real listeners are attached here.
                // They replace the builder's null listeners, so a click no longer closes the
                // dialog by itself and only a true result from the handlers dismisses it.
                SettingsPasswordActivity.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setOnClickListener(ButtonHandler.this);
                SettingsPasswordActivity.this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setOnClickListener(ButtonHandler.this);
                final Button neutralButton = SettingsPasswordActivity.this.dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                // The enter-password dialog has no neutral button, so getButton returns null
                // there.
                if (neutralButton != null)
                {
                    neutralButton.setOnClickListener(ButtonHandler.this);
                }
            }
        }

        @Override
        public void onClick(View s)
        {
            boolean close = false;
            Button btnPositive = SettingsPasswordActivity.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            Button btnNegative = SettingsPasswordActivity.this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            Button btnNeutral = SettingsPasswordActivity.this.dialog.getButton(DialogInterface.BUTTON_NEUTRAL);

            int which;
            if (btnPositive == s)
            {
                which = DialogInterface.BUTTON_POSITIVE;
            }
            else if (btnNegative == s)
            {
                which = DialogInterface.BUTTON_NEGATIVE;
            }
            else if (btnNeutral == s)
            {
                which = DialogInterface.BUTTON_NEUTRAL;
            }
            else
            {
                // A view that is none of the three buttons maps to 0. Both handlers treat 0 as
                // unknown and keep the dialog open.
                which = 0;
            }

            switch (mode)
            {
                case CHANGE_PASSWORD:
                    close = handleChangeButton(which);
                    break;

                case ENTER_PASSWORD:
                    close = handleEnterButton(which);
                    break;

                default:
                    break;
            }

            if (close)
            {
                // dismiss() also fires dismissListener, which calls finish() as well. The field is
                // cleared so no later click reaches the dismissed dialog.
                SettingsPasswordActivity.this.dialog.dismiss();
                SettingsPasswordActivity.this.dialog = null;
                // Finish this activity
                finish();
            }
        }

        /**
         * Handles the button click of the dialog for showing the CHANGE_PASSWORD dialog. Validates the password
         * entered and calls the password setter method if it did not fail the validity tests. It will also handle the
         * "Clear" button by clearing the password and approving. It does not currently check the correctness of the old
         * password if provided.
         *
         * @param whichButton
         *            the button clicked
         */
        private boolean handleChangeButton(int whichButton)
        {
            boolean close = true;
            int emptyVisibility = View.GONE;
            int diffVisibility = View.GONE;
            switch (whichButton)
            {
                case DialogInterface.BUTTON_POSITIVE:
                    String newWd = newPasswordEdit.getText().toString();
                    String confirmPwd = confirmPasswordEdit.getText().toString();
                    // Check if Password is given
                    if (isEmptyPassword(newWd))
                    {
                        emptyVisibility = View.VISIBLE;
                        close = false;
                    }
                    // Check if Password matches confirmation
                    else if (!matches(newWd, confirmPwd))
                    {
                        diffVisibility = View.VISIBLE;
                        close = false;
                    }
                    else
                    {
                        // now store the password
                        EncodedValueStore.getInstance(SettingsPasswordActivity.this, storageEncoding).storeValue(newWd);

                        // show success message...
                        Toast.makeText(SettingsPasswordActivity.this, AppResources.StringIds.commons_pwdDialog_toast_settingsProtected,
                                Toast.LENGTH_LONG).show();

                        // broadcast event
                        broadcastEvent(PasswordEvent.PASSWORD_CHANGED);
                    }
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    // just close
                    break;

                case DialogInterface.BUTTON_NEUTRAL:
                    // Clear password
                    EncodedValueStore.getInstance(SettingsPasswordActivity.this, storageEncoding).clearValue();
                    Toast.makeText(SettingsPasswordActivity.this, AppResources.StringIds.commons_pwdDialog_toast_protectionSuspended,
                            Toast.LENGTH_LONG).show();

                    // broadcast event
                    broadcastEvent(PasswordEvent.PASSWORD_CLEARED);
                    break;

                default:
                    // Unknown button: keep the dialog open
                    close = false;
                    break;
            }
            // Runs for every button. A later click clears a hint left by an earlier failed
            // attempt, and both views are assumed present in the change-password layout.
            emptyPasswordView.setVisibility(emptyVisibility);
            differentPasswordView.setVisibility(diffVisibility);
            return close;
        }

        /**
         * Handles the button click of the dialog for showing the ENTER_PASSWORD dialog. If the entered password
         * matches the stored password then close the dialog.
         *
         * @param whichButton
         *            the button clicked
         */
        private boolean handleEnterButton(int whichButton)
        {
            boolean close = true;
            switch (whichButton)
            {
                case DialogInterface.BUTTON_POSITIVE:
                    // Only the ENTER_PASSWORD layout provides passwordEdit and
                    // invalidPasswordView, and this handler runs only in that mode.
                    String pwd = passwordEdit.getText().toString();
                    // A wrong password keeps the dialog open with the hint shown. A correct one
                    // broadcasts PASSWORD_CORRECT and closes it.
                    if (checkPassword(pwd))
                    {
                        // broadcast event
                        broadcastEvent(PasswordEvent.PASSWORD_CORRECT);
                        // The settings screen that asked for the password opens on this result.
                        setResult(RESULT_OK);
                        invalidPasswordView.setVisibility(View.GONE);
                    }
                    else
                    {
                        invalidPasswordView.setVisibility(View.VISIBLE);
                        close = false;
                    }
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    // just close
                    break;

                default:
                    // Unknown button: keep the dialog open
                    close = false;
                    break;
            }
            return close;
        }
    }
}
