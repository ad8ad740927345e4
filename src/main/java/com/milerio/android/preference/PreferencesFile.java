/*
 * Reads and writes preferences as XML through the XmlFileBase hooks. initialize maps tag names to
 * codes, readContent walks the root and passes each product section to a parser chosen by the
 * current mode, and writeContent emits a single section tagged with this device's code. Loading
 * fills the shared preferences group through recursive parseGroup calls for nested group and
 * setting tags; saving swaps in the caller's group and writes it back recursively with sorted
 * keys. resetState must run before a load, as create does, because a completed load leaves
 * loadingMode set and every later section is then skipped; a load also needs a non-null path so
 * that stateStore exists.
 */
package com.milerio.android.preference;

import android.content.Context;

import com.milerio.android.TApplication;
import com.milerio.android.terms.PropertyGroup;
import com.milerio.commons.device.DeviceInfo;
import com.milerio.commons.logger.Logger2;
import com.milerio.commons.storage.CachedFileState;
import com.milerio.commons.storage.XmlFileBase;
import com.milerio.commons.storage.XmlFileException;
import com.milerio.commons.storage.XmlFileBaseExt.SyncState;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import lombok.SneakyThrows;

/**
 * XML store for preferences. Each milerio_preferences section is tagged with a product code, and
 * only the section whose code matches the app's code is loaded.
 */
public class PreferencesFile extends XmlFileBase {

	/**
	 * Chooses how readContent treats a product section; MODE_INVALID, the starting value, is never
	 * counted as done, so it falls through to the loading parser via the default branch.
	 */
	private enum Mode {
		MODE_INVALID,
		MODE_LOADPREFERENCES,
		MODE_FINDPRODUCT,
	};

	// Static variables and methods.
	private static Logger2 log = PreferencesAdmin.log;

	// Member variables.
	private String path;
	private File file;
	/**
	 * Set once a section matching the product code has been parsed; in load mode it makes later
	 * sections be skipped.
	 */
	private boolean loadingMode;
	/**
	 * Set when find mode meets a section whose product code matches.
	 */
	private boolean found;
	/**
	 * Filled by loading and written by saving; setPreferences replaces this reference with the
	 * caller's group.
	 */
	private PropertyGroup preferences;

	private Mode mode;

	/**
	 * Built by setPath for each non-null path and used to record the synchronized state after a
	 * successful read.
	 */
	private CachedFileState stateStore;
	private DeviceInfo app;
	private Context context;

	protected PreferencesFile(final Context context, final DeviceInfo app) {
		super(log);

		this.context = context;
		this.app = app;
		stateStore = null;
		preferences = new PropertyGroup();
		mode = Mode.MODE_INVALID;
	}

	public static PreferencesFile create(final TApplication app, String path) {
		// TApplication serves as both the Context and the DeviceInfo, so one object supplies the
		// app code and the storage context.
		PreferencesFile prefs = new PreferencesFile(app, app);
		prefs.resetState();
		prefs.setPath(path);

		return prefs;
	}

	@Override
	protected void resetState() {
		loadingMode = false;
		found = false;

		super.resetState();
	}

	public PropertyGroup loadPreferences() {
		return loadPreferencesFrom(this.path);
	}

	public PropertyGroup loadPreferencesFrom(String fileName) {
		log.debug("PreferencesFile.loadPreferences: IN, File='%s'", fileName);

		PropertyGroup props;

		try {
			// Cleared first so that a file with no matching section yields an empty group; the
			// returned group is this object's own, not a copy.
			preferences.clear();

			setMode(Mode.MODE_LOADPREFERENCES);
			read(fileName);

			props = getPreferences();
			// Reached only when read succeeds; on XmlFileException a new empty group is returned
			// and the error is only logged, so callers detect failure by emptiness.
			stateStore.save(SyncState.Synchronized);
		} catch (XmlFileException e) {
			props = new PropertyGroup();

			logMessage("Error occurred: " + e.getMessage() + "\n");
		}

		log.debug("PreferencesFile.loadPreferences: OUT");
		return props;
	}

	public void savePreferences(PropertyGroup props) {
		savePreferencesTo(path, props);
	}

	public void savePreferencesTo(String path, PropertyGroup props) {
		log.debug("PreferencesFile.savePreferences: IN, File='%s'", path);
		try {
			// The caller's group becomes this file's preferences before writing, and write errors
			// are logged, not thrown.
			setPreferences(props);
			write(path);
		} catch (XmlFileException e) {
			logMessage("Error occurred: " + e.getMessage() + "\n");
		}

		log.debug("PreferencesFile.savePreferences: OUT");
	}

	// Overrides from XmlFileBase.

	@Override
	protected void initialize() {
		// Every parser and writer compares against these codes: 0 for the root, 1 for a product
		// section, 2 for a nested group, 3 for a single setting.
		registerCode("preference_file", 0);
		registerCode("milerio_preferences", 1);
		registerCode("group", 2);
		registerCode("setting", 3);
	}

	@Override
	protected int getRootCode() {
		return 0;
	}

	@Override
	protected double getAppVersion() {
		return 1.0;
	}

	@Override
	@SneakyThrows
	protected void readContent(XmlPullParser xpp) {
		log.debug("PreferencesFile.parseRoot: IN");
		try {
	        int event = xpp.getEventType();

			boolean loop = true;
	        // Walks the root's direct children; each child is consumed to its end by a parser or
	        // by skipElement, so the first END_TAG seen here closes the root.
	        while (loop && event != XmlPullParser.END_DOCUMENT) {
	        	event = xpp.next();

	        	switch (event) {
	        	case XmlPullParser.END_TAG:
	        		loop = false;
					break;
	        	case XmlPullParser.START_TAG:
	        		int code = lookupRootCode(xpp);

	        		Mode mode = getMode();
	        		// Once a mode's goal is met, such as a product being found or a section being
	        		// loaded, later milerio_preferences sections are skipped. Only the first
	        		// matching section is used.
	        		if (code == 1 && !isModeEnabled(mode)) { // MILERIO_PREFERENCES section
	        			switch (mode) {
	        			case MODE_FINDPRODUCT:
	        				parseFindProduct(xpp);
	        				break;
	        			case MODE_LOADPREFERENCES:
	        			default:
	        				parseProductSection(xpp);
	        				break;
	        			}
	        		} else {
	        			// Skip any other section(s).
	        			skipElement(xpp);
	        		}
	        		break;
	        	}
	        }
        }
        catch (XmlPullParserException x) {
        	// Parser and I/O errors become XmlFileException, which SneakyThrows lets escape
        	// although the method does not declare it.
        	throw new XmlFileException(x.getMessage(), x);
        }
        catch (IOException x) {
        	throw new XmlFileException(x.getMessage(), x);
        }

		log.debug("PreferencesFile.parseRoot: OUT");
	}

	@Override
	protected void writeContent(XmlSerializer xs) throws XmlFileException {
		writePreferences(xs);
	}

	// Privately used methods.

	private boolean isModeEnabled(Mode mode) {
		// A mode counts as done when find mode has found the product or load mode has loaded a
		// section; MODE_INVALID never counts.
		boolean enabled = false;

		switch (mode) {
		case MODE_INVALID:
			enabled = false;
			break;
		case MODE_FINDPRODUCT:
			enabled = isFound();
			break;
		case MODE_LOADPREFERENCES:
			enabled = isLoadingPreferences();
			break;
		}

		return enabled;
	}

	private void parseFindProduct(XmlPullParser xpp) throws XmlFileException {
		// Check whether the section belongs to the app's product code.

    	String attr = getAttribute(xpp, "product", "0");
    	int prodid;

		try {
			// A missing product attribute defaults to "0" and an unparsable one becomes 0, so
			// either matches only when the app code is 0.
			prodid = Integer.parseInt(attr);
		} catch (NumberFormatException e) {
			prodid = 0;
		}

    	if (prodid == app.getCode()) {
    		setFound(true);
    	}

		// The section body is skipped either way; find mode only records whether a match exists.
		skipElement(xpp);
	}

	private void parseProductSection(XmlPullParser xpp) throws XmlFileException {
		log.debug("PreferencesFile.parsePreferences: IN");
		int productid = 0;
		try {
	    	String sProduct = getAttribute(xpp, "product", "0");
	    	productid = Integer.parseInt(sProduct);
		} catch (NumberFormatException ignore) {
			// Ignore faulty product ID settings.
		}

    	// With app code 7, a section with product="7" is parsed into the shared group and sets
    	// loadingMode, so any later section, even another 7, is skipped.
    	if (productid == app.getCode()) {
    		// This is our section, so load it.
    		PropertyGroup props = getPreferences();
    		// Passed false so the product section needs no name attribute and its settings land
    		// directly in the top-level group.
    		parseGroup(xpp, props, false);

    		// We have loaded preferences for the current product and application (that is our own!).
    		setLoadingPreferences(true);
    	} else {
    		skipElement(xpp);
    	}
		log.debug("PreferencesFile.parsePreferences: OUT");
	}

	protected void parseGroup(XmlPullParser xpp, PropertyGroup group, boolean isGroupSection) throws XmlFileException {
		log.debug("PreferencesFile.parseGroup: IN");
		try {
			if (isGroupSection) {
		        // The group's name is only relevant using sub groups.
				String sName = getAttribute(xpp, "name", "");
				group.setName(sName);

				// A nested group without a name makes the whole read fail, and loadPreferencesFrom
				// then returns an empty group.
				if (group.getName().length() == 0) {
					throw new XmlFileException("Empty group name not allowed!");
				}
			}

			int type = xpp.getEventType();
			boolean loop = true;
	        // Each pass consumes one child to its end tag, so the next END_TAG seen closes this
	        // group.
	        while (loop && type != XmlPullParser.END_DOCUMENT) {
	        	type = xpp.next();

	        	switch (type) {
	        	case XmlPullParser.END_TAG:
	        		loop = false;
	        		break;

	        	case XmlPullParser.START_TAG:
	        		int code = lookupRootCode(xpp);

	        		if (code == 3) {
	        			parsePreference(xpp, group.getProperties());
	        		} else if (code == 2) {
	        			PropertyGroup subGroup = new PropertyGroup();
	        			parseGroup(xpp, subGroup, true);

	        			// Children are appended in document order; the index attribute that
	        			// writeGroup emits is not read back.
	        			group.addChild(subGroup);
	        		} else {
	        			// Skip any other section(s).
	        			skipElement(xpp);
	        		}
	        		break;
	        	}
	        }
        }
        catch (XmlPullParserException x) {
        	throw new XmlFileException(x.getMessage(), x);
        }
        catch (IOException x) {
        	throw new XmlFileException(x.getMessage(), x);
        }

		log.debug("PreferencesFile.parseGroup: OUT");
	}

	private void parsePreference(XmlPullParser xpp, Properties props) throws XmlFileException {
		log.debug("PreferencesFile.parsePreference: IN");
        String sName = getAttribute(xpp, "name", "");
		String sValue = "";

		// The content type may be mixed, so walk the events up to the end tag.
		try {
			int type = xpp.getEventType();
			boolean loop = true;
	        // The last TEXT event before the end tag becomes the value; a setting with no text
	        // keeps the empty string.
	        while (loop && type != XmlPullParser.END_DOCUMENT) {
	        	type = xpp.next();

	        	switch (type) {
	        	case XmlPullParser.END_TAG:
					loop = false;
	            	break;
	        	case XmlPullParser.TEXT:
	        		sValue = xpp.getText();
	        		break;
	        	}
	        }

			// Store the name/content pair as (global) preference.
			if (sName.length() > 0) {
				props.put(sName, sValue);
			}

			log.debug("PreferencesFile.parsePreference: NAME/VALUE='%1$s/%2$s'", sName, sValue);
		}
		catch (XmlPullParserException x) {
			throw new XmlFileException(x.getMessage(), x);
		}
		catch (IOException x) {
		throw new XmlFileException(x.getMessage(), x);
		}

		log.debug("PreferencesFile.parsePreference: OUT");
	}

	private void writePreferences(XmlSerializer xs) throws XmlFileException {
		log.debug("PreferencesFile.writePreferences: IN");
		try {
			String tag = nameForCode(1);
			xs.startTag(null, tag);

			// Tagged with the same device code that parseProductSection compares on load, so this
			// output loads back only for that code.
			String value = String.valueOf(app.getCode());
			xs.attribute(null, "product", value);

			writeGroup(xs, getPreferences(), 0, false);

			xs.endTag(null, tag);
		}
		catch (IllegalArgumentException e) {
			throw new XmlFileException(e.getMessage(), e);
		}
		catch (IllegalStateException e) {
			throw new XmlFileException(e.getMessage(), e);
		}
		catch (IOException e) {
			throw new XmlFileException(e.getMessage(), e);
		}

		log.debug("PreferencesFile.writePreferences: OUT");
	}

	protected void writeGroup(XmlSerializer xs,
			PropertyGroup group, int index, boolean isGroupSection) throws XmlFileException {
		log.debug("PreferencesFile.writeGroup: IN");
		try {
			String name = null;
			if (isGroupSection) {
		        // The group's name is only relevant using sub groups.
				name = nameForCode(2);
				xs.startTag(null, name);

				// Subgroups must carry a name because parseGroup rejects an empty one on load.
				if (group.getName() == null || group.getName().length() == 0) {
					throw new XmlFileException("A sub group may not have an empty name.");
				}

				xs.attribute(null, "name", group.getName());
				xs.attribute(null, "index", String.valueOf(index));
			}

			// Write the properties local to this group container.
			Properties props = group.getProperties();
			String[] keys = props.keySet().toArray(new String[0]);
			// Sorting keeps the order of settings the same between saves of equal data.
			Arrays.sort(keys);
			for (String key : keys) {
				writePreference(xs, key, props.getProperty(key));
			}

			// Descend and write any subgroups.
			for (int i = 0; i < group.getChildCount(); ++i) {
				PropertyGroup subGroup = group.getChild(i);
				writeGroup(xs, subGroup, i + 1, true);
			}

	    	if (isGroupSection) {
    			xs.endTag(null, name);
	    	}
        }
		catch (IOException e) {
			throw new XmlFileException(e.getMessage(), e);
		}

		log.debug("PreferencesFile.writeGroup: OUT");
	}

	private void writePreference(XmlSerializer xs, String name, String content)
			throws XmlFileException {
		log.debug("PreferencesFile.writePreference: IN");
		try {
			String tag = nameForCode(3);
			xs.startTag(null, tag);

			xs.attribute(null, "name", name);
	        xs.text(content);

	        xs.endTag(null, tag);
		}
		catch (IllegalArgumentException e) {
			throw new XmlFileException(e.getMessage(), e);
		}
		catch (IllegalStateException e) {
			throw new XmlFileException(e.getMessage(), e);
		}
		catch (IOException e) {
			throw new XmlFileException(e.getMessage(), e);
		}

		log.debug("PreferencesFile.writePreference: OUT");
	}

	// Getter & Setter methods.

	public boolean isFound() {
		return found;
	}

	private void setFound(boolean found) {
		this.found = found;
	}

	protected boolean isLoadingPreferences() {
		return loadingMode;
	}

	protected void setLoadingPreferences(boolean value) {
		loadingMode = value;
	}

	public PropertyGroup getPreferences() {
		return preferences;
	}

	protected void setPreferences(PropertyGroup preferences) {
		this.preferences = preferences;
	}

	public String getPath() {
		return path;
	}

	/**
	 * A non-null path is kept in absolute form, which getPreferencesFile compares against, and
	 * gets a new state store with its sync state reset.
	 */
	public void setPath(final String path) {
		if (path == null) {
			this.path = null;
			file = null;
			stateStore = null;
		} else {
			file = new File(path);
			this.path = file.getAbsolutePath();
			stateStore = new CachedFileState(context, "state_preferences.pref", file, log);
			stateStore.resetSyncState();
		}
	}

	public boolean exists() {
		if (path == null) {
			return false;
		}

		// Tests the stored path on each call rather than using the file field.
		File file = new File(path);
		return file.exists();
	}

	protected Mode getMode() {
		return mode;
	}

	protected void setMode(Mode value) {
		mode = value;
	}
}
