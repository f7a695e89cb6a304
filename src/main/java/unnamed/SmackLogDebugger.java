package unnamed;

import org.jivesoftware.smackx.debugger.android.AndroidDebugger;

/**
 * Debugger to redirect Smack's logging into the app log.
 */
public class SmackLogDebugger extends AndroidDebugger {
    @Override
    protected void log(String logMessage) {
        Logger2.forTag("SMACK").b(logMessage);
    }
    protected SmackLogDebugger() {
        super(null, null, null);
    }
}
