/*
 * Reads a password-change response after the base class logs it, and maps the "success" flag onto
 * the listener's two methods.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class PasswordChangeResponseListener extends ConferenceRequest.ConferenceResponseListener {

	PasswordChangeResponseListener(ConferencePasswordUpdater.PasswordChangeListener listener, ConferenceRequest.ConferenceAction action, ConferenceRequest.ConferenceAction conferenceAction) {
		super(conferenceAction);
		this.listener = listener;
		this.action = action;
	}

	@Override
	public void onResponse(JSONObject response) {
		super.onResponse(response);

		try {
			// true calls onSuccess; false calls onError with an empty string, since no message is
			// read from the response on this path.
			if (response.getBoolean("success")) {
				ConferencePasswordUpdater.PasswordChangeListener listener = this.listener;
				if (listener != null) {
					listener.onSuccess();
				}
			} else {
				ConferencePasswordUpdater.PasswordChangeListener listener = this.listener;
				if (listener != null) {
					listener.onError("");
				}
			}
		} catch (JSONException exception) {
			// A missing or non-boolean "success" key lands here, and the exception text, or an
			// empty string, goes to onError.
			exception.printStackTrace();
			ConferencePasswordUpdater.PasswordChangeListener listener = this.listener;
			if (listener != null) {
				String message = exception.getMessage();
				listener.onError((message != null) ? message : "");
			}
		}

	}
	final ConferencePasswordUpdater.PasswordChangeListener listener;
	final ConferenceRequest.ConferenceAction action;

}
