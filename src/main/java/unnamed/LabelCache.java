package unnamed;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The custom SIP headers of the last call from each user (the caller's user agent, the web pages
 * to show while ringing, in progress and after the call, the alert info, the ringtone level), kept
 * per user name so the call screens can read them later. Secondary labels hold the caller's
 * descriptive headers (X-NC-Info-*). A missing header reads as "".
 */
public final class LabelCache {
    private static final LabelCache INSTANCE = new LabelCache();

    private final Map<String, Map<String, String>> labels = new HashMap<>();
    private final Map<String, Map<String, String>> secondaryLabels = new HashMap<>();

    private LabelCache() {
    }

    public static LabelCache getInstance() {
        return INSTANCE;
    }

    /** Stores the header's value for the user; a null value (header absent) removes it. */
    public synchronized void putLabel(String user, String name, String value) {
        put(labels, user, name, value);
    }

    public synchronized String getLabel(String user, String name) {
        Map<String, String> userLabels = labels.get(user);
        String value = userLabels != null ? userLabels.get(name) : null;
        return value != null ? value : "";
    }

    public synchronized void putSecondaryLabel(String user, String name, String value) {
        put(secondaryLabels, user, name, value);
    }

    private static void put(Map<String, Map<String, String>> store, String user, String name, String value) {
        Map<String, String> userLabels = store.get(user);
        if (userLabels == null) {
            userLabels = new LinkedHashMap<>();
            store.put(user, userLabels);
        }
        if (value == null) {
            userLabels.remove(name);
        } else {
            userLabels.put(name, value);
        }
    }
}
