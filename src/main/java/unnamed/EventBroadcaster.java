/*
 * Process-wide singleton that sends each event to every registered Android Handler. Each Handler
 * gets its own Message, carrying a Bundle tagged with the event code.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

/**
 * EventBroadcaster dispatches events to all registered handlers.
 */
public class EventBroadcaster {
	
	private static EventBroadcaster instance;
	
	private ArrayList<Handler> listeners = new ArrayList<>();
	
	EventBroadcaster(){}
	
	public static EventBroadcaster getInstance() {
		if(instance == null) {
			instance = new EventBroadcaster();
		}
		
		return instance;
	}

	public void addListener(Handler listener) {
		if(!listeners.contains(listener))
			listeners.add(listener);
	}
	
	public void removeListener(Handler listener) {
		listeners.remove(listener);
	}
	
	public void notifyListeners(int what, Bundle data) {
		// The event code is written into the caller's own Bundle, and that same Bundle instance is
		// attached to every listener's Message.
		data.putInt("event", what);
		
		for(int i=0;i< listeners.size(); i++) {
			Message msg = Message.obtain();
			msg.setData(data);
			listeners.get(i).sendMessage(msg);
		}
	}
}
