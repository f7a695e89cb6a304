/*
 * Groups callback interfaces for Linphone call, core, registration and audio-route events under
 * one parent type, so a single collection or parameter typed LinphoneListeners can hold any of
 * them. ListenerMarker adds no methods and only tags a class as a listener. CompositeListener
 * bundles the call-event, call-state and global-state callbacks with registration-detail,
 * playback, player and info callbacks. It does not extend RegistrationListener or
 * AudioRouteListener.
 */
package unnamed;

import android.media.MediaPlayer;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneProxyConfig;

public interface LinphoneListeners {

    public static interface ListenerMarker extends LinphoneListeners { }
    
    public static interface CallEventListener extends LinphoneListeners {
        public void onCallEvent(LinphoneCall call, boolean isStartOfCall, String event);
    }

    public static interface CallStateListener extends LinphoneListeners {
        public void onCallStateChanged2(LinphoneCall call, final LinphoneCall.State state, final String message);        
    }
    
    public static interface GlobalStateListener extends LinphoneListeners {
        public void onGlobalStateChanged(LinphoneCore.GlobalState status, final String message);
    }
    
    public static interface RegistrationListener extends LinphoneListeners {
        public void onRegistrationChanged(LinphoneProxyConfig proxy, final LinphoneCore.RegistrationState state);
    }
    
    public static interface AudioRouteListener extends LinphoneListeners {
        /**
         * The two routes a listener can be told about.
         */
        public static enum AudioRoute { EARPIECE, SPEAKER };
        public void onAudioRouteChanged(AudioRoute route);
    }
    
    public static interface CompositeListener extends CallEventListener, CallStateListener, GlobalStateListener {
        public void onRegistrationDetail(LinphoneProxyConfig proxy, final LinphoneCore.RegistrationState state, final String details);
        
        public void onPlaybackStarted();
        public void onPlaybackStopped();
        public void onPlayerReady(MediaPlayer mediaPlayer);
        public void onInfo(String info);
    }
    
    
}
