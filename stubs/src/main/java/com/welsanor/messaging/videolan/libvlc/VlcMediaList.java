// Stand-in for the old LibVLC Android API's MediaList (not served): the player's play list.
package com.welsanor.messaging.videolan.libvlc;

import java.util.ArrayList;
import java.util.List;

public class VlcMediaList {
    private final List<VlcMedia> media = new ArrayList<>();

    public synchronized void clear() {
        media.clear();
    }

    /** noVideo is kept by the real player for audio-only items; the stand-in plays no video anyway. */
    public synchronized void add(VlcMedia item, boolean noVideo) {
        media.add(item);
    }

    public synchronized VlcMedia get(int index) {
        return index >= 0 && index < media.size() ? media.get(index) : null;
    }
}
