// Stands in for the linphone library (LinphoneCore 3.x Java API): makes cores, addresses and
// credentials, and carries the log settings.
package org.linphone.core;

public class LinphoneCoreFactory {
	private static final LinphoneCoreFactory INSTANCE = new LinphoneCoreFactory();
	private static final String[] LEVELS = {"DEBUG", "TRACE", "MESSAGE", "WARNING", "ERROR", "FATAL"};
	private static volatile LinphoneLogHandler logHandler;
	static volatile boolean debugEnabled;
	static volatile String debugTag = "Linphone";
	private boolean logCollection;

	private LinphoneCoreFactory() {
	}

	public static LinphoneCoreFactory instance() {
		return INSTANCE;
	}

	public LinphoneCore createLinphoneCore(LinphoneCoreListener listener, String userConfig, String factoryConfig,
			Object userdata, Object context) throws LinphoneCoreException {
		if (listener == null) {
			throw new LinphoneCoreException("A core needs a listener");
		}
		return new LinphoneCore(listener);
	}

	public LinphoneAuthInfo createAuthInfo(String username, String password, String realm, String domain) {
		return new LinphoneAuthInfo(username, password, realm, domain);
	}

	public LinphoneAddress createLinphoneAddress(String address) throws LinphoneCoreException {
		return LinphoneAddress.parse(address);
	}

	public LinphoneAddress createLinphoneAddress(String username, String domain, String displayName) {
		return LinphoneAddress.create(username, domain, displayName);
	}

	public void setLogHandler(LinphoneLogHandler handler) {
		logHandler = handler;
	}

	public void setDebugMode(boolean enable, String tag) {
		debugEnabled = enable;
		if (tag != null) {
			debugTag = tag;
		}
	}

	/** The library gathers its logs in files for upload; this core keeps no log files, only the flag. */
	public void enableLogCollection(boolean enable) {
		logCollection = enable;
	}

	/** Debug and trace lines only in debug mode; everything to the log handler, else to android.util.Log. */
	static void log(int level, String message, Throwable e) {
		if (level <= LinphoneLogHandler.Trace && !debugEnabled) {
			return;
		}
		int index = Integer.numberOfTrailingZeros(level);
		String levelString = LEVELS[Math.min(index, LEVELS.length - 1)];
		LinphoneLogHandler handler = logHandler;
		if (handler != null) {
			handler.log(debugTag, level, levelString, message, e);
		} else {
			int priority = level >= LinphoneLogHandler.Error ? android.util.Log.ERROR
					: level == LinphoneLogHandler.Warning ? android.util.Log.WARN
					: level == LinphoneLogHandler.Info ? android.util.Log.INFO : android.util.Log.DEBUG;
			android.util.Log.println(priority, debugTag, e == null ? message : message + "\n" + android.util.Log.getStackTraceString(e));
		}
	}
}
