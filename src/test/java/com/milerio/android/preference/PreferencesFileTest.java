/*
 * Writes a settings tree holding an escaped property and one named child group, then reads it back
 * through a fresh PreferencesFile and checks the values, the child count, the child name and the
 * child property. It then rewrites the stored product attribute to the app code plus one. After
 * that, loading is expected to give an empty group and the admin import to throw
 * PreferenceException.
 */
package com.milerio.android.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.milerio.android.TApplication;
import com.milerio.android.terms.PropertyGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The settings file: its format and the product check (export and import: SettingsScreenTest). */
@RunWith(RobolectricTestRunner.class)
@Config(application = TApplication.class)
public class PreferencesFileTest {

    @Test
    public void fileKeepsGroupsAndSkipsOtherProducts() throws Exception {
        TApplication app = (TApplication) RuntimeEnvironment.getApplication();
        File file = new File(app.getCacheDir(), "settings.xml");

        PropertyGroup group = new PropertyGroup();
        // The value holds XML special characters, so the round trip shows they are escaped on save
        // and restored on load.
        group.getProperties().setProperty("A", "1 & <2>");
        PropertyGroup device = new PropertyGroup();
        device.setName("DEVICE0");
        device.getProperties().setProperty("PORT", "9100");
        group.addChild(device);
        PreferencesFile.create(app, file.getPath()).savePreferences(group);

        PropertyGroup loaded = PreferencesFile.create(app, file.getPath()).loadPreferences();
        assertEquals("1 & <2>", loaded.getProperties().getProperty("A"));
        assertEquals(1, loaded.getChildCount());
        assertEquals("DEVICE0", loaded.getChild(0).getName());
        assertEquals("9100", loaded.getChild(0).getProperties().getProperty("PORT"));

        // the same file written by another product holds nothing for this app
        String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Shifting the code by one gives a product that is not this app's.
        String foreign = xml.replace("product=\"" + app.getCode() + "\"", "product=\"" + (app.getCode() + 1) + "\"");
        // The replace must actually change the file; otherwise the foreign-product checks below
        // would run on the unchanged file. The XML text is the failure message.
        assertTrue(xml, !foreign.equals(xml));
        Files.write(file.toPath(), foreign.getBytes(StandardCharsets.UTF_8));
        assertTrue(PreferencesFile.create(app, file.getPath()).loadPreferences().isEmpty());
        try {
            PreferencesAdmin.getInstance(app, app.getPreferences()).loadPreferencesFile(file.getPath());
            fail("a foreign product's settings were imported");
        } catch (PreferenceException expected) {
        }
    }
}
