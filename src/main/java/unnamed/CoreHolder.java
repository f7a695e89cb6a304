package unnamed;

import org.linphone.core.LinphoneCore;

import java.util.HashMap;
import java.util.Map;

/**
 * The SIP cores the app runs, by key. LinphoneManager puts its core here under DEFAULT_KEY when
 * it creates it, so code that must not start a core can look for a running one.
 */
public final class CoreHolder {

    public static final String DEFAULT_KEY = "default";

    private static final Map<String, LinphoneCore> cores = new HashMap<String, LinphoneCore>();

    private CoreHolder() {
    }

    public static synchronized void setCore(String key, LinphoneCore core) {
        if (core == null) {
            cores.remove(key);
        } else {
            cores.put(key, core);
        }
    }

    /** The core kept under key, or null. */
    public static synchronized LinphoneCore getCore(String key) {
        return cores.get(key);
    }
}
