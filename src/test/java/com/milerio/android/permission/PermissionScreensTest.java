/*
 * Walks the runtime-permission flow from start to finish under Robolectric. With only GET_ACCOUNTS
 * granted, the item list's check fails and starts a dialog that carries the set of missing
 * permissions. The dialog's yes button opens the full permission list, whose accept-all button
 * requests just the denied ones. A granted result fed back updates the registry, and once the
 * shadow application grants everything the same check passes. The steps share the application and
 * the origin activity, so each assertion relies on the grants made before it.
 */
package com.milerio.android.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.milerio.android.res.AppResources;
import com.milerio.inventory.android.ApplicationInventory;
import com.milerio.inventory.android.activity.ItemsListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.EnumSet;

/** The runtime permission screens: the missing ones are asked for, granted ones are shown so. */
@RunWith(RobolectricTestRunner.class)
public class PermissionScreensTest {

    @Test
    public void missingPermissionsAreAskedForAndGrantedOnesShown() {
        ApplicationInventory app = (ApplicationInventory) RuntimeEnvironment.getApplication();
        // Granting GET_ACCOUNTS alone leaves CAMERA denied, which puts one permission on each side
        // of the missing set.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);

        // the item list's check: a dialog names what is missing
        Activity origin = Robolectric.buildActivity(Activity.class).setup().get();
        // check() is expected to fail here and to have started the dialog from origin; that intent
        // is read back from origin's shadow next.
        assertFalse(PermissionRequester.request(origin, 0, ItemsListActivity.class).check());
        Intent ask = shadowOf(origin).getNextStartedActivity();
        assertEquals(AskPermissionsDialog.class.getName(), ask.getComponent().getClassName());
        // The extra is read as an EnumSet of Permission values; GET_ACCOUNTS must be absent
        // because it was granted above.
        EnumSet<?> missing = (EnumSet<?>) ask.getSerializableExtra(AskPermissionsDialog.EXTRA_MISSING_PERMISSIONS);
        assertTrue(missing.contains(Permission.CAMERA));
        assertFalse(missing.contains(Permission.GET_ACCOUNTS));

        // "yes" opens the list of all permissions; "accept all" asks for the denied ones
        AskPermissionsDialog dialog = Robolectric.buildActivity(AskPermissionsDialog.class, ask).setup().get();
        dialog.findViewById(AppResources.IdRes.commons_ask_permission_dialog_button_yes).performClick();
        Intent list = shadowOf(dialog).getNextStartedActivity();
        assertEquals(AskPermissionsActivity.class.getName(), list.getComponent().getClassName());

        AskPermissionsActivity screen = Robolectric.buildActivity(AskPermissionsActivity.class, list).setup().get();
        // The list is expected to hold one row for each permission in the registry.
        assertEquals(PermissionRegistry.getPermissions().size(), screen.getListAdapter().getCount());
        screen.findViewById(AppResources.IdRes.commons_permissions_accept_all_button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The request code is expected to be 999900, the same code the result is delivered with
        // below.
        assertEquals(999900, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.CAMERA));
        assertFalse(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.GET_ACCOUNTS));

        // The result callback is called by hand, as the host would after the system dialog; the
        // registry entry for CAMERA must then read as granted.
        screen.onRequestPermissionsResult(999900, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(PackageManager.PERMISSION_GRANTED, PermissionRegistry.find(Permission.CAMERA).getState());

        // all granted: the check passes without a dialog
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // Once the shadow grants the requested permissions nothing is missing, so the same request
        // on the same origin passes.
        assertTrue(PermissionRequester.request(origin, 0, ItemsListActivity.class).check());
    }
}
