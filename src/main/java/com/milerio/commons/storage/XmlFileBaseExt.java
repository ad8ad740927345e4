package com.milerio.commons.storage;

import android.content.Context;

import com.milerio.android.terms.FileUtils;
import com.milerio.commons.logger.Logger2;

import java.io.File;
import java.io.IOException;

/**
 * <p>
 * This class is extension of {@link XmlFileBase}. The difference are the
 * internal file handling methods.
 * </p>
 * <p>
 * Instead of using a local location of the given filename the internal and
 * external files and a cached state is used to handle this.
 * </p>
 */
public abstract class XmlFileBaseExt extends XmlFileBase {

	/**
	 * Stays null until applyFileName() is called with a name; synchronizeFile() needs both files
	 * and the cached state set.
	 */
	private File externalFile;

	private File internalFile;

	private Context context;

	private String fileName;

	private CachedFileState cachedState;

	/**
	 * Set after a sync and cleared after a read, so a sync asks for one re-read.
	 */
	private boolean syncPending;

	/**
	 * Enumeration of the state of synchronization.
	 *
	 */
	public enum SyncState {
		/**
		 * Not synchronized.
		 */
		NotSynchronized,
		/**
		 * Not applicable.
		 */
		NotApplicable,
		/**
		 * Synchronized.
		 */
		Synchronized
	}

	/**
	 * Constructor.
	 *
	 * @param context   the context
	 * @param file      the file name (only logged)
	 * @param fileName  the name used for storing the cached file state
	 * @param logger    a {@link Logger2}
	 */
	protected XmlFileBaseExt(final Context context, final String file, final String fileName, final Logger2 logger) {
        super(logger);
        this.context = context;
		this.fileName = fileName;
		cachedState = null;
		syncPending = false;
		logger.trace("LIC: XMLFileBaseExt: file name='%s'", file);
	}

	/**
	 * Method used to synchronize the file and saves the synchronized state. If the
	 * external file is not changed no synchronization is done.
	 *
	 * @return the synchronization state as {@link SyncState} after the sync
	 * @throws IOException
	 *             if a file I/O problem occurred
	 */
	public SyncState synchronizeFile() throws IOException {
	    String externalFileAbsolutePath = externalFile.getAbsolutePath();
	    
		logMessage("LIC: XMLFileBaseExt.synchronizeFile: IN");
		logFormatted("LIC: XMLFileBaseExt.synchronizeFile: internal='%s'", internalFile.getAbsolutePath());
		logFormatted("LIC: XMLFileBaseExt.synchronizeFile: external='%s'", externalFileAbsolutePath);

		if (isExternalFileChanged()) {
			// if the external file is changed a synchronization is needed
			SyncState state = performSync();
			// Gives the external file a new time, which differs from the stored one, so until the
			// next save() the file still looks changed.
			externalFile.setLastModified(System.currentTimeMillis());
			// save() takes the size and time after the line before, so a later check finds them
			// equal and skips the sync.
			cachedState.save(state);
			markChanged();
		} else {
			logMessage("LIC: XMLFileBaseExt.synchronizeFile: external file not changed");
		}

		return getSyncState();
	}

	/**
	 * Do the actual synchronization and return the synchronization state object.
	 *
	 * @return the synchronization state object
	 * @throws IOException
	 *             if a file I/O problem occurred
	 */
	protected SyncState performSync() throws IOException {
		// Copy external file to internal file.
		copyFile();
		logMessage("LIC: XMLFileBaseExt.synchronizeFile: file synchronized.");
		return SyncState.Synchronized;
	}

	/**
	 * Method to copy the external file to the internal file.
	 *
	 * @throws IOException
	 *             if a file I/O problem occurred
	 */
	protected void copyFile() throws IOException {
		FileUtils.copyFile(externalFile, internalFile);
	}

	/**
	 * Method to delete the internal file.
	 */
	protected void deleteInternalFile() {
		if (hasInternalFile()) {
			// try to delete the internal file.
			logMessage("LIC: XMLFileBaseExt.deleteFiles: try to delete internal file.");
			if (!internalFile.delete()) {
				logWarning("Could not delete internal file '%s'.", internalFile.getAbsolutePath());
			}
		}
	}

	@Override
	public void read(String filePath) throws XmlFileException {
		super.read(filePath);
		// A read that succeeds marks the content as current; on an exception the pending flag is
		// kept.
		clearChanged();
	}

	/**
	 * @return TRUE if any file is present
	 */
	protected boolean hasAnyFile() {
		return hasInternalFile() || hasExternalFile();
	}

	/**
	 * @return TRUE if a filepath was specified and the file exists
	 */
	public boolean hasExternalFile() {
		return (externalFile != null) && externalFile.exists();
	}

	/**
	 * @return TRUE if a filepath was specified and the file exists internally
	 */
	public boolean hasInternalFile() {
		return (internalFile != null) && internalFile.exists();
	}

	/**
	 * The method tries to detect if the external file is available and if it has
	 * changed.<br>
	 * It uses the cached state and the file status to decide if a synchronization
	 * is needed.
	 *
	 * @return true, if a synchronization is needed
	 */
	protected boolean isExternalFileChanged() {

		boolean changed = false;

		if (hasExternalFile()) {
			boolean hasInternal = hasInternalFile();
			// With NotApplicable the external file is never taken as changed, whatever its size or
			// time.
			boolean applicable = cachedState.getSyncState() != SyncState.NotApplicable;
			boolean sizeChanged = externalFile.length() != cachedState.getFileSize();
			boolean dateChanged = externalFile.lastModified() != cachedState.getLastModified();

			// Check if there are changed conditions.
			if (applicable) {
				logMessage("LIC: XMLFileBaseExt.isExternalFileChanged: File applicable.");
				if (!hasInternal) {
					logMessage("LIC: XMLFileBaseExt.isExternalFileChanged: No internal file.");
				} else if (sizeChanged) {
					logMessage("LIC: XMLFileBaseExt.isExternalFileChanged: Size changed.");
				} else if (dateChanged) {
					logMessage("LIC: XMLFileBaseExt.isExternalFileChanged: Date changed.");
				}
			}

			changed = (applicable && (!hasInternal || sizeChanged || dateChanged));

		} else {
			logMessage("LIC: XMLFileBaseExt.isExternalFileChanged: No external file.");
		}

		return changed;
	}

	/**
	 * Gets the path of the external file.
	 *
	 * @return the path of the external file
	 */
	protected String getExternalPath() {
		return externalFile == null ? null : externalFile.getAbsolutePath();
	}

	/**
	 * Gets the path of the internal file.
	 *
	 * @return the path of the internal file
	 */
	@SuppressWarnings("WeakerAccess")
	public String getInternalPath() {
		return internalFile == null ? null : internalFile.getAbsolutePath();
	}

	/**
	 * Set all parameters to use a given name as file (path) for internal and
	 * external files.<br>
	 * This method also secures to use same file names for external and
	 * internal files.
	 *
	 * @param fileName the file name to use
	 */
	protected void applyFileName(final String fileName) {
		logFormatted("LIC: XMLFileBaseExt.applyFileName: file name='%s'", fileName);
		if (fileName == null) {
			externalFile = null;
			internalFile = null;
			cachedState = null;

		} else {
		    externalFile = FileUtils.getDownloadFile(fileName);
		    internalFile = FileUtils.getInternalFile(context, fileName);

		    // Create the cached state.
		    cachedState = new CachedFileState(context, this.fileName, externalFile, logger);

		    // Loaded right away so the first change check compares against the stored state rather
		    // than zeros.
		    cachedState.load(); // Load the state immediately
		}
	}

	/**
	 * @return {@code true}, if the content needs to be re-scanned of re-parsed
	 */
	public boolean needsSynchronization() {
		// Calls isExternalFileChanged(), which needs the cached state whenever the external file
		// exists.
		return syncPending || isExternalFileChanged();
	}

	/**
	 * Marks this content as changed.<br>
	 * Forces re-scan/re-parse on next call of {@link #needsSynchronization()}
	 */
	protected void markChanged() {
		syncPending = true;
	}

	/**
	 * Marks this content as unchanged.<br>
	 * Avoids re-scan/re-parse on next call of {@link #needsSynchronization()}
     * until it was forced by the change of the external file timestamp and size.
	 */
	public void clearChanged() {
		syncPending = false;
	}

	/**
	 * Get the state of the synchronization.
	 *
	 * @return one of {@link SyncState} states
	 */
	public SyncState getSyncState() {
		// With no file name applied the state is NotApplicable.
		return cachedState == null ? SyncState.NotApplicable : cachedState.getSyncState();
	}

}
