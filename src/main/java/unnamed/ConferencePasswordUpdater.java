/*
 * Sends a conference password change for both the user and admin PINs and reports success or
 * failure to a listener. The request is a POST: its path carries the conference number, and its
 * four form fields carry the new PINs and their confirmations.
 */
package unnamed;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;
import kotlin.collections.MapsKt;
import kotlin.TuplesKt;
import com.android.volley.Response;

public final class ConferencePasswordUpdater {
	public static final ConferencePasswordUpdater instance = new ConferencePasswordUpdater();

	private ConferencePasswordUpdater() {
	}

	public final void changePassword(Context context, String conferenceNumber, String userPassword, String userPasswordConfirm, String adminPassword, String adminPasswordConfirm, ConferencePasswordUpdater.PasswordChangeListener listener) {
		SessionManager requestQueue = SessionManager.getInstance(context);
		ConferenceRequest.ConferenceAction action = ConferenceRequest.ConferenceAction.ChangePassword;
		// Values and confirmations are sent as given; no comparison between them is made here.
		Map params = MapsKt.mapOf(
				TuplesKt.to("pin", userPassword),
				TuplesKt.to("pin_verify", userPasswordConfirm),
				TuplesKt.to("adminpin", adminPassword),
				TuplesKt.to("adminpin_verify", adminPasswordConfirm)
		);
		// Fills the path segment, e.g. conference number 100 gives
		// put/conference/conference/room/100/password.
		Map pathArgs = MapsKt.mapOf(
				TuplesKt.to("conferenceNumber", conferenceNumber)
		);
		ConferenceRequest.ConferenceUrlBuilder helper = ConferenceRequest.helper;
		Response.Listener<JSONObject> responseListener = new PasswordChangeResponseListener(listener, action, action);
		Response.ErrorListener errorListener = new PasswordChangeErrorListener(listener, context, requestQueue, action, context, requestQueue, action);
		// Because the action is a POST, the params travel in the form body through getParams
		// rather than in the query string.
		requestQueue.addRequest(new ConferenceRequest(requestQueue, action, params, pathArgs, responseListener, errorListener));
	}

	public interface PasswordChangeListener {

		void onSuccess();

		void onError(String message);
	}
}
