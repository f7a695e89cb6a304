// Stand-in for the old LibVLC Android API's LibVLC (embedded by the app under this package; not
// served): a plain media player that keeps its settings, play list and state and sends the player
// events (playing, stopped) through VlcEventDispatcher; it decodes and shows no video.
package com.welsanor.messaging.videolan.libvlc;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;

public class LibVLC {
    public static final int HW_ACCELERATION_AUTOMATIC = -1;
    public static final int HW_ACCELERATION_DISABLED = 0;
    public static final int AOUT_AUDIOTRACK = 1;
    public static final int AOUT_OPENSLES = 2;

    private static LibVLC instance;

    private final VlcMediaList mediaList = new VlcMediaList();
    private boolean initialized;
    private boolean playing;
    private Surface surface;
    private int hardwareAcceleration = HW_ACCELERATION_AUTOMATIC;
    private String subtitlesEncoding = "";
    private int aout = AOUT_AUDIOTRACK;
    private boolean timeStretching;
    private String chroma = "";
    private boolean verboseMode;

    public static synchronized LibVLC getInstance() throws VlcInitException {
        if (instance == null) {
            instance = new LibVLC();
        }
        return instance;
    }

    /** Applies changed settings by setting the player up again (stopping what plays). */
    public static synchronized void restart(Context context) {
        if (instance != null) {
            instance.destroy();
            try {
                instance.init(context);
            } catch (VlcInitException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** "/sdcard/a b.mp4" becomes "file:///sdcard/a%20b.mp4"; a location with a scheme stays. */
    public static String PathToURI(String path) {
        if (path == null) {
            throw new NullPointerException("path");
        }
        if (path.contains("://")) {
            return path;
        }
        return "file://" + Uri.encode(path, "/");
    }

    public synchronized void init(Context context) throws VlcInitException {
        if (context == null) {
            throw new VlcInitException("no context");
        }
        initialized = true;
    }

    public synchronized void destroy() {
        stop();
        closeAout();
        detachSurface();
        mediaList.clear();
        initialized = false;
    }

    public void setHardwareAcceleration(int hardwareAcceleration) {
        this.hardwareAcceleration = hardwareAcceleration;
    }

    public void setSubtitlesEncoding(String subtitlesEncoding) {
        this.subtitlesEncoding = subtitlesEncoding;
    }

    public void setAout(int aout) {
        this.aout = aout;
    }

    public void setTimeStretching(boolean timeStretching) {
        this.timeStretching = timeStretching;
    }

    public void setChroma(String chroma) {
        this.chroma = chroma;
    }

    public void setVerboseMode(boolean verboseMode) {
        this.verboseMode = verboseMode;
    }

    public VlcMediaList getMediaList() {
        return mediaList;
    }

    /** Plays the item at index: sends MediaPlayerPlaying, or MediaPlayerEncounteredError when the
     *  player is not set up or the play list has no such item. */
    public synchronized void playIndex(int index) {
        if (!initialized || mediaList.get(index) == null) {
            playing = false;
            VlcEventDispatcher.getInstance().callback(VlcEventDispatcher.MediaPlayerEncounteredError);
            return;
        }
        playing = true;
        VlcEventDispatcher.getInstance().callback(VlcEventDispatcher.MediaPlayerPlaying);
    }

    /** Stops playback; MediaPlayerStopped is sent only if something was playing. */
    public synchronized void stop() {
        if (playing) {
            playing = false;
            VlcEventDispatcher.getInstance().callback(VlcEventDispatcher.MediaPlayerStopped);
        }
    }

    public synchronized void attachSurface(Surface surface, IVideoPlayer player) {
        this.surface = surface;
    }

    public synchronized void detachSurface() {
        surface = null;
    }

    public void closeAout() {
        // the stand-in opens no audio output
    }

    @Override
    public String toString() {
        return "LibVLC[hw=" + hardwareAcceleration + ", subtitles=" + subtitlesEncoding + ", aout=" + aout
                + ", timeStretching=" + timeStretching + ", chroma=" + chroma + ", verbose=" + verboseMode
                + ", playing=" + playing + ", surface=" + (surface != null) + "]";
    }
}
