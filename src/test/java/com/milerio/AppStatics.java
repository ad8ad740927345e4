package com.milerio;

import com.milerio.android.EncodedValueStore;
import com.milerio.android.permission.PermissionConfiguration;
import com.milerio.android.preference.PreferencesAdmin;
import com.milerio.inventory.android.storage.DatabaseSession;
import com.milerio.inventory.android.storage.InventoryTemplate;
import com.milerio.stdio.PlatformCharacteristics;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;

/**
 * Clears the app's process-wide instances before each test's application is made. Robolectric keeps
 * statics across the tests of one sandbox, while the app sets these once per process (a second
 * PlatformCharacteristics.initialize or PermissionConfiguration.create throws). Registered in
 * META-INF/services as a Robolectric plugin, so it runs for every test.
 */
public class AppStatics implements TestEnvironmentLifecyclePlugin {

    private static final Class<?>[] HOLDERS = { PlatformCharacteristics.class, PermissionConfiguration.class,
            EncodedValueStore.class, PreferencesAdmin.class, DatabaseSession.class, InventoryTemplate.class };

    @Override
    public void onSetupApplicationState() {
        clear(HOLDERS);
    }

    /** Drops the instance each of these classes holds, as a new process would start. */
    public static void clear(Class<?>... types) {
        try {
            for (Class<?> type : types) {
                // Every listed class must declare a field named instance; a missing one stops the
                // loop with IllegalStateException and leaves later classes uncleared.
                Field f = type.getDeclaredField("instance");
                f.setAccessible(true);
                // The null receiver is valid only because the field is static.
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
