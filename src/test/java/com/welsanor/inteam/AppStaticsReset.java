package com.welsanor.inteam;

import java.lang.reflect.Field;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Robolectric keeps one class loader (and so the app's static state) across the tests of a run,
 * while it builds a new Application for each test. The app's process-wide state that may be set
 * only once per process (AppModule.initialize and
 * Picasso.setSingletonInstance throw the second time) is cleared here before
 * each test's Application is created, as a fresh process would have it.
 * Registered in META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin.
 */
public class AppStaticsReset implements TestEnvironmentLifecyclePlugin {

    /** Before the first test nothing is set yet (and Picasso may not load before a main looper). */
    private static boolean applicationCreatedBefore;

    @Override
    public void onSetupApplicationState() {
        if (!applicationCreatedBefore) {
            applicationCreatedBefore = true;
            return;
        }
        clear("unnamed.AppModule", "initialized", false);
        clear("com.squareup.picasso.Picasso", "singleton", null);
    }

    private static void clear(String className, String fieldName, Object value) {
        try {
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot reset " + className + "." + fieldName, e);
        }
    }
}
