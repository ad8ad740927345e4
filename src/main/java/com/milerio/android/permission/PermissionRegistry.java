/*
 * Keeps the process-wide list of permission items and refreshes their grant state from the system.
 * filterMissing walks that list, checks each selected item with checkCallingOrSelfPermission, and
 * stores the result on the item. It collects the denied items that may still be prompted, and
 * findMissing applies it to every item. Screens read and sort this same list, so state written
 * here shows up in them.
 */
package com.milerio.android.permission;

import android.content.Context;
import android.os.Build;

import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class PermissionRegistry {

    protected static Logger2 logger = LoggerFactory.getLogger("Example Permissions");

    // ---------------------------------------------------------------------
    private static List<PermissionItem> permissions;

    /**
     * Compares by identity and keeps scanning, so with duplicates the last match wins; returns
     * null when there is no match.
     */
    public static PermissionItem find(final Permission permission) {

        PermissionItem item = null;
        for (PermissionItem iItem : getPermissions()) {
            if (iItem.getPermission() == permission) {
                item = iItem;
            }
        }

        return item;
    }

    /**
     * Created empty on first use; callers add items to this same instance.
     */
    public static List<PermissionItem> getPermissions() {
        if (permissions == null) {
            permissions = new ArrayList<>();
        }

        return permissions;
    }

    /**
     * Checks all registered permissions, required and optional, and updates their state.
     *
     * @param context
     * @return the set of denied permissions that may still be requested.
     */
    public static EnumSet<Permission> findMissing(Context context) {
        return filterMissing(context, true, true, null, false);
    }

    public static EnumSet<Permission> filterMissing(Context context, boolean required,
            boolean optional, EnumSet<Permission> categories, boolean all) {
        logger.debug("Permission List Size=" + getPermissions().size());

        final EnumSet<Permission> missing = EnumSet.noneOf(Permission.class);

        for (PermissionItem it : getPermissions()) {
            Permission p = it.getPermission();
            // A null categories set selects every permission.
            final boolean inCategory = categories == null ? true : categories.contains(p);
            // Required items pass when all is set, even outside categories, while optional items
            // must be in categories. For example, a required item that is not in categories is
            // checked only when all is true.
            final boolean filtered = (required && it.isRequired() && (all || inCategory))
                    || (optional && !it.isRequired() && (inCategory));
            if (filtered) {
                logger.debug("Permission: " + it.getPermission());

                final int status = context.checkCallingOrSelfPermission(it.getPermission().getName());
                it.setState(status);

                if (status == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    logger.info("findMissingPermissions: PERMISSION_GRANTED");
                } else if (it.isShowAgain()) {
                    logger.info("findMissingPermissions: PERMISSION_DENIED, showAgain="+it.isShowAgain());
                    // Denied items with showAgain false are not returned, since the system would
                    // not show their prompt.
                    missing.add(p);
                } else {
                    logger.info("findMissingPermissions: PERMISSION_DENIED, showAgain="+it.isShowAgain());
                }
            }
        }

        return missing;
    }

    static boolean isStoragePermission(final Permission permission) {
        boolean isStoragePermission = permission.getName()
                .equals( "android.permission.WRITE_EXTERNAL_STORAGE" );

        // READ_EXTERNAL_STORAGE counts as a storage permission only from Jelly Bean on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            isStoragePermission = isStoragePermission || permission.getName()
                    .equals( "android.permission.READ_EXTERNAL_STORAGE" );
        }

        return isStoragePermission;
    }
}
