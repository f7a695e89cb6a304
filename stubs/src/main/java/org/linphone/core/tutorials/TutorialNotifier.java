// Stands in for the linphone library's tutorials: prints what a tutorial reports.
package org.linphone.core.tutorials;

public class TutorialNotifier {
	public void notify(String s) {
		android.util.Log.i("TutorialNotifier", s);
	}
}
