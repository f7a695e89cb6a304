/*
 * Relays a failed conference-list request to its caller. The base conference error listener
 * handles the failure first, then the list callback gets the error text.
 */
package unnamed;

import android.content.Context;
import com.android.volley.VolleyError;

public final class ConferenceListErrorListener extends ConferenceRequest.ConferenceErrorListener {

	ConferenceListErrorListener(ConferenceListFetcher.ConferenceListCallback callback, Context context, SessionManager requestQueue, ConferenceRequest.ConferenceAction action, Context context2, SessionManager requestQueue2, ConferenceRequest.ConferenceAction action2) {
		// The base listener is built from the second context, queue and action; the first set is
		// kept in this object's fields.
		super(context2, requestQueue2, action2);
		this.callback = callback;
		this.context = context;
		this.requestQueue = requestQueue;
		this.action = action;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// Runs before the callback, so the base handling happens whatever the callback then does.
		super.onErrorResponse(error);
		ConferenceListFetcher.ConferenceListCallback callback = this.callback;
		if (callback != null) {
			String message = error.getMessage();
			// A null error message becomes an empty string, so onError never receives null; a null
			// callback means only the base handling runs.
			callback.onError((message != null) ? message : "");
		}

	}

	final ConferenceListFetcher.ConferenceListCallback callback;
	final Context context;
	final SessionManager requestQueue;
	final ConferenceRequest.ConferenceAction action;
}
