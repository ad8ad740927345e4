/*
 * Shows the registered permissions as a checklist whose rows let the user request one permission,
 * open system settings, or request every still-askable permission at once. onCreate refreshes item
 * states from the system and either goes straight back to the requester's origin when nothing is
 * missing or builds the list. onResume re-reads the states each time the screen returns, since the
 * user may have changed them in settings. Both the per-row and the accept-all requests use code
 * 999900, so onRequestPermissionsResult records the grant result and the prompt flag for either
 * path. Rows read the shared PermissionRegistry list directly, so updating an item and notifying
 * the adapter redraws it.
 */
package com.milerio.android.permission;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.milerio.android.AppInfo;
import com.milerio.android.TApplication;
import com.milerio.android.res.AppResources;

import java.util.ArrayList;
import java.util.List;

public class AskPermissionsActivity extends ListActivity {

    protected ArrayAdapter adapter;

    /**
     * Used only for its origin, the place navigateBack returns to when the user leaves.
     */
    private PermissionRequester navigator;

    /**
     * PermissionConfiguration.create must have run before this activity is instantiated, because
     * getInstance throws otherwise.
     */
    private PermissionConfiguration config = PermissionConfiguration.getInstance();

    private Context context;
    /**
     * True when the activity is opened with the START_PREFERENCES extra; such a launch stays open
     * even if nothing is missing, and Done does not navigate back to the origin.
     */
    private boolean fromPreferences;
    private Button acceptAllButton;

    /**
     * Called whenever this activity goes in foreground The PermissionItem state will be updated
     */
    @Override
    protected void onResume() {
        ((TApplication) getApplication()).buildLicenseInfo().register();

        // Re-queries the system for every registered permission and updates each item's state; the
        // returned set is not needed here.
        PermissionRegistry.findMissing(context);

        boolean pending = false;
        for (PermissionItem item : PermissionRegistry.getPermissions()) {
            // An item counts as pending when it is not granted and is either not denied or still
            // allowed to be prompted. For example, a denied item with showAgain false is skipped
            // because no prompt would appear, while a denied item with showAgain true enables
            // Accept all.
            if (item.getState() != PackageManager.PERMISSION_DENIED || item.isShowAgain()) {
                if (item.getState() != PackageManager.PERMISSION_GRANTED) {
                    pending = true;
                }
            }
        }

        acceptAllButton.setEnabled(pending);

        // Redraws the rows so that each checkbox and its click behaviour match the refreshed
        // items.
        adapter.notifyDataSetChanged();

        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title string takes the application name as its format argument.
        setTitle(getResources().getString(AppResources.StringIds.commons_preferences_permissions_settings_activity_title, AppInfo.getInstance().getAppName()));

        // =====================================================================

        super.onCreate(savedInstanceState);
        this.context = getApplicationContext();
        navigator = PermissionRequester.getInstance(context, 0);

        Intent intent = getIntent();
        fromPreferences = intent.getBooleanExtra("START_PREFERENCES", false);

        // -----------------------------
        final List<PermissionItem> permissions = PermissionRegistry.getPermissions();
        // Sorts the registry's own list in place, so the adapter rows and the registry share the
        // same order.
        PermissionItem.sortByLabel(this, permissions);

        // Setting of state
        for (PermissionItem item : permissions) {
            Permission permission = item.getPermission();
            // Only permissions that have been requested before get their live state here; the
            // others keep their current state, which starts as denied with showAgain true.
            if (config.getState(permission) == PermissionConfiguration.PermissionState.SET) {
                final int state = ActivityCompat.checkSelfPermission(this, permission.getName());
                item.setState(state);
            }
        }

        // ---
        if (!fromPreferences && PermissionRegistry.findMissing(context).isEmpty()) {
            // nothing to do
            PermissionRequester.navigateBack(this, navigator.getOrigin());
            // Finishing right after navigateBack keeps this screen off the back stack when nothing
            // needs asking, and the return skips the layout setup below.
            finish();
            return;
        }

        // -----------------------------
        setContentView(AppResources.LayoutIds.commons_ask_permission_window_list_activity);

        // The adapter receives the same list instance as the registry, so later setState calls on
        // the items show up after notifyDataSetChanged.
        adapter = new PermissionAdapter(this, AppResources.LayoutIds.commons_ask_permission_window_list_item, permissions);

        Button doneButton = (Button) super.findViewById(AppResources.IdRes.commons_permissions_done_button);
        doneButton.setOnClickListener(v -> onDoneClicked(v));

        Button settingsButton = (Button) super.findViewById(AppResources.IdRes.commons_permissions_settings_button);
        settingsButton.setOnClickListener(v -> onSettingsClicked(v));

        acceptAllButton = (Button) super.findViewById(AppResources.IdRes.commons_permissions_accept_all_button);
        acceptAllButton.setOnClickListener(v -> onAcceptAllClicked(v));

        setListAdapter(adapter);
    }

    // ---------------------------------
    // Buttons
    // ---------------------------------
    private void onDoneClicked(final View source) {
        // When opened from preferences, the screen simply closes and returns to whatever launched
        // it.
        if (!fromPreferences) {
            // navigate back to origin
            PermissionRequester.navigateBack(context, navigator.getOrigin());
        }

        closeActivity();
    }

    private void onSettingsClicked(final View source) {
        // Opens system settings through the requester's OPEN_SETTINGS intent, where the user can
        // change permissions the app can no longer prompt for.
        PermissionRequester.launch(context, PermissionRequester.createIntent("OPEN_SETTINGS", context.getApplicationContext()));
    }

    private void onAcceptAllClicked(final View source) {

        final ArrayList<String> permissionsList = new ArrayList<>();

        for (PermissionItem item : PermissionRegistry.getPermissions()) {
            // Collects only the denied items that may still show the system prompt; denied items
            // marked not to ask again are left for settings.
            if (item.getState() == PackageManager.PERMISSION_DENIED && item.isShowAgain()) {
                permissionsList.add(item.getPermission().getName());

                PermissionRegistry.logger.debug("android.content.pm.PackageManager.PERMISSION_DENIED && item.getShowAgain(): " + item.getPermission());
            }
        }

        // Nothing is requested when the list is empty, so no result callback follows in that case.
        if (!permissionsList.isEmpty()) {
            String[] permissions = permissionsList.toArray(new String[0]);

            // Launch the system permission activity...
            ActivityCompat.requestPermissions(this, permissions, 999900);
        }
    }

    // =======================================================================
    // callbacks for system activities
    // =======================================================================

    /**
     * Called whenever the request of a system permission is finished by the user
     */
    @Override
    public void onRequestPermissionsResult(int aCode, String[] aPermissions, int[] aGrantResults) {

        // Empty arrays arrive when a request is interrupted; they are ignored, and the item states
        // stay as they were.
        if (aPermissions.length > 0 && aGrantResults.length > 0) {
            if (aCode == 999900) {
                for (int  i = 0; i < aPermissions.length; i++) {
                    final Permission iPermission = Permission.fromName(aPermissions[i]);
                    final PermissionItem item = PermissionRegistry.find(iPermission);
                    // Permissions that are not in the registry are ignored.
                    if (item != null) {
                        boolean b = true;
                        // The first answer for a permission only marks it as requested and keeps
                        // showAgain true. On later answers, showAgain follows
                        // shouldShowRequestPermissionRationale, which is false once the user has
                        // chosen not to be asked again, so that row then routes to settings.
                        if (config.getState(iPermission) != PermissionConfiguration.PermissionState.SET) {
                            config.setState(iPermission, PermissionConfiguration.PermissionState.SET);
                        } else {
                            b = ActivityCompat.shouldShowRequestPermissionRationale(this, item.getPermission().getName());
                        }
                        item.setShowAgain(b);

                        // Grant results line up with the permissions array by index.
                        item.setState(aGrantResults[i]);

                        // If the license needs to be validated...
                        if (shouldValidateLicense(item.getPermission())) {
                            // Runs for a storage permission while the license is unusable and no
                            // billing is present, whatever the grant result was.
                            PermissionRegistry.logger.info("Validation started due to a Storage Permission granted event (MOAS license file check!)");
                            ((TApplication) getApplication()).getLicenseManager().startValidation();
                        }
                    }
                }

                // Rows are redrawn once, after all the results have been applied.
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void closeActivity() {
        finish();
    }

    // ---------------------------------------
    // Class PermissionAdapter
    // ---------------------------------------
    private class PermissionAdapter extends ArrayAdapter<PermissionItem> {

        Context context;
        private int layoutResourceId;
        private List<PermissionItem> items;
        /**
         * Holds the last view bound at each position; the list is padded with nulls so that set is
         * always in range. For example, binding position 3 first grows an empty list to four
         * entries.
         */
        ArrayList<View> views;
        private LayoutInflater inflater;

        PermissionAdapter(Context context, int layoutResourceId, List<PermissionItem> items) {
            super(context, layoutResourceId, items);
            this.context = context;
            this.layoutResourceId = layoutResourceId;
            this.items = items;
            this.views = new ArrayList<>();
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and a view is inflated only when none is supplied.
            if (convertView == null) {
                convertView = inflater.inflate(layoutResourceId, null);
            }

            views.ensureCapacity(position + 1);
            while(views.size() < position + 1)
                views.add(null);

            views.set(position, convertView);

            TextView textViewDetails = (TextView) convertView.findViewById(AppResources.IdRes.commons_permissions_textView_details);
            textViewDetails.setText(items.get(position).getPermission().getDetails());

            TextView textView = (TextView) convertView.findViewById(AppResources.IdRes.commons_permissions_textView_title);
            textView.setText(items.get(position).getPermission().getLabelId());

            CheckBox button = (CheckBox) convertView.findViewById(AppResources.IdRes.commons_permissions_checkbox);
            // Clears the listener left from the row's previous binding before the current state
            // installs its own.
            button.setOnClickListener(null);

            // if true, status == PERMISSION_GRANTED
            if (items.get(position).getState() == PackageManager.PERMISSION_GRANTED) {
                button.setChecked(true);
                // A granted row is shown checked, and tapping it opens settings.
                button.setOnClickListener(
                        button1 ->
                        {
                            openSettingsFromButton(button1);
                            return;
                        }
                );
            }
            else {
                // user checked "Never Ask Again"
                if (items.get(position).isShowAgain() == false) {
                    button.setChecked(false);
                    // A denied row that the system will no longer prompt for also leads to
                    // settings.
                    button.setOnClickListener(
                            button1 ->
                            {
                                openSettingsFromCheckbox(button1);
                                return;
                            }
                    );
                }
                else {
                    // ok. never acted yet.  Ask for permission.
                    button.setChecked(false);
                    // A denied row that can still be prompted requests just that permission, using
                    // the same code as Accept all, so onRequestPermissionsResult applies the
                    // answer.
                    button.setOnClickListener(
                            button1 ->
                            {
                                requestPermissionAt(position, button1);
                                return;
                            }
                    );
                }
            }

            // Asks both text views to re-measure, since the new text may change their height.
            textViewDetails.requestLayout();
            textView.requestLayout();

            return convertView;
        }

        private void openSettingsFromButton(final View view) {
            PermissionRequester.launch(AskPermissionsActivity.this.context, PermissionRequester.createIntent("OPEN_SETTINGS", AskPermissionsActivity.this.context.getApplicationContext()));
        }

        private void openSettingsFromCheckbox(final View view) {
            PermissionRequester.launch(AskPermissionsActivity.this.context, PermissionRequester.createIntent("OPEN_SETTINGS", AskPermissionsActivity.this.context.getApplicationContext()));
        }

        private void requestPermissionAt(final int aPosition, final View view) {
            final PermissionItem item = items.get(aPosition);
            final ArrayList<String> permissionsList = new ArrayList<>();
            permissionsList.add(item.getPermission().getName());
            final String permissions[] = permissionsList.toArray(new String[0]);
            ActivityCompat.requestPermissions(AskPermissionsActivity.this, permissions, 999900);
        }

    }

    /**
     * True only for a storage permission while the license built by the application is not usable
     * and the application has no billing.
     */
    private boolean shouldValidateLicense(Permission aPermission) {

        return  PermissionRegistry.isStoragePermission(aPermission) &&
                !((TApplication) getApplication()).buildLicenseInfo().isUsable() &&
                !((TApplication) getApplication()).hasBilling();
    }

}
