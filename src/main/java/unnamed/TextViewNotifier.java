/*
 * Prepends each notified text as a new line at the top of a TextView, posting the change through
 * the given Handler so it runs on that Handler's thread; after notify("a") and then notify("b")
 * the view begins "b\na\n".
 */
package unnamed;

import android.os.Handler;
import android.widget.TextView;

import org.linphone.core.tutorials.TutorialNotifier;

public class TextViewNotifier extends TutorialNotifier {
	private Handler handler;
	private TextView textView;
	
	public TextViewNotifier(Handler h, TextView tv) {
		this.handler = h;
		this.textView = tv;
	}
	
	@Override
	public void notify(final String text) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				textView.setText(text + "\n" + textView.getText());
			}
		});
	}
}
