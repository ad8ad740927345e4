/*
 * Runs WelcomeActivity in two ways: after an upgrade, where a backup of the database must be
 * written before the last page may finish the tour, and with "backup-finished" set, where the last
 * page finishes it at once.
 */
package com.milerio.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.viewpager.widget.ViewPager;

import com.milerio.android.res.AppResources;
import com.milerio.inventory.android.ApplicationInventory;
import com.milerio.inventory.android.activity.ItemsListActivity;
import com.milerio.inventory.android.activity.SynchronizeWizard;
import com.milerio.inventory.android.storage.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;

/** The welcome tour: database backup, swiping to the end, back to the item list. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void tourBacksUpTheDatabaseAndReturnsToTheList() throws Exception {
        ApplicationInventory app = (ApplicationInventory) RuntimeEnvironment.getApplication();
        // an upgrade: the database of the earlier version is there
        new DatabaseHelper(app).getWritableDatabase().close();
        // The count before the tour lets the check below demand exactly one new backup file,
        // whatever earlier tests left in the folder.
        int backupsBefore = backups().length;
        Intent intent = new Intent(app, WelcomeActivity.class).putExtra("main-activity", ItemsListActivity.class.getName());
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class, intent).setup();
        WelcomeActivity activity = controller.get();
        ViewPager pager = activity.findViewById(AppResources.IdRes.activity_welcome_pager);
        // Index of the last page, the one that ends the tour.
        int last = pager.getAdapter().getCount() - 1;

        // the wait page: the tour ends only once the backup has finished
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            // Moving away and back makes each pass a fresh change to the last page; the loop
            // allows 200 passes of 25 ms, idling the main looper so the end of the backup can be
            // handled.
            pager.setCurrentItem(last - 1);
            pager.setCurrentItem(last);
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        // The finished tour stores the current version code under LAST_VERSION_CODE and starts the
        // activity named by the "main-activity" extra.
        assertEquals(app.getVersionCode(), PreferenceManager.getDefaultSharedPreferences(app).getInt("LAST_VERSION_CODE", 0));
        assertEquals(ItemsListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        File[] backups = backups();
        assertEquals(backupsBefore + 1, backups.length);
        long size = app.getDatabasePath(DatabaseHelper.DB_NAME).length();
        // A non-empty database keeps the size comparison below from passing with two empty files.
        assertTrue(size > 0);
        // Sorting by path puts the backup with the greatest name last, and that file must match
        // the database size.
        Arrays.sort(backups);
        assertEquals(size, backups[backups.length - 1].length());
    }

    private static File[] backups() {
        File[] files = new File(SynchronizeWizard.inventoryDir).listFiles((dir, name) -> name.startsWith("backup-"));
        // listFiles gives null when the folder does not exist, counted here as no backups.
        return files == null ? new File[0] : files;
    }

    @Test
    public void tourFromTheSettingsNeedsNoBackup() {
        ApplicationInventory app = (ApplicationInventory) RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, WelcomeActivity.class).putExtra("backup-finished", true);
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
        ViewPager pager = activity.findViewById(AppResources.IdRes.activity_welcome_pager);
        // On the first page the activity keeps running; reaching the last page finishes it without
        // any wait.
        assertFalse(activity.isFinishing());
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        assertTrue(activity.isFinishing());
    }
}
