package com.milerio.android.terms;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.milerio.android.res.AppResources;

/**
 * Methods for persisting the user's acceptance of terms and conditions
 */
public class TermsPreferences {

    public static boolean isTosAccepted(final Context ctx) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The stored value is the current terms URL, so changing that resource invalidates earlier
        // acceptance.
        return prefs.getString("tos_version", "").equals(
                ctx.getString(AppResources.StringIds.commons_terms_of_service_url));
    }

    public static boolean isPrivacyPolicyAccepted(final Context ctx) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The privacy policy works the same way: acceptance is tied to the current policy URL
        // string.
        return prefs.getString("privacy_policy_version", "").equals(
                ctx.getString(AppResources.StringIds.commons_privacy_policy_url));
    }

    /**
     * Saves that the user accepted the current versions of terms and conditions and privacy policy
     * 
     * @param ctx
     *            the current application context {@link Context}
     */
    public static void saveAcceptedVersions(final Context ctx) {

        // Access user preferences
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        final SharedPreferences.Editor editor = prefs.edit();

        // Save TOS + PP versions
        editor.putString("tos_version", ctx.getString(
                AppResources.StringIds.commons_terms_of_service_url));
        editor.putString("privacy_policy_version", ctx.getString(
                AppResources.StringIds.commons_privacy_policy_url));
        // apply() writes asynchronously, but the in-memory values become visible to readers right
        // away.
        editor.apply();
    }
}
