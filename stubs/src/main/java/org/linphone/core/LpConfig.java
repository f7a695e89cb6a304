// Stands in for the linphone library (LinphoneCore 3.x Java API): the core's section/key settings,
// kept in memory.
package org.linphone.core;

import java.util.HashMap;
import java.util.Map;

public class LpConfig {
	private final Map<String, String> values = new HashMap<>();

	LpConfig() {
	}

	public synchronized void setInt(String section, String key, int value) {
		values.put(section + "/" + key, String.valueOf(value));
	}

	public synchronized void setBool(String section, String key, boolean value) {
		values.put(section + "/" + key, value ? "1" : "0");
	}
}
