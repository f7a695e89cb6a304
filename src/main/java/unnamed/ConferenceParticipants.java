/*
 * Asks for the participant list of one conference and hands it back through a
 * ParticipantsCallback. fetchParticipants queues a ConferenceRequest tagged
 * GetConferenceParticipants on the shared SessionManager. ParticipantsResponseListener turns a
 * reply into ConferenceParticipant objects, and ParticipantsErrorListener reports request failures
 * through onError.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;

import kotlin.TuplesKt;
import kotlin.jvm.internal.Intrinsics;
import unnamed.ConferenceRequest.ConferenceAction;

import static kotlin.collections.MapsKt.mapOf;
import kotlin.collections.MapsKt;

public final class ConferenceParticipants {

    /**
     * Assigned once in the static block below; the constructor is private.
     */
    public static final ConferenceParticipants instance;

    /**
     * No first map is sent (null); only the conference number goes in the second map. The method
     * returns as soon as the request is queued.
     */
    public final void fetchParticipants(Context context, String conferenceNumber, ParticipantsCallback callback) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(conferenceNumber, "conferenceNumber");
        SessionManager frsipRequestQueue = SessionManager.getInstance(context);
        ConferenceAction tag = ConferenceAction.GetConferenceParticipants;

        ConferenceRequest request = new ConferenceRequest(
                frsipRequestQueue,
                tag,
                null,
                mapOf(
                        TuplesKt.to("conferenceNumber", conferenceNumber)
                ),
                new ParticipantsResponseListener(callback, tag, tag),
                new ParticipantsErrorListener(callback, context, frsipRequestQueue, tag, context, frsipRequestQueue, tag)
        );
        frsipRequestQueue.addRequest(request);
    }

    private ConferenceParticipants() {

    }

    static {
        ConferenceParticipants singleton = new ConferenceParticipants();
        instance = singleton;
    }

    /**
     * onSuccess receives a new list, which is empty when the reply's list array is empty.
     */
    public interface ParticipantsCallback {
        void onSuccess(ArrayList<ConferenceParticipant> participants);

        void onError(String message);
    }
}
