/*
 * Fetches a group room's metadata by queuing a GroupGet request on the SessionManager that
 * Messaging holds as server config. The room id goes in a unique_id header, and the request has no
 * parameters. RoomSuccess hands the whole reply to RoomCallback.onSuccess, and RoomError calls
 * onFailure.
 */
package unnamed;

import android.content.Context;

import com.welsanor.messaging.common.Messaging;

import java.util.Map;

import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.collections.MapsKt;
import kotlin.TuplesKt;

public final class RoomLookup {

    public interface RoomCallback {
        void onFailure();

        void onSuccess(JSONObject meta);
    }

    public static final class Companion {

        /**
         * callback is not checked here. When it is null, the request still runs and both handlers
         * drop the result.
         */
        public final void lookupRoom(final Context context, String roomId, final RoomCallback callback) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(roomId, "roomId");
            Messaging instance = Messaging.getInstance();
            Intrinsics.checkNotNullExpressionValue(instance, "Messaging.getInstance()");
            // Messaging must hold a server config before this call, such as the one
            // AccountInitializer sets.
            final SessionManager queue = instance.getServerConfig();
            ImApiRequest.ImApiRequestType imApiRequestType = ImApiRequest.ImApiRequestType.GroupGet;
            Map<String, String> headers = (Map<String, String>) MapsKt.mapOf(TuplesKt.to("unique_id", roomId));

            ApiRequest request = new ImApiRequest(queue,
                    imApiRequestType,
                    null,
                    headers,
                    new RoomSuccess(callback, imApiRequestType, imApiRequestType),
                    new RoomError(callback, context, queue, imApiRequestType, context, queue, imApiRequestType));

            queue.addRequest(request);
        }

        private Companion() {

        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

    }

    /**
     * The single shared Companion through which callers reach lookupRoom; its marker is ignored.
     */
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);

    public RoomLookup() {
    }

}
