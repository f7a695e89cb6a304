/*
 * Mutes or unmutes conference participants by sending requests through the shared SessionManager
 * queue. The three public methods differ only in target: one participant number, the literal
 * "all", or the literal "users". Each hands its parameters and the mute flag to sendMuteRequest.
 * That method builds a ConferenceRequest tagged MuteParticipant with listeners bound to the
 * caller's MuteCallback, and enqueues it without waiting.
 */
package unnamed;

import android.content.Context;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.jvm.internal.Intrinsics;
import unnamed.ConferenceRequest.ConferenceAction;

import static kotlin.collections.MapsKt.mapOf;

public final class ParticipantMuter {

    /**
     * participantNumber becomes the target value. The mute flag passes through unchanged and is
     * turned into a string only in sendMuteRequest. Null context or string arguments throw before
     * any request is built.
     */
    public final void muteParticipant(
            Context context,
            String conferenceNumber,
            String participantNumber,
            boolean mute,
            MuteCallback callback
    ) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(conferenceNumber, "conferenceNumber");
        Intrinsics.checkNotNullParameter(participantNumber, "participantNumber");

        sendMuteRequest(
                context,
                mapOf(
                        TuplesKt.to("conferenceNumber", conferenceNumber),
                        TuplesKt.to("target", participantNumber)
                ),
                mute,
                callback
        );
    }

    /**
     * Target "all"; with mute=false, the same call unmutes everyone it addresses.
     */
    public final void muteAll(Context context, String conferenceNumber, boolean mute, MuteCallback callback) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(conferenceNumber, "conferenceNumber");

        sendMuteRequest(
                context,
                mapOf(
                        TuplesKt.to("conferenceNumber", conferenceNumber),
                        TuplesKt.to("target", "all")
                ),
                mute,
                callback
        );
    }

    /**
     * Target "users"; otherwise identical to muteAll.
     */
    public final void muteUsers(Context context, String conferenceNumber, boolean mute, MuteCallback callback) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(conferenceNumber, "conferenceNumber");

        sendMuteRequest(
                context,
                mapOf(
                        TuplesKt.to("conferenceNumber", conferenceNumber),
                        TuplesKt.to("target", "users")
                ),
                mute,
                callback
        );
    }

    /**
     * The flag goes in the first map as "1" for true and "0" for false, and the target goes in the
     * second map. For example, muteAll(ctx, num, false, cb) sends mute=0 with target=all. New
     * listeners on every call tie each outcome to the callback given here.
     */
    private void sendMuteRequest(
            Context context,
            Map<String, String> params,
            boolean mute,
            MuteCallback callback
    ) {
        SessionManager frsipRequestQueue = SessionManager.getInstance(context);

        ConferenceAction tag = ConferenceAction.MuteParticipant;
        ConferenceRequest request = new ConferenceRequest(
                frsipRequestQueue,
                tag,
                mapOf(
                        TuplesKt.to("mute", mute ? "1" : "0")
                ),
                params,
                new MuteResponseListener(callback, tag, tag),
                new MuteErrorListener(callback, context, frsipRequestQueue, tag, context, frsipRequestQueue, tag)
        );
        frsipRequestQueue.addRequest(request);
    }

    private ParticipantMuter() {

    }

    public interface MuteCallback {
        void onSuccess();

        void onError(String message);
    }

    /**
     * Single instance, created in the static initializer; the private constructor allows no other.
     */
    public static final ParticipantMuter instance;

    static {
        instance = new ParticipantMuter();
    }
}
