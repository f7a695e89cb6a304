/*
 * Removes participants from a conference by sending kick requests through the shared
 * SessionManager queue. The three public methods differ only in the target value they send: one
 * participant identifier, the literal "all", or the literal "users". Each passes its parameters to
 * sendKickRequest. That method wraps them in a ConferenceRequest tagged KickParticipant, attaches
 * listeners bound to the caller's KickCallback, and enqueues the request without waiting for it.
 */
package unnamed;

import android.content.Context;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.jvm.internal.Intrinsics;
import unnamed.ConferenceRequest.ConferenceAction;

import static kotlin.collections.MapsKt.mapOf;

public final class ParticipantKicker {

    /**
     * A null context, conference number or identifier throws from the Intrinsics checks before any
     * request is built. The callback may be null, and the listeners then report nothing.
     */
    public final void kickParticipant(
            Context context,
            String conferenceNumber,
            String participantIdentifier,
            KickCallback callback
    ) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(conferenceNumber, "conferenceNumber");
        Intrinsics.checkNotNullParameter(participantIdentifier, "participantIdentifier");

        sendKickRequest(
                context,
                mapOf(
                        TuplesKt.to("conferenceNumber", conferenceNumber),
                        TuplesKt.to("target", participantIdentifier)
                ),
                callback
        );
    }

    /**
     * Same request as kickParticipant, with target fixed to "all".
     */
    public final void kickAll(Context context, String conferenceNumber, KickCallback callback) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(conferenceNumber, "conferenceNumber");

        sendKickRequest(
                context,
                mapOf(
                    TuplesKt.to("conferenceNumber", conferenceNumber),
                    TuplesKt.to("target", "all")
                ),
                callback
        );
    }

    /**
     * Sends target "users" instead of "all"; nothing else in the request changes.
     */
    public final void kickUsers(Context context, String conferenceNumber, KickCallback callback) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(conferenceNumber, "conferenceNumber");

        sendKickRequest(
                context,
                mapOf(
                        TuplesKt.to("conferenceNumber", conferenceNumber),
                        TuplesKt.to("target", "users")
                ),
                callback
        );
    }

    /**
     * Kick requests send no first map (null) and put the conference number and target in the
     * second. New listeners are created on every call, so each queued kick reports only to the
     * callback passed with it.
     */
    private void sendKickRequest(
            Context context,
            Map<String, String> params,
            KickCallback callback
    ) {
        SessionManager frsipRequestQueue = SessionManager.getInstance(context);

        ConferenceAction tag = ConferenceAction.KickParticipant;
        ConferenceRequest request = new ConferenceRequest(
                frsipRequestQueue,
                tag,
                null,
                params,
                new KickResponseListener(callback, tag, tag),
                new KickErrorListener(callback, context, frsipRequestQueue, tag, context, frsipRequestQueue, tag)
        );
        frsipRequestQueue.addRequest(request);
    }

    private ParticipantKicker() {

    }

    public interface KickCallback {
        void onSuccess();

        void onError(String message);
    }

    /**
     * Single instance, created in the static initializer; the private constructor allows no other.
     */
    public static final ParticipantKicker instance;
    static {
        instance = new ParticipantKicker();
    }
}
