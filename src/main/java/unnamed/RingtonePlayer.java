package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;

/**
 * Chooses what the incoming call ring plays. The SIP core hands over its MediaPlayer before it
 * prepares and starts it (looping); this sets its data source:
 * <ul>
 * <li>an urgent call (X-NC-Ringtone level 2, emergency, or 3) rings with the alarm sound;</li>
 * <li>a call that arrives during another call plays the soft built-in tone (oldphone_mono.wav,
 * copied into the files folder), since the core plays it over the running call;</li>
 * <li>otherwise the ringing tone the user chose in the settings, the system ringtone by
 * default.</li>
 * </ul>
 * A source that cannot be opened falls back to the built-in tone.
 */
public final class RingtonePlayer {

    static final String DEFAULT_TONE = "content://settings/system/ringtone";
    static final String BUILT_IN_TONE = "oldphone_mono.wav";

    private RingtonePlayer() {
    }

    public static void playRingtone(Context context, MediaPlayer player, int ringLevel, boolean hasActiveCalls) {
        Uri source = chooseSource(context, ringLevel, hasActiveCalls);
        try {
            player.setDataSource(context, source);
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            Logger2.error("Ringtone " + source + " cannot be played, using the built-in tone: " + e);
            try {
                player.reset();
                player.setDataSource(builtInTone(context).getAbsolutePath());
            } catch (IOException | IllegalStateException e2) {
                Logger2.error("Built-in ringtone cannot be played: " + e2);
            }
        }
    }

    static Uri chooseSource(Context context, int ringLevel, boolean hasActiveCalls) {
        if (ringLevel == 2 || ringLevel == 3) {
            Uri alarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (alarm != null) {
                return alarm;
            }
        }
        if (hasActiveCalls) {
            return Uri.fromFile(builtInTone(context));
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String tone = prefs.getString(context.getString(AppResources3.StringRes.pref_ringing_tone), DEFAULT_TONE);
        if (tone == null || tone.isEmpty() || tone.equals(DEFAULT_TONE)) {
            Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            return ringtone != null ? ringtone : Uri.fromFile(builtInTone(context));
        }
        return Uri.parse(tone);
    }

    private static File builtInTone(Context context) {
        return new File(context.getFilesDir(), BUILT_IN_TONE);
    }
}
