package com.milerio.inventory.android.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.milerio.android.TApplication;
import com.milerio.android.db.SqliteConnection;
import com.milerio.commons.registry.ConnectionRegistry;
import com.milerio.inventory.android.ApplicationInventory;
import com.milerio.inventory.storage.TemplateStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseHelper extends SQLiteOpenHelper {

    // Target version for the database structure
    public static final int DB_VERSION = 10;

    public static final String DB_NAME = "database.db";

    // Writable database shared by all sessions
    private SQLiteDatabase database;

    /**
     * Constructor
     * 
     * @param context Context
     */
    public DatabaseHelper(Context context) {
        // Opening the writable database in the constructor runs onCreate or onUpgrade at once, and
        // the same handle is then shared by every session.
        super(context, DB_NAME, null, DB_VERSION);

        // Guarantee we use always the same instance
        database = getWritableDatabase();
    }

    /**
     * Implementation of the onCreate in SQLiteOpenHelper.
     * 
     * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Errors are logged and rethrown, so the helper does not record the database as created if
        // the schema build failed.
        try {
            // Create database
            SqliteConnection connection = new SqliteConnection(db);
            TemplateStore.upgradeSchema(connection, DB_VERSION);
            connection.flush();

        } catch (Exception e) {
            ApplicationInventory.logException("Error while creating database", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Implementation of the onUpgrade in SQLiteOpenHelper.
     * 
     * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase,
     *      int, int)
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        ApplicationInventory.logInfo("Update database from " + oldVersion + " to " + newVersion);

        try {
            // Upgrade database
            SqliteConnection connection = new SqliteConnection(db);
            // Passes the old version, not the new one, so that upgradeSchema can start from where
            // the stored schema is.
            TemplateStore.upgradeSchema(connection, oldVersion);
            connection.flush();
        } catch (Exception e) {
            ApplicationInventory.logException("Error while updating database", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Create a new connection on the shared database
     * 
     * @return ConnectionRegistry
     */
    public ConnectionRegistry openSession() {
        return new SqliteConnection(database);
    }

    /**
     * Make a deep copy of the database file
     * 
     * @param backupFile destination backup file
     * @return error code, -1 in case of error, 0 if database does not exist or size of database
     */
    public static long backupDatabase(Context context, File backupFile) {

        File database = context.getDatabasePath(DB_NAME);
        if (!database.exists()) {
            return 0;
        }

        InputStream srcStream = null;
        OutputStream destStream = null;
        try {
            srcStream = new FileInputStream(database);
            destStream = new FileOutputStream(backupFile);
            byte[] buffer = new byte[1024 * 32];
            // The loop copies 32 KiB chunks until read returns -1. A read of 0 bytes writes
            // nothing and continues.
            for (int len; (len = srcStream.read(buffer)) >= 0; destStream.write(buffer, 0, len))
                ;
            // These closes run before the length is returned; the finally block closes the streams
            // a second time on every path.
            srcStream.close();
            destStream.close();
            return database.length();
        } catch (Exception e) {
            TApplication.logException("Error during backup", e);
            return -1;
        } finally {
            if (srcStream != null) {
                try {
                    srcStream.close();
                } catch (Exception e) {
                    // Ignored
                }
            }
            if (destStream != null) {
                try {
                    destStream.close();
                } catch (Exception e) {
                    // Ignored
                }
            }
        }
    }
}
