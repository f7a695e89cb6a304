/*
 * Relays a failed password-change request. The base conference error listener handles it first,
 * then the password-change listener is told through onError.
 */
package unnamed;

import android.content.Context;
import com.android.volley.VolleyError;

public final class PasswordChangeErrorListener extends ConferenceRequest.ConferenceErrorListener {

	PasswordChangeErrorListener(ConferencePasswordUpdater.PasswordChangeListener listener, Context context, SessionManager requestQueue, ConferenceRequest.ConferenceAction action, Context context2, SessionManager requestQueue2, ConferenceRequest.ConferenceAction action2) {
		// The base listener is built from the second context, queue and action; the first set is
		// kept in this object's fields.
		super(context2, requestQueue2, action2);
		this.listener = listener;
		this.context = context;
		this.requestQueue = requestQueue;
		this.action = action;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		super.onErrorResponse(error);
		ConferencePasswordUpdater.PasswordChangeListener listener = this.listener;
		if (listener != null) {
			String message = error.getMessage();
			// A null error message is passed on as an empty string; with a null listener, only the
			// base handling runs.
			listener.onError((message != null) ? message : "");
		}

	}

	final ConferencePasswordUpdater.PasswordChangeListener listener;
	final Context context;
	final SessionManager requestQueue;
	final ConferenceRequest.ConferenceAction action;
}
