// Stands in for the linphone library (LinphoneCore 3.x Java API): receives the core's log lines.
package org.linphone.core;

public interface LinphoneLogHandler {
	int Debug = 1;
	int Trace = 2;
	int Info = 4;
	int Warning = 8;
	int Error = 16;
	int Fatal = 32;

	void log(String loggerName, int level, String levelString, String msg, Throwable e);
}
