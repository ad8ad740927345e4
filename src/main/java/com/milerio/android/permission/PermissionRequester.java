package com.milerio.android.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.util.EnumSet;

/**
 * Starts the permission screens for an activity: the dialog that names the missing permissions
 * (AskPermissionsDialog) or the list of all permissions (AskPermissionsActivity). The last
 * requester made is shared, so the permission screens find the screen to return to.
 */
public class PermissionRequester {

    /**
     * Shared through this static field. Each create or forActivity replaces it, so the permission
     * screens see only the latest requester.
     */
    private static PermissionRequester instance;

    private final Activity activity;
    private final Class<?> origin;
    private final boolean fromPreferences;

    private PermissionRequester(Activity activity, Class<?> origin, boolean fromPreferences) {
        this.activity = activity;
        this.origin = origin;
        this.fromPreferences = fromPreferences;
    }

    /** A requester that returns to the given activity. */
    public static PermissionRequester create(Activity activity, int requestCode) {
        return create(activity, requestCode, activity.getClass());
    }

    /** A requester that returns to the origin class once the permissions are handled. */
    public static PermissionRequester create(Activity activity, int requestCode, Class<?> origin) {
        return instance = new PermissionRequester(activity, origin, false);
    }

    /** A requester for a settings screen: it opens the list of all permissions. */
    public static PermissionRequester forActivity(Activity activity, int requestCode) {
        // No origin is kept, so navigateBack does nothing for this requester.
        return instance = new PermissionRequester(activity, null, true);
    }

    /** Same as create(activity, requestCode, origin). */
    public static PermissionRequester request(Activity activity, int requestCode, Class<?> origin) {
        return create(activity, requestCode, origin);
    }

    /** The last requester made; one without activity or origin when none was made. */
    public static PermissionRequester getInstance(Context context, int requestCode) {
        if (instance == null) {
            // Made lazily so callers always get a requester. Its activity and origin are null.
            instance = new PermissionRequester(null, null, false);
        }
        return instance;
    }

    public Class<?> getOrigin() {
        return origin;
    }

    /**
     * Asks for the missing permissions.
     *
     * @return true when no permission is missing.
     */
    public boolean check() {
        // Each call that finds a permission missing shows the dialog again.
        EnumSet<Permission> missing = PermissionRegistry.findMissing(activity);
        if (missing.isEmpty()) {
            return true;
        }
        request(missing);
        return false;
    }

    /** From a settings screen the list of all permissions, else the dialog for the missing ones. */
    public void request() {
        if (fromPreferences) {
            Intent intent = createIntent("OPEN_ACTIVITY", activity);
            intent.putExtra("START_PREFERENCES", true);
            launch(activity, intent);
        } else {
            check();
        }
    }

    /** Shows the dialog that names the given permissions. */
    public void request(EnumSet<Permission> permissions) {
        Intent intent = new Intent(activity, AskPermissionsDialog.class);
        // The EnumSet goes in as a Serializable extra, so the dialog must read it back as a
        // Serializable.
        intent.putExtra(AskPermissionsDialog.EXTRA_MISSING_PERMISSIONS, permissions);
        launch(activity, intent);
    }

    /** Returns to the origin screen; nothing happens without one. */
    public static void navigateBack(Context context, Class<?> origin) {
        if (origin != null) {
            Intent intent = new Intent(context, origin);
            // CLEAR_TOP with SINGLE_TOP brings an existing origin screen forward and closes the
            // screens above it, instead of stacking a new copy. That instance gets the intent in
            // onNewIntent.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            launch(context, intent);
        }
    }

    /** Starts the intent; from a context that is no activity in a new task. */
    public static void launch(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            // Android requires NEW_TASK to start an activity from a context that is not an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * "OPEN_SETTINGS" gives the system settings of this app, "OPEN_ACTIVITY" the list of all
     * permissions.
     */
    public static Intent createIntent(String action, Context context) {
        if ("OPEN_SETTINGS".equals(action)) {
            // The "package" URI with this app's package name opens this app's own page in the
            // system settings, where its permissions can be changed.
            return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.getPackageName(), null));
        }
        if ("OPEN_ACTIVITY".equals(action)) {
            return new Intent(context, AskPermissionsActivity.class);
        }
        // Any other action, null included, throws.
        throw new IllegalArgumentException("Unknown action " + action);
    }
}
