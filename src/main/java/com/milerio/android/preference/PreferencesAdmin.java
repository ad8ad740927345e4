/*
 * Coordinates importing and exporting the app's preferences through a lazily created single
 * instance. Filters added with addFilter each claim field names that no other filter holds.
 * Loading reads a PreferencesFile into a PropertyGroup and hands it to every filter's importFrom;
 * saving collects every filter's exportTo output into one group and writes it. The constructor
 * sets up a download file read by importPreferences and an app-specific export file written by
 * createExportFile, while loadPreferencesFile can point at any other path. Filters must be added
 * before loading or saving, since only registered filters take part.
 */
package com.milerio.android.preference;

import android.content.Context;
import android.widget.Toast;

import com.milerio.android.TApplication;
import com.milerio.android.res.AppResources.StringIds;
import com.milerio.android.terms.FileUtils;
import com.milerio.android.terms.MediaUtils;
import com.milerio.android.terms.PropertyGroup;
import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PreferencesAdmin {

	public interface PreLoadListener {
		void onPreLoad();
	};

	// member variables
	protected static Logger2 log = LoggerFactory.getLogger("TEC-IT Preferences");

	/**
	 * Set by the first getInstance call and never cleared; existingInstance returns null until
	 * then.
	 */
	private static PreferencesAdmin instance;

	private Context context;

	private String downloadPath, exportPath, importPath;
	private PreferencesFile downloadPrefs, exportPrefs, currentFile;
	private DefaultedPreferences settings;

	private PreLoadListener preLoadListener;
	
	private Set<String> fieldNames;
	private Map<String, PreferenceFilter> filters;

	protected PreferencesAdmin(final TApplication app, final DefaultedPreferences _settings) {
		context = app;

		String filename = app.getString(StringIds.commons_preference_file_name);
		downloadPath = FileUtils.getDownloadFile(filename).getAbsolutePath();
		log.trace("PreferencesAdmin.PreferencesAdmin: m_sFileDownload='%s'", downloadPath);

		try {
			// Falls back to the external file location when the app's own download file cannot be
			// resolved.
			exportPath = FileUtils.getAppDownloadFile(app, filename).getAbsolutePath();
		} catch (IOException io) {
			exportPath = FileUtils.getExternalFile(filename).getAbsolutePath();
		}
		log.trace("PreferencesAdmin.PreferencesAdmin: m_sFileExport='%s'", exportPath);

		// The import path starts equal to the export path; getPreferencesFile replaces it when
		// another path is loaded.
		importPath = exportPath;
		log.trace("PreferencesAdmin.PreferencesAdmin: m_sFileImport='%s'", importPath);

		downloadPrefs = PreferencesFile.create(app, downloadPath);
		exportPrefs = PreferencesFile.create(app, exportPath);

		settings = _settings;
		preLoadListener = null;
		filters = new HashMap<>();
		fieldNames = new HashSet<>();
	}

	public static PreferencesAdmin getInstance(final TApplication app, final DefaultedPreferences _settings) {
		if (instance == null) {
			// Later calls ignore their arguments and return the first instance.
			instance = new PreferencesAdmin(app, _settings);
		}

		return instance;
	}

	public static PreferencesAdmin existingInstance() {
		return instance;
	}

	public void addFilter(PreferenceFilter filter) throws PreferenceException {
		String filterName = filter.getName();
		// Duplicate names are rejected before any field is registered, so a failed add changes
		// nothing.
		if (filters.containsKey(filterName)) {
			throw new PreferenceException("Internal Exception: Preference filter with name '" + filterName + "' already exists.");
		}

		// If a field clashes this throws, and the filter is neither stored nor given settings and
		// context.
		registerFields(filterName, filter.getFieldNames());
		filters.put(filterName, filter);

		filter.setSettings(settings);
		filter.setContext(context);
	}

	public boolean importPreferences(final boolean isRename, final boolean showFeedback) {
		String path = downloadPrefs.getPath();

		// With isRename, a loaded file is moved from, say, prefs.xml to prefs.xml.imported, and
		// both paths are passed to the media scanner.
		String newPath = path + ".imported";
		boolean success = false;

		String msg = "";
		boolean fileExisted = downloadPrefs.exists();

		try {
			loadPreferences(downloadPrefs);
			if (isRename) {
				// Set before the move so an IOException from the rename still reports success,
				// because the preferences were already applied.
				success = true;
				FileUtils.moveFile(path, newPath);
				MediaUtils.scanFiles(context, new String[] { path, newPath });
			}

			success = true;
		} catch (PreferenceException e) {
			msg = e.getLocalizedMessage();
			log.warn("PreferencesAdmin.loadPreferences: NO Properties loaded:\n%s", msg);
		} catch (IOException e) {
			log.warn("PreferencesAdmin.loadPreferences: Could not rename preference file '%1$s' to '%2$s':\n%3$s", path, newPath, e.getLocalizedMessage());
		}

		// On failure, an error toast appears only when the download file existed and the exception
		// carried a message; a missing file gives no feedback.
		if (showFeedback) {
			if (success) {
				String text = context.getString(StringIds.commons_preferences_import_preferences_message, path);
				Toast.makeText(context, text, Toast.LENGTH_LONG).show();
			} else if (fileExisted && msg.length() > 0) {
				// Inform the user of any import failures.
				String text = context.getString(StringIds.commons_preferences_import_preferences_error, path, msg);
				Toast.makeText(context, text, Toast.LENGTH_LONG).show();
			}
		}
		return success;
	}

	public void loadPreferencesFile(String path) throws PreferenceException {
		loadPreferences(getPreferencesFile(path));
	}

	private void loadPreferences(PreferencesFile prefsDef) throws PreferenceException {
		log.trace("PreferencesAdmin.loadPreferences: IN");

		if (preLoadListener != null) {
			preLoadListener.onPreLoad();
		}
		PropertyGroup props = prefsDef.loadPreferences();
		// An empty group, including the one PreferencesFile returns after a read error or when no
		// section matches the product code, throws with the file's root name, so filters never
		// receive empty input.
		if (props.isEmpty()) {
			throw new PreferenceException(prefsDef.getRootName());
		}

		log.trace("PreferencesAdmin.loadPreferences: Properties loaded");
		if (!props.isEmpty()) {
			applyFilters(props, settings);
		}

		// Logs every stored key and flags those that no filter registered as missing.
		logFieldStatus(false);
		log.trace("PreferencesAdmin.loadPreferences: OUT");
	}

	public void createExportFile() throws PreferenceException {
		try {
			// Only creating the file can raise an IOException, which is rethrown as a
			// PreferenceException naming the path.
			FileUtils.createFile(exportPrefs.getPath(), false);
			savePreferences(exportPrefs);
		} catch (IOException e) {
			throw new PreferenceException("Cannot create the preference file '" + exportPrefs.getPath() + "'");
		}
	}

	public void savePreferences(PreferencesFile prefsDef) throws PreferenceException {
		log.trace("PreferencesAdmin.savePreferences: IN");

		PropertyGroup props = extractPreferences(settings);
		// An empty extraction writes nothing, but the root-name check below still runs.
		if (!props.isEmpty()) {
			prefsDef.savePreferences(props);
		}

		String rootName = prefsDef.getRootName();
		// Any non-empty root name left on the file counts as a failed save and is logged and
		// thrown.
		if (rootName != null && rootName.length() != 0) {
			String ex = String.format("PreferencesAdmin.savePreferences: Properties could not be saved:\n%s", prefsDef.getRootName());
			log.warn(ex);
			throw new PreferenceException(ex);
		}

		String path = exportPrefs.getPath();
		MediaUtils.scanFile(context, path);

		log.trace("PreferencesAdmin.savePreferences: OUT");
	}

	public void logFieldStatus(boolean onlyMissingProperties) {
		// Walks the stored keys, not the registered ones, so a registered field without a stored
		// value is never reported; with onlyMissingProperties set, only unregistered keys are
		// logged.
		for (String key : settings.getPreferences().getAll().keySet()) {
			if (!fieldNames.contains(key)) {
				log.error("+++ MISSING +++ '%s'", key);
			} else if (!onlyMissingProperties) {
				log.info("+++ FOUND   +++ '%s'", key);
			}
		}
	}

	private PreferencesFile getPreferencesFile(String path) {
		// The cached file is reused only when the path equals its stored path, which
		// PreferencesFile keeps in absolute form; any other path builds a new file and becomes
		// importPath.
		if (currentFile == null || !currentFile.getPath().equals(path)) {
			importPath = path;
			currentFile = PreferencesFile.create((TApplication) context, path);
		}

		return currentFile;
	}

	protected void applyFilters(PropertyGroup props, DefaultedPreferences target) throws PreferenceException {
		// Filters run in HashMap order, which is unspecified; the first importFrom failure ends
		// the loop and leaves earlier filters' changes in place.
		for (String filterName : filters.keySet()) {
			PreferenceFilter filter = filters.get(filterName);
			if (filter != null) {
				filter.importFrom(props, target);
			}
		}
	}

	protected PropertyGroup extractPreferences(final DefaultedPreferences source) {
		// All filters write into this one group; registerFields keeps their declared field names
		// disjoint.
		PropertyGroup props = new PropertyGroup();

		for (String filterName : filters.keySet()) {
			PreferenceFilter filter = filters.get(filterName);
			if (filter != null) {
				filter.exportTo(source, props);
			}
		}

		return props;
	}

	protected void registerFields(final String filterName, Set<String> names) throws PreferenceException {
		// Every name is checked before any is added, so a clash leaves fieldNames unchanged.
		for (String name : names) {
			if (fieldNames.contains(name)) {
				throw new PreferenceException("Internal Exception: Field name already exists: Filter: '" + filterName + "' Field Name:'" + name + "'");
			}
		}

		fieldNames.addAll(names);
	}

	public String getExportPath() {
		return exportPath;
	}
}
