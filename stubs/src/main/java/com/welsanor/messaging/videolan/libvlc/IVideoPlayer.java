// Stand-in for the old LibVLC Android API's IVideoPlayer (not served): told the video size once a
// picture is decoded; the plain stand-in decodes no video, so it is never called back.
package com.welsanor.messaging.videolan.libvlc;

public interface IVideoPlayer {
    void setSurfaceSize(int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);
}
