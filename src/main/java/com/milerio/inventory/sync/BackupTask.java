/*
 * Writes a timestamped copy of the inventory database into the inventory directory and reports
 * failure through a negative size. run names the file by the current time to the second and asks
 * DatabaseHelper for the copy only when no file of that name exists. It keeps the resulting size
 * in a field that getErrorMessage reads, so run must finish before the message is asked for.
 */
package com.milerio.inventory.sync;

import com.milerio.android.TApplication;
import com.milerio.android.activity.WelcomeActivity;
import com.milerio.inventory.R;
import com.milerio.inventory.android.activity.SynchronizeWizard;
import com.milerio.inventory.android.storage.DatabaseHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BackupTask extends WelcomeActivity.BackupTask {

    private File backupFile;
    private long backupSize;
    
    public BackupTask () {
        super();
    }

    /* (non-Javadoc)
     * @see com.milerio.android.activity.WelcomeActivity.BackupTask#run()
     */
    @Override
    public void run () {

        // prepare backup file
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        // The name changes only once per second, so two runs within the same second resolve to the
        // same file and the second run reuses it.
        backupFile = new File(SynchronizeWizard.inventoryDir+"/backup-"+df.format(new Date())+".dat");
        
        if (!backupFile.exists()) {
            
            // no backup file with this name yet
            backupFile.getParentFile().mkdirs();
            backupSize = DatabaseHelper.backupDatabase(super.getContext(), backupFile);
            TApplication.logInfo("Backup file "+backupFile.getName()+" size: "+backupSize);
            
        } else {
            // An existing file is not rewritten; its current length stands in as the backup size.
            backupSize = backupFile.length();
        }
    }

    /* (non-Javadoc)
     * @see com.milerio.android.activity.WelcomeActivity.BackupTask#getErrorMessage()
     */
    @Override
    public String getErrorMessage () {
        // A negative backupSize is the only failure signal; null means no error to show.
        return (backupSize<0)? 
                super.getContext().getString(R.string.welcome_activity_backup_failed, backupFile.getAbsolutePath()) 
              : null;
    }


    /* (non-Javadoc)
     * @see com.milerio.android.activity.WelcomeActivity.BackupTask#isCancelable()
     */
    @Override
    public boolean isCancelable () {
        // Both flags return false, declaring this task neither cancelable nor abortable.
        return false;
    }

    /* (non-Javadoc)
     * @see com.milerio.android.activity.WelcomeActivity.BackupTask#isAbortable()
     */
    @Override
    public boolean isAbortable () {
        return false;
    }

}
