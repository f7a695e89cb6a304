/*
 * Starts a paged fetch of the conference list on the shared session queue. The parsed list, or an
 * error, is reported to a callback.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.Map;
import kotlin.collections.MapsKt;
import kotlin.TuplesKt;

public final class ConferenceListFetcher {
	public static final ConferenceListFetcher instance = new ConferenceListFetcher();

	private ConferenceListFetcher() {
	}

	public final void fetchConferenceList(Context context, int start, int limit, ConferenceListFetcher.ConferenceListCallback callback) {
		SessionManager requestQueue = SessionManager.getInstance(context);
		ConferenceRequest.ConferenceAction action = ConferenceRequest.ConferenceAction.GetConferenceList;
		// start and limit become GET query arguments in this pair order, e.g. start 0 and limit 20
		// give get/conference/conference/room?start=0&limit=20.
		Map params = MapsKt.mapOf(TuplesKt.to("start", String.valueOf(start)), TuplesKt.to("limit", String.valueOf(limit)));
		ConferenceRequest.ConferenceUrlBuilder helper = ConferenceRequest.helper;
		// No path arguments are needed; both listeners share the callback, with success going to
		// the list parser and failure to the error relay.
		requestQueue.addRequest(new ConferenceRequest(requestQueue, action, params, null, new ConferenceListResponseListener(callback, action, action), new ConferenceListErrorListener(callback, context, requestQueue, action, context, requestQueue, action)));
	}

	public interface ConferenceListCallback {

		void onListLoaded(ArrayList<Conference> conferences);

		void onError(String message);
	}
}
