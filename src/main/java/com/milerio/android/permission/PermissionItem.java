/*
 * Holds the live UI state of one registered permission: its last known grant status, whether the
 * system may still prompt for it, and whether it is required. It also offers a helper that sorts
 * items by their localized labels.
 */
package com.milerio.android.permission;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Collections;
import java.util.List;

public class PermissionItem {

    private Permission permission;
    private int state;
    private boolean showAgain;
    private boolean required;

    public PermissionItem(Permission permission, boolean required) {
        this.permission = permission;
        // New items start as denied and promptable until a system check or a request result
        // updates them.
        this.state = PackageManager.PERMISSION_DENIED;
        this.showAgain = true;
        this.required = required;
    }

    /**
     * Sorts in place with a case-insensitive comparison of the labels resolved through the
     * context; a null list is left alone.
     */
    public static void sortByLabel(final Context context, final List<PermissionItem> list) {
        if (list != null) {
            Collections.sort(list, (PermissionItem left, PermissionItem right) -> {
                return compareByLabel(context, left, right);
            });
        }
    }

    private static int compareByLabel(final Context context, final PermissionItem left, final PermissionItem right) {
        String labelLeft = context.getString(left.getPermission().getLabelId());
        String labelRight = context.getString(right.getPermission().getLabelId());
        return labelLeft.compareToIgnoreCase(labelRight);
    }

    public Permission getPermission() {
        return permission;
    }

    public int getState() {
        return state;
    }

    public void setState(final int state) {
        this.state = state;
    }

    public boolean isShowAgain() {
        return showAgain;
    }

    public void setShowAgain(final boolean showAgain) {
        this.showAgain = showAgain;
    }

    public boolean isRequired() {
        return required;
    }
}
