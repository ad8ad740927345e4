package com.milerio.inventory.android.storage;

import android.content.Context;

import com.milerio.android.TApplication;
import com.milerio.android.db.SqliteConnection;
import com.milerio.inventory.model.ItemSource.ItemHolder;
import com.milerio.inventory.model.Template;
import com.milerio.inventory.storage.TemplateRecord;
import com.milerio.inventory.storage.TemplateStore;

public class DatabaseSession extends TemplateStore {

    /**
     * One helper, and so one shared writable database, is used by all sessions. Its lazy creation
     * is not synchronized.
     */
    private static DatabaseHelper instance;

    /**
     * Creates a database session from the data given by the DatabaseHelper.<br>
     * This database helper is a singleton.<br>
     * 
     * @param context Context
     */
    protected DatabaseSession(Context context) {
        super(null);
        if (instance == null)
            instance = new DatabaseHelper(context);
        setDatabase(instance.openSession());
    }

    @Override
    public SqliteConnection getDatabase() {
        return (SqliteConnection) super.getDatabase();
    }

    /**
     * Creates the template in the store.
     * <p>
     * When an argument is given, the created template becomes the current template.
     * 
     * @throws Exception on storage errors
     */
    @Override
    public TemplateRecord newInstance(Template template, Object key) throws Exception {
        TemplateRecord created = super.newInstance(template, key);
        // With no argument, the template is only stored; with an argument, it also replaces the
        // template of the InventoryTemplate singleton.
        if (key == null) {
            return created;
        }

        // Preload complete instance
        InventoryTemplate.getInstance(null).setTemplate(created);

        return created;
    }

    /**
     * True commits through flush and false discards through refresh. Failures are logged and never
     * thrown.
     */
    public void finishTransaction(boolean isCommit) {
        try {
            if (isCommit) {
                super.flush();
            } else {
                super.refresh();
            }
        } catch (Exception e) {
            logError("Error while " + (isCommit ? "committing" : "rollbacking"), e);
        }
    }

    protected void logError(String message, Throwable exception) {
        TApplication.logException(message, exception);
    }

    @Override
    @SuppressWarnings("rawtypes")
    public ItemHolder register(Template template, Object key) throws Exception {
        return newInstance(template, key);
    }

    /**
     * Closes the database session.<br>
     * Normally should not be needed to call this, because the DatabaseHelper ensures that only one
     * instance per application exists.
     */
    @Override
    public void close() {
        try {
            super.close();
        } catch (Exception e) {
            logError("Error while closing the connection", e);
        }
    }
}
