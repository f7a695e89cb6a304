package unnamed;

import android.media.AudioManager;

/**
 * Audio set-up of SIP calls from SDK 11 on, where the voice-over-IP mode exists.
 */
public final class AudioModeHelper {

    private AudioModeHelper() {
    }

    public static void configureAudio(AudioManager audioManager) {
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }
}
