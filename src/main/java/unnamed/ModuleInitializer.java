package unnamed;

import android.content.Context;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Installs the app's modules when the process starts (FrsipApplication.initModules, before the
 * loggers are planted): each module is set up once with the application context and kept, so
 * that later code can look it up by its class.
 */
public final class ModuleInitializer {

    /** A part of the app that is set up once at process start. */
    public interface Module {
        void onInstall(Context appContext);
    }

    private static final Map<Class<? extends Module>, Module> installed = new LinkedHashMap<>();

    private ModuleInitializer() {
    }

    public static synchronized void install(Context context, Module... modules) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        for (Module module : modules) {
            // A module installs once per process, however often the application asks.
            if (installed.containsKey(module.getClass())) {
                continue;
            }
            module.onInstall(appContext);
            installed.put(module.getClass(), module);
        }
    }

    public static synchronized <T extends Module> T get(Class<T> moduleClass) {
        return moduleClass.cast(installed.get(moduleClass));
    }

    public static synchronized Map<Class<? extends Module>, Module> getInstalled() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(installed));
    }
}
