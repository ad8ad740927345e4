package com.milerio.stdio.android;

import android.content.Context;

import com.milerio.stdio.PlatformCharacteristics;

import java.lang.reflect.Field;

/**
 * Installs the app's AndroidPlatform (as ApplicationInventory.onCreate does) for one test, and puts
 * back the platform another test may have set: PlatformCharacteristics is a process-wide singleton.
 */
public final class TestPlatform {

    private static Object previous;

    public static void install(Context context) throws ReflectiveOperationException {
        Field field = instanceField();
        previous = field.get(null);
        field.set(null, null);
        PlatformCharacteristics.initialize(new AndroidPlatform(context));
    }

    public static void restore() throws ReflectiveOperationException {
        instanceField().set(null, previous);
    }

    private static Field instanceField() throws NoSuchFieldException {
        Field field = PlatformCharacteristics.class.getDeclaredField("instance");
        field.setAccessible(true);
        return field;
    }
}
