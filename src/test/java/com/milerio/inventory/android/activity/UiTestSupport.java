package com.milerio.inventory.android.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.milerio.inventory.R;
import com.milerio.inventory.android.ApplicationInventory;
import com.milerio.stdio.android.service.StdIOLocalService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Shared set-up of the screen tests: the launcher start and the dialogs. */
class UiTestSupport {

    /**
     * Fails with a ClassCastException if the tests run under an application class other than
     * ApplicationInventory.
     */
    static ApplicationInventory app() {
        return (ApplicationInventory) RuntimeEnvironment.getApplication();
    }

    /** The intent the host starts: the manifest's MAIN/LAUNCHER activity of this package. */
    static Intent launcher() {
        ApplicationInventory app = app();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The assertion fails the test when the manifest declares no MAIN/LAUNCHER activity for
        // the package.
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        assertNotNull("no launcher activity", info);
        // The copy keeps the action, category and package, so the activity gets the same intent
        // the launcher would send.
        return new Intent(main).setClassName(app, info.activityInfo.name);
    }

    /** Starts the item list past the welcome tour, as after the first start. */
    static ItemsListActivity startItemsList() {
        ApplicationInventory app = app();
        // commit() writes synchronously, so the stored version code is in place before the
        // activity is built and reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("LAST_VERSION_CODE", app.getVersionCode()).commit();
        // The host hands the bound scanner service's binder to the list, as Android does.
        Intent bind = new Intent(app, StdIOLocalService.class);
        StdIOLocalService service = Robolectric.buildService(StdIOLocalService.class, bind).create().get();
        // Registered before the activity is built, so a bind made during setup() already finds the
        // service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StdIOLocalService.class), service.onBind(bind));
        ItemsListActivity activity = Robolectric.buildActivity(ItemsListActivity.class, launcher()).setup().get();
        // Runs the work that setup() left posted, so the list has finished starting before it is
        // returned.
        idle();
        return activity;
    }

    static void idle() {
        // Runs every task due now on the main looper; code under test posts work that would
        // otherwise stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the text into the list's search view. */
    static void search(ItemsListActivity list, String text) {
        // Assumes the search view is the panel's first child; any other layout fails this cast.
        SearchView view = (SearchView) ((ViewGroup) list.findViewById(R.id.fragment_itemslist_panel)).getChildAt(0);
        // Passing false only changes the text and does not submit the query.
        view.setQuery(text, false);
        idle();
    }

    /** The dialog shown by the dialog fragment with this tag (the app tags them by dialog id). */
    static AlertDialog dialog(FragmentActivity activity, String tag) {
        // Idles first because a dialog fragment's show transaction is committed asynchronously;
        // before it runs, the tag lookup finds nothing.
        idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("dialog " + tag, fragment);
        return (AlertDialog) fragment.getDialog();
    }

    static void press(AlertDialog dialog, int button) {
        // Throws a NullPointerException if the dialog has no button of that kind; idling
        // afterwards runs what the click posted.
        dialog.getButton(button).performClick();
        idle();
    }

    /** The first view of this type in the tree, depth first. */
    static <T extends View> T find(View view, Class<T> type) {
        // The root itself is tested first; the method returns null when nothing in the tree
        // matches.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // The loop condition also stops at leaf views, which have no children to visit.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
