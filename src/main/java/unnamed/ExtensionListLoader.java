/*
 * Builds a GetPickupNeighbour request for one extension and queues it on the shared
 * SessionManager. The reply arrives later, through ExtensionListCallback on success or
 * ExtensionErrorCallback on failure, and both are given the same listener. The loader holds no
 * state and is reached through INSTANCE.
 */
package unnamed;

import android.content.Context;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.MapsKt;
import kotlin.TuplesKt;

public final class ExtensionListLoader {
    public static final unnamed.ExtensionListLoader INSTANCE = new unnamed.ExtensionListLoader();

    private ExtensionListLoader() {
    }

    public final void loadExtensionList(Context context, String currentExtension, unnamed.ExtensionListLoader.ExtensionListener listener) {

        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(currentExtension, "extension");

        SessionManager frsipRequestQueue = SessionManager.getInstance(context);

        unnamed.ExtensionRequest.ApiEndpoint endpoint = unnamed.ExtensionRequest.ApiEndpoint.GetPickupNeighbour;

        Object companion = unnamed.ExtensionRequest.companion;

        Intrinsics.checkExpressionValueIsNotNull(frsipRequestQueue, "frsipRequestQueue");
        // The first map passed is empty and the second carries the "extension" parameter; the
        // request runs asynchronously after addRequest, so this method returns before the listener
        // is called.
        unnamed.ExtensionRequest request = new unnamed.ExtensionRequest(frsipRequestQueue, endpoint, MapsKt.emptyMap(), MapsKt.mapOf(
                TuplesKt.to("extension", currentExtension)), new unnamed.ExtensionListCallback(listener, endpoint, endpoint), new unnamed.ExtensionErrorCallback(listener, context, frsipRequestQueue, endpoint, context, frsipRequestQueue, endpoint));
        frsipRequestQueue.addRequest(request);
    }

    /**
     * One of these methods is called per response; callbacks skip the call entirely when the
     * listener is null.
     */
    public interface ExtensionListener {
        void onExtensionsLoaded(List<PickupNeighbour> neighbours);

        void onError(String message);
    }
}
