package com.milerio.commons.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.milerio.android.terms.ValueParsers;
import com.milerio.commons.logger.Logger2;
import com.milerio.commons.storage.XmlFileBaseExt.SyncState;

import java.io.File;

/**
 * This class caches the state of an external file (size, last modification time
 * and synchronization state) in a {@link SharedPreferences} object.
 */
public class CachedFileState {

  private File file;
  private Logger2 logger = null;

  private boolean initialized = false;
  private long fileSize = 0L;
  private long lastModified = 0L;
  private SyncState syncState = SyncState.NotSynchronized;

  private SharedPreferences preferences;

  /**
   * Constructor.
   * @param context the context
   * @param fileName the name used for the preference file holding the state
   * @param file a {@link File}
   * @param logger a {@link Logger2}
   */
  public CachedFileState(final Context context, final String fileName, final File file, final Logger2 logger) {
    setLogger(logger);
    setFile(file);

    if (context == null) {
      preferences = null;
    } else {
      String preferenceFileName = context.getPackageName() + "." + fileName;
      // Runs only with a context; the logger must then be non-null.
      logger.debug("CachedFileState: state file name='%s'", preferenceFileName);
      // Each package and fileName pair gets its own private preference file.
      preferences = context.getSharedPreferences(preferenceFileName, Context.MODE_PRIVATE);
    }
  }


  /**
   * Reads the current values of the values from the shared preferences object.
   */
  public void load() {
    if (preferences == null) {
      // No context is set -> so no state can be saved/read.
      return;
    }

    initialized = preferences.getBoolean("init", false);
    fileSize = preferences.getLong("size", 0L);
    lastModified = preferences.getLong("lastModified", 0L);
    // A missing or unknown name reads as NotSynchronized.
    String nameSyncState = preferences.getString("syncState", null);
    syncState = ValueParsers.parseEnum(SyncState.class, nameSyncState, SyncState.NotSynchronized);

    logger.debug("CachedFileState.read: initialized='%b'", initialized);
    logger.debug("CachedFileState.read: file size='%d'", fileSize);
    logger.debug("CachedFileState.read: last modified='%d'", lastModified);
    logger.debug("CachedFileState.read: synchronization state='%s'", syncState);
  }


  /**
   * Resets the synchronization state.
   */
  public void resetSyncState() {
    save(SyncState.NotSynchronized);
  }


  /**
   * Saves the values to the shared preferences object as long as a context
   * was set in the object creation.
   * @param syncState a {@link SyncState}
   */
  public void save(final SyncState syncState) {
    // Takes the file's size and time as they are now, not the values last loaded; the file must be
    // set.
    initialized = true;
    fileSize = file.length();
    lastModified = file.lastModified();
    this.syncState = syncState;

    // Without preferences the values live in memory only and are lost with this object.
    if (preferences == null) {
      // No context is set -> so no state can be saved/read.
      return;
    }


    final SharedPreferences.Editor preferenceEditor = preferences.edit();
    preferenceEditor.putBoolean("init", initialized);
    preferenceEditor.putLong("size", fileSize);
    preferenceEditor.putLong("lastModified", lastModified);
    preferenceEditor.putString("syncState", ValueParsers.enumName(this.syncState));
    // apply() writes asynchronously; the in-memory fields already show the new values.
    preferenceEditor.apply();

    logger.debug("CachedFileState.write: initialized='%b'", initialized);
    logger.debug("CachedFileState.write: file size='%d'", fileSize);
    // %tc prints the millisecond value as a date, unlike the %d used in load().
    logger.debug("CachedFileState.write: last modified='%tc'", lastModified);
    logger.debug("CachedFileState.write: synchronization state='%s'", this.syncState);
  }


  /**
   * Gets the cached value of the file size.
   * @return the file size in bytes
   */
  public long getFileSize() {
    return fileSize;
  }


  /**
   * Gets the cached value of last modified.
   * @return the time
   */
  public long getLastModified() {
    return lastModified;
  }


  /**
   * Gets the synchronization state.
   * @return a {@link SyncState}
   */
  public SyncState getSyncState() {
    return syncState;
  }

  /**
   * Sets a logger object.
   * @param logger a {@link Logger2}
   */
  public void setLogger(final Logger2 logger) {
    this.logger = logger;
  }


  /**
   * Sets the file to cache.
   * @param file a {@link File}
   */
  public void setFile(final File file) {
    this.file = file;
  }

}
