package com.milerio.android.terms;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;

/**
 * Helpers for the action bar and activity navigation
 */
public class ActionBarHelper {

    /**
     * Calls go through this interface so that the way home-up is set can be swapped in one place.
     */
    private static final HomeUpSetter homeUpSetter = new ActionBarHomeUpSetter();

    /**
     * Enables Home-Up button in the current {@link ActionBar}
     * 
     * @param activity
     *            The {@link Activity}
     */
    public static void enableHomeUp(Activity activity) {
        homeUpSetter.setHomeUp(activity, true);
    }

    /**
     * Starts an activity by clearing top of the activity back stack
     * 
     * @param calling
     *            the calling {@link Activity activity}
     * @param clzz
     *            the target activity {@link Class<? extends Activity> class}.
     * @see Intent#FLAG_ACTIVITY_CLEAR_TOP
     */
    public static void startActivityClearTop(Activity calling, Class<? extends Activity> clzz) {

        // CLEAR_TOP finishes the activities above an existing instance of the target; the caller
        // is finished too.
        Intent intent = new Intent(calling, clzz);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        calling.startActivity(intent);
        calling.finish();
    }

    private static interface HomeUpSetter {

        void setHomeUp(Activity activity, boolean enabled);
    }

    private static class ActionBarHomeUpSetter implements HomeUpSetter {

        @Override
        public void setHomeUp(Activity activity, boolean enabled) {

            ActionBar actionBar = activity.getActionBar();
            if (null == actionBar) {
                // Throws instead of ignoring the call, so activities without an action bar fail
                // loudly.
                throw new NullPointerException("No action bar available!");
            }
            actionBar.setDisplayHomeAsUpEnabled(enabled);
        }
    }
}
