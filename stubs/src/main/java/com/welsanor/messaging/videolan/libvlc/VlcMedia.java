// Stand-in for the old LibVLC Android API's Media (not served): one media location (MRL).
package com.welsanor.messaging.videolan.libvlc;

public class VlcMedia {
    private final String location;

    public VlcMedia(LibVLC libVlc, String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }
}
