package unnamed;

import android.media.AudioTrack;

/**
 * AudioPlayer holds an AudioTrack and releases it.
 */
public class AudioPlayer {

	private AudioTrack audioTrack;

	public AudioPlayer() {
	}

	public void release() {
		if (audioTrack != null) {
			audioTrack.release();
		}

		audioTrack = null;
	}
	
}
