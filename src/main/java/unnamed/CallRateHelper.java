/*
 * Maps a call-rate index from 0 to 4 to a frame rate, video size and bandwidth, and pushes all of
 * them into the LinphoneCore at once. updateRemoteResolution turns the remote side's resolution
 * name into such an index and lowers the local settings when the remote index is below the user's
 * preferred rate. It records that decision per call id in a static map shared by every call.
 * resetCallRate drops the call's entry and restores the preference, so later resolution reports
 * for that id are judged from scratch.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.VideoSize;

public class CallRateHelper {
    private static final String TAG = "vc";
    /**
     * Keyed by call id; an entry exists only after updateRemoteResolution has applied a rate to
     * that call, and it is removed only by resetCallRate.
     */
    private static HashMap<String, Integer> remoteResolutions = new HashMap<String, Integer>();

    /**
     * Every getter uses the same index, and upload and download get the same bandwidth. Example:
     * index 3 gives 20 fps, VGA and 768 both ways. An index outside 0 to 4 throws from
     * getFramerate before any setter runs.
     */
    public static void applyCallRate(int callRate, LinphoneCore core) {
        Logger2.info("Updating call rate to " + callRate);
        core.setPreferredFramerate(getFramerate(callRate));
        core.setPreferredVideoSize(getVideoSize(callRate));
        core.setUploadBandwidth(getBandwidth(callRate));
        core.setDownloadBandwidth(getBandwidth(callRate));
    }

    public static void updateRemoteResolution(LinphoneCore core, LinphoneCall call, String remoteResolution, Context context) {
        Logger2.info("updateCallForRemoteVideoResolution");

        // Without a call id there is no map key, so the call is left untouched.
        String callId = call.getCallLog().getCallId();
        if (callId == null) return;

        // Example: "CIF" gives index 2, and any unlisted name gives 4.
        int callRate = resolutionIndex(remoteResolution);


        // A repeat report of the rate already applied to this call is skipped, which avoids a
        // needless call update.
        if (remoteResolutions.containsKey(callId)
                && remoteResolutions.get(callId) == callRate) {
            return;
        }

        // Falls back to index 1 when the preference has never been stored.
        int localCallRate = PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(context.getString(AppResources.StringRes.pref_call_rate), 1);

        // Example: the preference is 3 and the remote reports "CIF" (2), so 2 is applied and
        // stored. A later "VGA" (3) is not below 3, but the stored entry still lets it through, so
        // it is applied. A call that was never lowered keeps the local preference even when the
        // remote reports a higher resolution.
        if (callRate < localCallRate || remoteResolutions.containsKey(callId)) {
            applyCallRate(callRate, core);
            // Re-issues the call with params built from it, so the new core preferences reach the
            // running call.
            core.updateCall(call, core.createCallParams(call));
            remoteResolutions.put(callId, callRate);
        }
    }

    public static void resetCallRate(LinphoneCore core, LinphoneCall call, Context context) {
        String callId = call.getCallLog().getCallId();

        if (callId == null) return;

        // Clearing the entry first means the next remote report is compared against the
        // preference, not the old remote rate.
        remoteResolutions.remove(callId);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int callRate = prefs.getInt(context.getString(AppResources.StringRes.pref_call_rate), 1);
        applyCallRate(callRate, core);
    }

    private static int getBandwidth(int index) {
        switch (index) {
            case 0:
                return 256;
            case 1:
                return 384;
            case 2:
                return 512;
            case 3:
                return 768;
            case 4:
                return 1152;
            default:
                throw new IllegalArgumentException("Invalid call rate value");
        }
    }

    private static VideoSize getVideoSize(int index) {
        switch (index) {
            case 0:
                return VideoSize.VIDEO_SIZE_QCIF;
            case 1:
                return VideoSize.VIDEO_SIZE_QVGA;
            case 2:
                return VideoSize.VIDEO_SIZE_CIF;
            case 3:
                return VideoSize.VIDEO_SIZE_VGA;
            case 4:
                return VideoSize.VIDEO_SIZE_720P;
            default:
                throw new IllegalArgumentException("Invalid call rate value");
        }
    }

    /**
     * The rate stops rising at 20 fps from index 2 upward; only size and bandwidth grow beyond
     * that.
     */
    private static int getFramerate(int index) {
        switch (index) {
            case 0:
                return 10;
            case 1:
                return 15;
            case 2:
                return 20;
            case 3:
                return 20;
            case 4:
                return 20;
            default:
                throw new IllegalArgumentException("Invalid call rate value");
        }
    }

    /**
     * No string maps to index 1; that level can only come from the stored preference. The switch
     * dereferences its argument, so the name must not be null.
     */
    private static int resolutionIndex(String remoteResolution) {
        switch (remoteResolution) {
            case "QCIF":
                return 0;
            case "CIF":
                return 2;
            case "VGA":
                return 3;
            // Any other resolution maps to the highest call rate
            default:
                return 4;
        }
    }
}
