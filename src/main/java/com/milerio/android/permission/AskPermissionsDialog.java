/*
 * Asks whether to review the missing permissions and names them in its message. onCreate reads the
 * EnumSet passed under EXTRA_MISSING_PERMISSIONS, turns each permission into its localized label,
 * and bolds each label inside the formatted text. Yes launches the permission screen through the
 * requester and closes. No returns to the requester's origin and closes.
 */
package com.milerio.android.permission;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.milerio.android.res.AppResources;
import com.milerio.android.terms.EnumUtils;
import com.milerio.commons.logger.Logger2;

import java.util.EnumSet;
import java.util.TreeSet;

public class AskPermissionsDialog extends Activity {

    public static final String EXTRA_MISSING_PERMISSIONS = EnumUtils.qualifiedName(
            AskPermissionsDialog.class, "EXTRA_MISSING_PERMISSIONS");

    protected static Logger2 logger = PermissionRegistry.logger;

    private Context context;

    private PermissionRequester navigator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.LayoutIds.commons_ask_permission_dialog);
        // Tapping outside the dialog-styled window finishes it without going back to the origin.
        setFinishOnTouchOutside(true);

        this.context = getApplicationContext();
        this.navigator = PermissionRequester.getInstance(context, 0);
        @SuppressWarnings("unchecked")
        EnumSet<Permission> permissions = (EnumSet<Permission>) getIntent().getSerializableExtra(
                EXTRA_MISSING_PERMISSIONS);
        // Without the extra, the message text stays as laid out, but both buttons still work.
        if (permissions != null) {

            // The TreeSet both removes duplicate labels and sorts them, so the joined list is
            // alphabetical.
            TreeSet<String> labels = new TreeSet<>();
            for (Permission permission : permissions) {
                labels.add(getString(permission.getLabelId()));
            }

            setTitle(AppResources.StringIds.commons_ask_permission_dialog_title);

            TextView text = (TextView) findViewById(AppResources.IdRes.commons_ask_permission_dialog_text);
            String message = getString(AppResources.StringIds.commons_ask_permission_dialog_text,
                    TextUtils.join(", ", labels));
            SpannableString spannable = new SpannableString(message);
            for (String label : labels) {
                // Positions are searched in the formatted message because the template text around
                // the list comes from resources; only the first occurrence of each label is
                // bolded.
                int index = message.indexOf(label);
                spannable.setSpan(new StyleSpan(Typeface.BOLD), index, index + label.length(), 0);
            }
            text.setText(spannable);
        }

        Button yes = (Button) findViewById(AppResources.IdRes.commons_ask_permission_dialog_button_yes);
        yes.setOnClickListener((View b) -> onYesClicked(b));
        Button no = (Button) findViewById(AppResources.IdRes.commons_ask_permission_dialog_button_no);
        no.setOnClickListener((View b) -> onNoClicked(b));
    }

    private void onYesClicked(final View source) {
        // The requester builds and starts the OPEN_ACTIVITY intent, and this dialog then finishes
        // so it is not left beneath it.
        PermissionRequester.launch(this.context, PermissionRequester.createIntent(
                "OPEN_ACTIVITY", context.getApplicationContext()));
        finish();
    }

    private void onNoClicked(final View source) {
        PermissionRequester.navigateBack(context, navigator.getOrigin());
        finish();
    }

}
