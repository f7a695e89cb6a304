// Stand-in for the old LibVLC Android API's EventHandler (not served): sends each player event to
// the registered handlers as a Message whose data holds the int "event".
package com.welsanor.messaging.videolan.libvlc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

public class VlcEventDispatcher {
    public static final int MediaPlayerPlaying = 0x104;
    public static final int MediaPlayerPaused = 0x105;
    public static final int MediaPlayerStopped = 0x106;
    public static final int MediaPlayerEndReached = 0x109;
    public static final int MediaPlayerEncounteredError = 0x10a;

    private static final VlcEventDispatcher INSTANCE = new VlcEventDispatcher();

    private final List<Handler> handlers = new ArrayList<>();

    public static VlcEventDispatcher getInstance() {
        return INSTANCE;
    }

    public synchronized void addHandler(Handler handler) {
        if (!handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public synchronized void removeHandler(Handler handler) {
        handlers.remove(handler);
    }

    synchronized void callback(int event) {
        for (Handler handler : handlers) {
            Bundle data = new Bundle();
            data.putInt("event", event);
            Message message = Message.obtain(handler);
            message.setData(data);
            message.sendToTarget();
        }
    }
}
