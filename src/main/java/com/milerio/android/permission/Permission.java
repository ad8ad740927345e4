package com.milerio.android.permission;

import com.milerio.android.res.R;

/**
 * The runtime permissions the apps ask for, each with the Android permission name and the texts
 * shown in the permission screens.
 */
public enum Permission {
    /**
     * The order of the constants is the order values() returns. fromName searches in it and an
     * EnumSet iterates in it.
     */
    CAMERA("android.permission.CAMERA",
            R.string.permission_label_camera, R.string.permission_details_camera),
    WRITE_EXTERNAL_STORAGE("android.permission.WRITE_EXTERNAL_STORAGE",
            R.string.permission_label_write_storage, R.string.permission_details_write_storage),
    GET_ACCOUNTS("android.permission.GET_ACCOUNTS",
            R.string.permission_label_accounts, R.string.permission_details_accounts),
    READ_PHONE_STATE("android.permission.READ_PHONE_STATE",
            R.string.permission_label_phone, R.string.permission_details_phone);

    /**
     * Must match the Android permission name exactly, since fromName compares it with equals and
     * case matters.
     */
    private final String name;
    private final int labelId;
    private final int detailsId;

    Permission(String name, int labelId, int detailsId) {
        this.name = name;
        this.labelId = labelId;
        this.detailsId = detailsId;
    }

    /** The Android permission name, for example "android.permission.CAMERA". */
    public String getName() {
        return name;
    }

    public int getLabelId() {
        return labelId;
    }

    /** The string id of the text that tells why the permission is needed. */
    public int getDetails() {
        return detailsId;
    }

    /** Returns null for a name that is not listed. */
    public static Permission fromName(String name) {
        for (Permission permission : values()) {
            // A null name returns null, because equals is called on the listed name and never on
            // the argument.
            if (permission.name.equals(name)) {
                return permission;
            }
        }
        return null;
    }
}
