/*
 * Sends one lock or unlock request for a conference and reports the outcome to a LockCallback.
 * lockConference builds a ConferenceRequest tagged LockConference on the shared SessionManager
 * queue. It pairs a LockResponseListener for replies with a LockErrorListener for request
 * failures, then enqueues the request and returns without waiting.
 */
package unnamed;

import android.content.Context;

import kotlin.TuplesKt;
import kotlin.jvm.internal.Intrinsics;
import unnamed.ConferenceRequest.ConferenceAction;

import static kotlin.collections.MapsKt.mapOf;
import kotlin.collections.MapsKt;

public final class ConferenceLocker {

    /**
     * The flag travels in the first map as "1" for lock and "0" for unlock, e.g. lock=false sends
     * lock=0. The conference number goes in the second map. A null context or number throws from
     * the Intrinsics checks before anything is queued.
     */
    public final void lockConference(Context context, String conferenceNumber, boolean lock, LockCallback callback) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(conferenceNumber, "conferenceNumber");
        SessionManager frsipRequestQueue = SessionManager.getInstance(context);
        ConferenceAction tag = ConferenceAction.LockConference;

        ConferenceRequest request = new ConferenceRequest(
                frsipRequestQueue,
                tag,
                mapOf(
                        TuplesKt.to("lock", lock ? "1" : "0")
                ),
                mapOf(
                        TuplesKt.to("conferenceNumber", conferenceNumber)
                ),
                new LockResponseListener(callback, tag, tag),
                new LockErrorListener(callback, context, frsipRequestQueue, tag, context, frsipRequestQueue, tag)
        );
        frsipRequestQueue.addRequest(request);
    }

    private ConferenceLocker() {

    }

    public interface LockCallback {
        void onSuccess();

        void onError(String message);
    }

    /**
     * Single instance, created once in the static initializer; the private constructor allows no
     * other.
     */
    public static final ConferenceLocker instance;
    static {
        instance = new ConferenceLocker();
    }
}
