/*
 * Walks a permission request through up to three gates in order: turning Bluetooth on, granting
 * runtime permissions on Android 6 and later, and turning GPS on. The request is read from the
 * saved instance state or the launching intent. Each onResume calls proceed unless an answer from
 * a system screen is still awaited, which requestPending tracks. Each result callback clears that
 * flag and either calls proceed again or, on refusal, shows a message and goes to the home screen.
 * The activity finishes itself once permissions are done and GPS needs no action.
 */
package com.milerio.android.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.milerio.android.res.AppResources;
import com.milerio.android.terms.EnumUtils;
import com.milerio.android.terms.RadioStateUtils;

import java.util.List;

public class PermissionActivity extends Activity {

    public static final String EXTRA_PERMISSIONS = EnumUtils.qualifiedName(PermissionActivity.class,
            "PERMISSIONS");
    public static final String EXTRA_BLUETOOTH = EnumUtils.qualifiedName(PermissionActivity.class,
            "BLUETOOTH");
    public static final String EXTRA_GPS = EnumUtils.qualifiedName(PermissionActivity.class, "GPS");

    /**
     * Request codes for the Bluetooth enable screen and the runtime permission prompt; results for
     * any other code go to the default handling.
     */
    private static final int REQUEST_BLUETOOTH = 1;
    private static final int REQUEST_PERMISSIONS = 2;

    private PermissionRequestState request = new PermissionRequestState();

    /**
     * Set while a system screen is answering, so the onResume that follows its closing does not
     * start a second request.
     */
    private boolean requestPending = false;

    AlertDialog dialog = null;
    /**
     * Used only to post the dialog dismissal through its message queue.
     */
    TextView dummyView;

    // ---------------------------------------------------------------------
    // Activity.
    //---------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.LayoutIds.commons_permission);

        // A saved state takes precedence over the intent, so a recreated activity keeps the
        // request it was handling.
        restoreRequest(savedInstanceState);

        bindDummyView(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        dismissDialogIfGranted();

        if (!requestPending) {
            proceed();
        }
    }

    // ---------------------------------------------------------------------
    // Activity Callbacks.
    //---------------------------------------------------------------------

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        saveRequest(outState);
    }

    @Override
    protected void onActivityResult(int in_requestCode, int in_resultCode, Intent in_data) {
        switch (in_requestCode) {
        case REQUEST_BLUETOOTH:
            onBluetoothResult(in_resultCode, in_data);
            break;
        default:
            super.onActivityResult(in_requestCode, in_resultCode, in_data);
            break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int in_requestCode, String[] in_permissions,
            int[] in_grantResults) {
        boolean granted;
        // Empty arrays, which come from an interrupted request, count as a refusal; any request
        // code other than REQUEST_PERMISSIONS counts as granted.
        if (in_permissions.length > 0 && in_grantResults.length > 0) {
            switch (in_requestCode) {
            case REQUEST_PERMISSIONS:
                granted = PermissionChecks.allGranted(in_grantResults);
                break;
            default:
                granted = true;
            }
        } else {
            granted = false;
        }

        // Cleared before proceed runs, so that proceed can start the next gate.
        requestPending = false;
        if (granted) {
            proceed();
        } else {
            Toast.makeText(this,
                    getString(AppResources.StringIds.permission_msg_PermissionsNotAccepted),
                    Toast.LENGTH_LONG)
                    .show();

            returnToHome();
        }
    }

    private void restoreRequest(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            request.readFrom(savedInstanceState);
        } else {
            request.readFrom(getIntent());
        }
    }

    private void saveRequest(Bundle in_outState) {
        request.writeTo(in_outState);
    }

    private void bindDummyView(Activity activity) {
        dummyView = (TextView) activity.findViewById(AppResources.IdRes.permission_tvDummy);
    }

    private void onBluetoothResult(int in_resultCode, Intent in_data) {
        requestPending = false;
        if (in_resultCode != Activity.RESULT_OK) {
            Toast.makeText(this,
                    getString(AppResources.StringIds.permission_msg_BluetoothNotActivated),
                    Toast.LENGTH_LONG)
                    .show();

            returnToHome();
        } else {
            proceed();
        }
    }

    private void dismissDialogIfGranted() {
        // While the GPS dialog is shown, returning with GPS on dismisses it; the dismissal is
        // posted rather than run directly inside onResume.
        if (dialog != null && PermissionChecks.isGpsEnabled(this)) {
            dummyView.post(() -> dismissDialog());
        }
    }

    private void dismissDialog() {
        dialog.dismiss();
        dialog = null;
    }

    private void returnToHome() {
        finish();
        // Sends the user to the launcher after finishing, instead of back to the screen that asked
        // for the permissions.
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(homeIntent);
    }

    private void proceed() {
        boolean permissionsDone = false;
        int missingCount = 0;
        // Bluetooth comes first; while its screen is open, nothing else is requested in this pass.
        if (PermissionChecks.needsBluetoothActivation(request.getBluetooth())) {
            requestPending = true;
            // If the enable screen could not be started, the request is treated as cancelled,
            // which shows the message and goes home.
            if (!RadioStateUtils.enableBluetooth(this, REQUEST_BLUETOOTH)) {
                onBluetoothResult(Activity.RESULT_CANCELED, null);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // For example, if two of three requested permissions are missing, missingCount is
                // 2, a prompt is shown for those two, and the activity does not finish yet.
                List<String> missingPermissions = PermissionChecks.getMissingPermissions(this, request.getPermissions());
                missingCount = missingPermissions.size();

                if (missingPermissions.size() > 0) {
                    requestPending = true;
                    requestPermissions(missingPermissions.toArray(new String[missingPermissions
                            .size()])
                            , REQUEST_PERMISSIONS);
                } else {
                    permissionsDone = true;
                }
            } else {
                permissionsDone = true;
            }
        }

        boolean finished = false;

        // GPS is checked only when no permission prompt was just started; while its dialog is
        // shown, the activity stays open.
        if (missingCount == 0 && PermissionChecks.needsGpsActivation(this, request.getGps())) {
            dialog = RadioStateUtils.showGpsDialog(this, true,
                    getString(AppResources.StringIds.permission_msg_confirm_activate_gps),
                    true,
                    getString(AppResources.StringIds.permission_msg_GpsNotActivated));
        } else {
            finished = permissionsDone;
        }

        // finished is true only when permissions are done and GPS needs no action.
        if (finished) {
            finish();
        }
    }

}
