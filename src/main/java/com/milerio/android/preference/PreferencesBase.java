package com.milerio.android.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Base class for preferences classes, providing Android <code>SharedPreferences</code> 
 * wrapping and simplified access to storage operations such as <code>remove()</code> or 
 * <code>clearAll()</code>.</br>
 * All write operations are passed directly through to the underlying <code>SharedPreferences.Editor</code>. 
 * Therefore, all modifications must explicitely be written to the preferences file via <code>apply()</code> 
 * or <code>commit()</code>.</br>
 * For all this subclasses must simply use getPreferences() or getEditor().</br>
 * The class supports an auto-commit mode. If that is active, all modifications are 
 * immediately committed.
 * @see BasePreferences
 * @see SharedPreferences
 * @see SharedPreferences.Editor
 */
public class PreferencesBase {

	//---------------------------------------------------------------------------
	// Constants: none
	

	//---------------------------------------------------------------------------
	// members
	
	/**
	 * If <code>true</code>, modifications are commited directly after each edit operation.
	 */
	private boolean autoCommit;


	/**
	 * Current preference object.
	 */
	private SharedPreferences preferences;
	
	/**
	 * Current editor object for preference object.
	 */
	private SharedPreferences.Editor editor;
	
	
	/**
	 * Application context of this preference.
	 */
	private Context appContext;
	
	
	//---------------------------------------------------------------------------
	// Constructors
	
	/**
	 * Constructor which uses the default shared preferences.</br>
	 * Unless auto-commit is active, <code>commit()</code> or <code>apply()</code> must be called to write the preferences.
	 * @param context Application or Activity context (only its application context is kept)
	 * @param autoCommit Activates auto-commit after each edit operation.
	 */
	protected PreferencesBase(Context context, boolean autoCommit) {
		// Passing null selects the default shared preferences in the main constructor.
		this(context, null, autoCommit);
	}

	/**
	 * Constructor with preselected shared preference.</br>
	 * Unless auto-commit is active, <code>commit()</code> or <code>apply()</code> must be called to write the preferences.
	 * @param context Application or Activity context (only its application context is kept)
	 * @param sharedPrefs Preselected shared preference, or <code>null</code> for the default shared preferences
	 * @param autoCommit Activates auto-commit after each edit operation.
	 */
	protected PreferencesBase(Context context, SharedPreferences sharedPrefs, boolean autoCommit) {
	    // Only the application context is kept, so this object does not hold an Activity alive.
	    this.appContext = (context == null) ? null : context.getApplicationContext();
		if (sharedPrefs == null) {
			// Uses the passed context, not appContext; a null context fails here.
			this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
		} else {
			this.preferences = sharedPrefs;
		}
		// set auto commit mode
		setAutoCommit(autoCommit);
		// Editor is created lazily by getEditor so reads alone never open one.
		editor = null;
	}

	
	//---------------------------------------------------------------------------
	// Common preference metods 
	
	/**
	 * Delegates call to preference - <code>contains(String key)</code> method.
	 * @param key Requesting Key.
	 * @return <code>true</code> if a value to given key exists in preferences.
	 * @see SharedPreferences#contains(String)
	 */
	public final boolean contains(String key) {
		return this.preferences.contains(key);
	}

	/**
	 * See {@link SharedPreferences.Editor#apply}.</br>
	 * No effect if there are no pending edits.
	 */
	public void apply() {
		if (this.editor != null) {
			// apply writes asynchronously and reports no result; resetting the editor starts a new
			// batch.
			this.editor.apply();
			this.editor = null;
		}
	}
	/**
	 * See {@link SharedPreferences.Editor#commit}.</br>
	 * No effect if there are no pending edits.
	 * @return If there are pending edits, return value of 
	 * <code>SharedPrefernces.Editor.commit()</code>, <code>false</code> 
	 * otherwise.
	 */
	public boolean commit() {
		// False also when nothing was pending, so false does not always mean a failed write.
		boolean bReturn = false;
		if (this.editor != null) {
			bReturn = this.editor.commit();
			this.editor = null;
		}
		return bReturn;
	}

	//---------------------------------------------------------------------------
	// Public methods

	/**
	 * Remove preference entry by its key value.</br>
	 * Note, that this operation does not fail if the key does not exist in the preference store.
	 * @param key Key of the entry that has to be deleted.
	 * @return In case of auto-commit, return value of <code>SharedPreferences.commit()</code>. 
	 * In the other case, <code>true</code> is returned always.
	 * @see SharedPreferences.Editor#remove(String)
	 */
	public boolean remove(String key) {
		getEditor().remove(key);
		return commitIfAutoCommit();
	}
	
	/**
	 * Remove all preference entries.</br> 
	 * Note, that this operation does not fail if the preference store is empty.
	 * @return In case of auto-commit, return value of <code>SharedPreferences.commit()</code>. 
	 * In the other case, <code>true</code> is returned always.
	 * @see SharedPreferences.Editor#clear()
	 */
	public boolean clearAll() {
		getEditor().clear();
		return commitIfAutoCommit();
	}

	/**
	 * Delegates call to default {@link SharedPreferences#getAll} method to get 
	 * amount of stored preferences.
	 * @return Count of stored preferences
	 */
	public int count() {
		// Counts committed entries only; pending edits are not included.
		return this.preferences.getAll().size();
	}

	/**
	 * If auto-commit mode is active, the pending modifications are committed. 
	 * @return The return value of <code>commit()</code> or <code>true</code>, 
	 * if auto-commit is disabled.
	 */
	protected boolean commitIfAutoCommit() {
		// In manual mode true means only that the edit was queued.
		return this.autoCommit ? commit() : true;
	}
	
	
	//---------------------------------------------------------------------------
	// Getter / Setter

	/**
	 * @param autoCommit If <code>true</code>, auto-commit mode is enabled, otherwise disabled.
	 */
	public void setAutoCommit(boolean autoCommit) {
		this.autoCommit = autoCommit;
	}
	
	/**
	 * @return Application context of the preferences object, or <code>null</code> 
	 * if no context was given.
	 * @see Context#getApplicationContext()
	 */
	public final Context getContext() {
        return this.appContext;
	}

	/**
	 * @return SharedPreferences object supported by the class.
	 */
	public final SharedPreferences getPreferences() {
		return this.preferences;
	}

	/**
	 * Returns the <code>SharedPreferences.Editor</code> object of the current SharedPreferences-object.
	 * @return Reference to the current SharedPreferences-Editor.
	 */
	public final SharedPreferences.Editor getEditor() {
		if (this.editor == null) {
			// All writes share this editor until commit or apply, which batches them.
			this.editor = this.preferences.edit();
		}
		return this.editor;	
	}
	
}
