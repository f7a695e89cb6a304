/*
 * Builds and sends conference API requests on the shared session queue. Each ConferenceAction
 * picks an HTTP method and a URL path through the nested ConferenceUrlBuilder. GET actions put
 * their arguments in the query string, while POST actions keep them for the form body. Every
 * request carries a form content type, a user agent, the session token and a client timestamp
 * header. The nested listener bases log responses and pass errors to the shared error handling
 * along with a sign-out callback.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import kotlin.jvm.internal.DefaultConstructorMarker;
import com.android.volley.Response;
import com.android.volley.AuthFailureError;

public final class ConferenceRequest extends ApiRequest
{
	/**
	 * One stateless builder shared by every request and listener.
	 */
	public final static ConferenceUrlBuilder helper = new ConferenceUrlBuilder(null);
	private final String tag = ConferenceRequest.class.getSimpleName();

	public static final String getBaseUrl(Context context) {
		return ApiRequest.getBaseUrl(context);
	}

	public ConferenceRequest(SessionManager requestQueue, ConferenceRequest.ConferenceAction action, Map<String, String> params, Map<String, String> pathArgs, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
		// This method lookup logs the request banner. The URL already has any GET query arguments
		// built in, and no body object is passed.
		super(requestQueue, helper.resolveMethodCode(action, true), helper.buildUrl(requestQueue.getContext(), action, params, pathArgs), null, responseListener, errorListener);
		// A second, silent lookup: params are kept only for POST, so a GET never sends them both
		// in the URL and in a body.
		if (helper.resolveMethodCode(action, false) == 1) {
			this.params = params;
		}

	}

	@Override
	protected Map<String, String> getParams() {
		// A null map gives an empty result and null values are skipped, e.g. {pin=1,
		// adminpin=null} yields only pin.
		HashMap<String, String> params = new HashMap<>();

		if (this.params != null) {
			Set keys = this.params.keySet();
			Iterator iterator = keys.iterator();

			while (iterator.hasNext()) {
				String key = (String)iterator.next();
				Object value = this.params.get(key);
				if (value != null) {
					String valueStr = (String)value;
					params.put(key, valueStr);
				}
			}
		}

		return params;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		HashMap<String, String> headers = new HashMap<>();
		headers.put("Content-Type", "application/x-www-form-urlencoded");
		Logger2.debug("Header: Content-Type = application/x-www-form-urlencoded");
		// Headers are rebuilt on every call, so the token and timestamp are read fresh each time.
		String userAgent = SessionManager.getUserAgent(this.context);
		headers.put("User-Agent", userAgent);
		Logger2.debug("User-Agent: " + userAgent);
		SessionManager queue = this.manager;
		String token = queue.getToken();
		headers.put("X-frSIP-App-Token", token);
		// The token value is masked in the log.
		Logger2.debug("Header: X-frSIP-Mobile" + " = " + "***");
		StringBuilder timestampBuilder = new StringBuilder();
		// Seconds by integer division of milliseconds, e.g. 12345678 ms gives "12345".
		timestampBuilder.append(String.valueOf(AppUtils.getCurrentTimeMillis() / 1000));
		String timestamp = timestampBuilder.toString();
		headers.put("X-Client-Timestamp", timestamp);
		Logger2.debug("Header: X-Client-Timestamp = " + timestamp);
		return headers;
	}


	public enum ConferenceAction
	{
		GetConferenceList,
		GetConferenceParticipants,
		InviteParticipant,
		MuteParticipant,
		KickParticipant,
		LockConference,
		ChangePassword;
	}

	public static class ConferenceErrorListener extends ErrorListener {

		public ConferenceErrorListener(Context context, SessionManager requestQueue, ConferenceRequest.ConferenceAction action) {
			// The sign-out callback captures the context passed here and broadcasts through it.
			super(requestQueue, ConferenceRequest.helper.actionName(action), (ErrorListener.TokenExpiredCallback) (new ErrorListener.TokenExpiredCallback() {
				@Override
				public final void onSignOut() {
					// Tells the app to sign the user out
					context.sendBroadcast(new Intent("com.welsanor.frsiplibrary.application.frsipapplication.AUTOMATIC_SIGN_OUT_BROADCAST"));
				}
			}));
		}
	}

	public static class ConferenceResponseListener implements Response.Listener<JSONObject> {

		public ConferenceResponseListener(ConferenceRequest.ConferenceAction mConferenceAction) {
			conferenceAction = mConferenceAction;
		}

		@Override
		public void onResponse(JSONObject jsonObject) {
			// Subclasses call this first, so every response is logged with its action name.
			Logger2.debug("Response(" + ConferenceRequest.helper.actionName(conferenceAction) + "): " + jsonObject.toString());
		}

		private final ConferenceRequest.ConferenceAction conferenceAction;
	}

	public final static class ConferenceUrlBuilder {
		private ConferenceUrlBuilder() {
		}

		public ConferenceUrlBuilder(DefaultConstructorMarker marker) {
			this();
		}

		/**
		 * GetConferenceList and GetConferenceParticipants are the only GET actions; every other
		 * action is POST. With log true, a banner such as "********** Request: ChangePassword
		 * (POST) **********" is written.
		 */
		public final int resolveMethodCode(ConferenceRequest.ConferenceAction action, boolean log) {
			// 0 is GET, 1 is POST
			int method;
			switch (action) {
				case GetConferenceList:
				case GetConferenceParticipants:
					method = 0;
					break;
				default:
					method = 1;
					break;
			}
			if (log) {
				StringBuilder builder = new StringBuilder();
				builder.append("********** Request: ");
				builder.append(actionName(action));
				builder.append(" ");
				builder.append(method == 1 ? "(POST)" : "(GET)");
				builder.append(" **********");
				Logger2.debug(builder.toString());
			}

			return method;
		}

		public final String buildUrl(Context context, ConferenceRequest.ConferenceAction action, Map<String, String> queryArgs, Map<String, String> pathArgs) {
			StringBuilder url = new StringBuilder();
			url.append(ConferenceRequest.getBaseUrl(context));
			// Base URL and path are joined with no separator, so the base URL must end where the
			// path can begin.
			url.append(buildPath(action, queryArgs, pathArgs));
			String urlString = url.toString();
			Logger2.debug("Url: " + urlString);
			return urlString;
		}

		/**
		 * Path segments come from the pathArgs keys conferenceNumber and target, e.g.
		 * KickParticipant with 100 and 7 gives
		 * delete/conference/conference/room/100/participants/7.
		 */
		private final String buildPath(ConferenceRequest.ConferenceAction action, Map<String, String> queryArgs, Map<String, String> pathArgs) {
			String nullSafeVal = null;
			StringBuilder url = new StringBuilder();

			switch (action) {
				case GetConferenceList:
					url.append("get/conference/conference/room");
					break;
				case GetConferenceParticipants:
					url.append("get/conference/conference/room/");
					if (pathArgs != null) {
						nullSafeVal = (String) pathArgs.get("conferenceNumber");
					}
					url.append(nullSafeVal);
					url.append("/participants");
					break;
				case InviteParticipant:
					url.append("post/conference/conference/room/");
					if (pathArgs != null) {
						nullSafeVal = (String) pathArgs.get("conferenceNumber");
					}
					url.append(nullSafeVal);
					url.append("/participants");
					break;
				case MuteParticipant:
					url.append("put/conference/conference/room/");
					url.append(pathArgs != null ? (String) pathArgs.get("conferenceNumber") : null);
					url.append("/participants/");
					if (pathArgs != null) {
						nullSafeVal = (String) pathArgs.get("target");
					}
					url.append(nullSafeVal);
					break;
				case KickParticipant:
					url.append("delete/conference/conference/room/");
					url.append(pathArgs != null ? (String) pathArgs.get("conferenceNumber") : null);
					url.append("/participants/");
					if (pathArgs != null) {
						nullSafeVal = (String) pathArgs.get("target");
					}
					url.append(nullSafeVal);
					break;
				case LockConference:
					url.append("put/conference/conference/room/");
					if (pathArgs != null) {
						nullSafeVal = (String) pathArgs.get("conferenceNumber");
					}
					url.append(nullSafeVal);
					break;
				case ChangePassword:
					url.append("put/conference/conference/room/");
					if (pathArgs != null) {
						nullSafeVal = (String) pathArgs.get("conferenceNumber");
					}
					url.append(nullSafeVal);
					url.append("/password");
					break;
				default:
					// Reached only by an action with no case above; all seven current actions are
					// handled.
					throw new UnsupportedActionException();
			}

			// Only GET requests carry their arguments in the query string
			if (resolveMethodCode(action, false) == 0 && queryArgs != null) {
				// Entries are joined in map iteration order, the first after "?" and the rest
				// after "&", e.g. ?start=0&limit=20. Keys and values are appended as given, and an
				// empty map adds nothing.
				boolean first = true;
				Iterator<Map.Entry<String, String>> it = queryArgs.entrySet().iterator();

				while (it.hasNext()) {
					Map.Entry<String, String> entry = it.next();
					String temp = entry.getKey();
					String key = (String)temp;
					temp = (String)entry.getValue();
					String value = temp;

					if(first) {
						url.append("?");
						first = false;
					}
					else {
						url.append("&");
					}

					url.append(key);
					url.append("=");
					url.append(value);
				}
			}

			String ret = url.toString();

			return ret;
		}

		/**
		 * Gives the log label for an action; "n/a" is returned only for an action missing from
		 * this switch.
		 */
		public final String actionName(ConferenceRequest.ConferenceAction action) {
			String str;
			switch (action) {
				case GetConferenceList:
					str = "GetConferenceList";
					break;
				case GetConferenceParticipants:
					str = "GetConferenceParticipants";
					break;
				case InviteParticipant:
					str = "InviteParticipant";
					break;
				case MuteParticipant:
					str = "MuteParticipant";
					break;
				case KickParticipant:
					str = "KickParticipant";
					break;
				case LockConference:
					str = "LockConference";
					break;
				case ChangePassword:
					str = "ChangePassword";
					break;
				default:
					str = "n/a";
			}

			return str;
		}
	}
}
