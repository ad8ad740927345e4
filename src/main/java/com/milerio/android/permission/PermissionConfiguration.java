/*
 * Keeps a flag per permission in TypedPreferences recording whether it has been requested before.
 * A single instance is used, and create must make it once before any call to getInstance.
 */
package com.milerio.android.permission;

import android.content.Context;

import com.milerio.android.preference.TypedPreferences;
import com.milerio.commons.logger.Logger2;

/**
 * Stores in the preferences whether each permission has already been requested.
 */
public class PermissionConfiguration {

    protected static Logger2 logger = PermissionRegistry.logger;

    private TypedPreferences preferences;

    public static PermissionConfiguration create(Context context) {
        if (instance != null) {
            throw new IllegalStateException("Internal Error: AskPermissionConfiguration instance " +
                    "created more than once!");
        }

        // Assigns and returns the instance in one step; a second call to create throws rather than
        // replacing it.
        return instance = new PermissionConfiguration(context);
    }

    public static PermissionConfiguration getInstance() {
        if (instance == null) {
            throw new NullPointerException("Internal Error: AskPermissionConfiguration instance " +
                    "must be created before use!");
        }

        return instance;
    }

    private static PermissionConfiguration instance;

    private PermissionConfiguration(Context context) {
        this.preferences = new TypedPreferences(context, true);
    }

    private String preferenceKey(Permission permission) {
        // The key is the permission's name behind a fixed prefix, so each permission has its own
        // flag.
        return "has_been_set_" + permission.getName();
    }

    public enum PermissionState {
        PENDING,
        SET
    }

    PermissionState getState(Permission permission) {
        // A missing key reads as false, so a permission that has never been requested is PENDING.
        return preferences.getBoolean(preferenceKey(permission), false)
                ? PermissionState.SET
                : PermissionState.PENDING;
    }

    boolean setState(Permission permission, PermissionState state) {
        // Only SET is stored as true, and setting PENDING stores false; the result is whatever
        // putBoolean reports.
        return preferences.putBoolean(preferenceKey(permission), state == PermissionState.SET);
    }


}
