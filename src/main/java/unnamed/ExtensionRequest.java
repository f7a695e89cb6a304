/*
 * Builds Volley requests to the switchboard server for one ApiEndpoint action each. The Companion
 * helper maps an action to an HTTP method (GET for the three read actions, POST for the rest) and
 * to a path appended to ApiRequest's base URL, placing GET parameters in the query string. The
 * constructor hands method and URL to ApiRequest and keeps POST parameters for getParams to send
 * as a form body. getHeaders adds content type, user agent, app token and a seconds timestamp.
 * JsonResponseListener logs replies, and ErrorResponseListener's sign-out callback broadcasts an
 * automatic sign-out intent.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

/**
 * Implements a request to switchboard, supporting the following actions:
 * + get pickup neighbour
 * + get status & time slot
 * + get schedule
 * + override schedule
 * + remove overridden schedule
 * + create call forward
 * + remove call forward
 * + set simple mode
 * + set time slot priority
 * + match time slot & status
 * + delete time slot
 * + create time slot
 * + edit time slot
 * + delete status
 * + create status
 * + edit status
 */
public final class ExtensionRequest extends ApiRequest {

    private final String TAG = ExtensionRequest.class.getSimpleName();
    /**
     * Key under which callers put the extension in specialParams; only the GetPickupNeighbour path
     * reads it.
     */
    private static final String extensionKey = "extension";
    /**
     * Both fields refer to the same single instance; the Companion constructor is private, so
     * these fields are how callers reach its helpers.
     */
    public static final Companion Companion = new Companion();
    public static final Companion companion = Companion;

    /**
     * Delegates to ApiRequest.getBaseUrl, so every URL built by buildUrl starts with that value.
     */
    public static final String getServerUrl(Context context) {
        return ApiRequest.getBaseUrl(context);
    }

    public static final String getExtensionKey() {
        return extensionKey;
    }

    /**
     * getHttpMethod, buildPath and getActionName each switch over these constants; a constant
     * without a case in buildPath makes it throw UnsupportedActionException.
     */
    public enum ApiEndpoint {
        GetPickupNeighbour,
        GetStatusAndTimeSlot,
        GetSchedule,
        OverrideSchedule,
        RemoveOverriddenSchedule,
        CreateCallForward,
        RemoveCallForward,
        SetSimpleMode,
        SetTimeSlotPriority,
        MatchTimeSlotAndStatus,
        DeleteTimeSlot,
        CreateTimeSlot,
        EditTimeSlot,
        DeleteStatus,
        CreateStatus,
        EditStatus
    }

    /**
     *
     * @param queue main queue
     * @param settingsAction setting action determine the request method (GET or POST) and the URL path (appended to domain)
     * @param params query parameters for GET, body parameters for POST
     * @param specialParams special values required by some settings requests
     * @param listener called with the response
     * @param errorListener called on error
     */
    public ExtensionRequest(
            final SessionManager queue,
            final ApiEndpoint settingsAction,
            final Map<String, String> params,
            final Map<String, String> specialParams,
            final Response.Listener<JSONObject> listener,
            final Response.ErrorListener errorListener) {

        // The method is looked up with logging on here, so the request banner is printed once; the
        // later lookup passes false. buildUrl reads queue.getContext(), so a null queue already
        // fails inside this call.
        super(
                queue,
                Companion.getHttpMethod(settingsAction, true),
                Companion.buildUrl(queue.getContext(), settingsAction, params, specialParams),
                null,
                listener,
                errorListener
        );

        // These run after super, whose arguments have already dereferenced queue and
        // settingsAction, so in practice they catch a null listener or errorListener.
        Intrinsics.checkNotNullParameter(queue, "queue");
        Intrinsics.checkNotNullParameter(settingsAction, "settingsAction");
        Intrinsics.checkNotNullParameter(listener, "listener");
        Intrinsics.checkNotNullParameter(errorListener, "errorListener");

        // pass parameters in the body (1 = POST)
        final int httpMethod = Companion.getHttpMethod(settingsAction, false);
        // Only POST stores the map for the body; GET parameters are not stored because buildPath
        // has already put them in the URL query.
        if (httpMethod == 1) {
            this.params = params;
        }

    }

    @Override
    protected Map<String, String> getParams() {

        // Copies the stored POST parameters into a new map, skipping entries whose value is null;
        // with nothing stored, as for GET, the result is empty.
        final Map<String, String> params = new HashMap<>();

        if (this.params != null) {
            for (final String key : this.params.keySet()) {
                String value = this.params.get(key);
                if (value != null) {
                    params.put(key, value);
                }
            }
        }

        return params;

    }

    /**
     * Headers are rebuilt on each call, so the token and timestamp reflect the moment Volley asks
     * for them.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {

        final Map<String, String> headers = new HashMap<String, String>();

        // Form encoding matches the flat key/value map that getParams supplies for the body.
        String contentType = "application/x-www-form-urlencoded";
        headers.put("Content-Type", contentType);
        Logger2.log("Header: Content-Type = " + contentType);

        String userAgent = SessionManager.getUserAgent(context);
        headers.put("User-Agent", userAgent);
        Logger2.log("User-Agent: " + userAgent);

        // x-frsip-app-token
        String appToken = this.manager.getToken();
        // The token comes from the SessionManager kept by ApiRequest as manager; the log line
        // records only that the header was set, not its value.
        headers.put("X-frSIP-App-Token", appToken);
        Logger2.log("Header: X-frSIP-App-Token set");

        // x-client-timestamp
        String timestamp = "" + String.valueOf(AppUtils.getCurrentTimeMillis()/1000);
        // Integer division by 1000 turns milliseconds into whole seconds, e.g. 12345678 ms becomes
        // the string 12345.
        headers.put("X-Client-Timestamp", timestamp);
        Logger2.log("Header: X-Client-Timestamp = " + timestamp);

        return headers;

    }

    public static final class Companion {

        // Returns 0 for GET, 1 for POST
        public final int getHttpMethod(ApiEndpoint settingsAction, boolean log) {

            if (settingsAction == null) {
                throw new NullPointerException();
            }

            // POST is the default and only the three read actions switch to GET, so actions whose
            // paths begin with put/ or delete/ are sent as POST as well.
            int httpMethod = 1;

            switch (settingsAction) {
                case GetPickupNeighbour:
                case GetStatusAndTimeSlot:
                case GetSchedule: {
                    httpMethod = 0;
                }
                break;
            }

            // The constructor calls this twice; only the first call, with log true, prints the
            // banner.
            if (log)
                Logger2.log("********** Request: " + getActionName(settingsAction) + " " + (httpMethod == 1 ? "(POST)" : "(GET)") + " **********");

            return httpMethod;

        }

        /**
         * Both arguments are checked before use; the URL is the base URL followed directly by the
         * path with no separator inserted, so the base URL's own ending decides how they join.
         */
        public final String buildUrl(Context context, ApiEndpoint settingsAction, Map<String, String> params, Map<String, String> specialParams) {

            if (context == null) {
                throw new NullPointerException();
            }

            if (settingsAction == null) {
                throw new NullPointerException();
            }

            String domain = ExtensionRequest.getServerUrl(context);
            String path = buildPath(settingsAction, params, specialParams);
            String url = domain + path;
            Logger2.log("Url: " + url);

            return url;

        }

        /**
         * Picks the fixed path for the action, adds the id segment from specialParams where the
         * action needs one, then for GET actions appends params as a query string.
         */
        private final String buildPath(ApiEndpoint action, Map<String, String> params, Map<String, String> specialParams) {

            String path = "";

            switch (action) {
                case GetPickupNeighbour: {
                    // If specialParams is null or lacks the entry, string concatenation appends
                    // the text null; the same holds for every id-suffixed path below.
                    path = "get/user/callpickupgroup/pickupneighbours/" + (specialParams != null ? specialParams.get(ExtensionRequest.getExtensionKey()) : null);
                }
                break;
                case GetStatusAndTimeSlot: {
                    path = "get/frsipswitchboard/schedule/view/form";
                }
                break;
                case GetSchedule: {
                    path = "get/frsipswitchboard/schedule";
                }
                break;
                case OverrideSchedule: {
                    path = "post/numberingplan/numberstatusoverride";
                }
                break;
                case RemoveOverriddenSchedule: {
                    // This path reads its id under the key whatIsThisId, whereas RemoveCallForward
                    // reads overrideId.
                    path = "delete/numberingplan/numberstatusoverride/" + (specialParams != null ? ((String)specialParams.get("whatIsThisId")) : null);
                }
                break;
                case CreateCallForward: {
                    path = "post/numberingplan/numbercallforward";
                }
                break;
                case RemoveCallForward: {
                    path = "delete/numberingplan/numbercallforward/" + (specialParams != null ? ((String)specialParams.get("overrideId")) : null);
                }
                break;
                case SetSimpleMode: {
                    path = "put/frsipswitchboard/schedule";
                }
                break;
                case SetTimeSlotPriority: {
                    path = "put/frsipswitchboard/schedule/matching";
                }
                break;
                case MatchTimeSlotAndStatus: {
                    path = "put/frsipswitchboard/schedule/matching/status";
                }
                break;
                case DeleteTimeSlot: {
                    // Deleting and editing a time slot both read timeSlotId; DeleteStatus and
                    // EditStatus both read statusId.
                    path = "delete/numberingplan/timeslot/" + (specialParams != null ? ((String)specialParams.get("timeSlotId")) : null);
                }
                break;
                case CreateTimeSlot: {
                    path = "post/numberingplan/timeslot";
                }
                break;
                case EditTimeSlot: {
                    path = "put/numberingplan/timeslot/" + (specialParams != null ? ((String)specialParams.get("timeSlotId")) : null);
                }
                break;
                case DeleteStatus: {
                    path = "delete/numberingplan/numberstatus/" + (specialParams != null ? ((String)specialParams.get("statusId")) : null);
                }
                break;
                case CreateStatus: {
                    // Unlike the other create paths, this one ends with a slash and takes no id.
                    path = "post/numberingplan/numberstatus/";
                }
                break;
                case EditStatus: {
                    path = "put/numberingplan/numberstatus/" + (specialParams != null ? ((String)specialParams.get("statusId")) : null);
                }
                break;
                // Reached only by an enum constant that has no case above.
                default: {
                    throw new UnsupportedActionException();
                }
            }

            // GET requests carry the parameters in the query string
            int httpMethod = getHttpMethod(action, false);
            // Example: GetSchedule with params {from=1, to=2} gives
            // get/frsipswitchboard/schedule?from=1&to=2; pairs follow the map's iteration order
            // and are joined exactly as given. POST actions skip this because their params go in
            // the body.
            if (httpMethod == 0 && params != null) {
                boolean firstParam = true;
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (firstParam) {
                        firstParam = false;
                        path += "?";
                    } else {
                        path += "&";
                    }
                    path += key + "=" + value;
                }
            }

            return path;

        }

        /**
         * Returns the constant's own spelling for log lines and for ErrorListener; a constant
         * without a case falls back to n/a.
         */
        public final String getActionName(ApiEndpoint settingsAction) {

            Intrinsics.checkNotNullParameter(settingsAction, "settingsAction");

            String actionName = "n/a";

            switch (settingsAction) {
                case GetPickupNeighbour: {
                    actionName = "GetPickupNeighbour";
                }
                break;
                case GetStatusAndTimeSlot: {
                    actionName = "GetStatusAndTimeSlot";
                }
                break;
                case GetSchedule: {
                    actionName = "GetSchedule";
                }
                break;
                case OverrideSchedule: {
                    actionName = "OverrideSchedule";
                }
                break;
                case RemoveOverriddenSchedule: {
                    actionName = "RemoveOverriddenSchedule";
                }
                break;
                case CreateCallForward: {
                    actionName = "CreateCallForward";
                }
                break;
                case RemoveCallForward: {
                    actionName = "RemoveCallForward";
                }
                break;
                case SetSimpleMode: {
                    actionName = "SetSimpleMode";
                }
                break;
                case SetTimeSlotPriority: {
                    actionName = "SetTimeSlotPriority";
                }
                break;
                case MatchTimeSlotAndStatus: {
                    actionName = "MatchTimeSlotAndStatus";
                }
                break;
                case DeleteTimeSlot: {
                    actionName = "DeleteTimeSlot";
                }
                break;
                case CreateTimeSlot: {
                    actionName = "CreateTimeSlot";
                }
                break;
                case EditTimeSlot: {
                    actionName = "EditTimeSlot";
                }
                break;
                case DeleteStatus: {
                    actionName = "DeleteStatus";
                }
                break;
                case CreateStatus: {
                    actionName = "CreateStatus";
                }
                break;
                case EditStatus: {
                    actionName = "EditStatus";
                }
                break;
            }

            return actionName;

        }

        private Companion() {}
    }

    /**
     * Default success callback that only logs the reply together with the action name; it passes
     * the data nowhere else.
     */
    public static class JsonResponseListener implements Response.Listener<JSONObject> {

        private final ApiEndpoint action;

        public JsonResponseListener(ApiEndpoint settingsAction) {

            Intrinsics.checkNotNullParameter(settingsAction, "mSettingsAction");

            this.action = settingsAction;

        }

        @Override
        public void onResponse(JSONObject response) {

            Intrinsics.checkNotNullParameter(response, "response");

            Logger2.log("Response(" + Companion.getActionName(action) + "): " + response.toString());

        }

    }

    public static class ErrorResponseListener extends ErrorListener {

        public ErrorResponseListener(final Context context, final SessionManager requestQueue, final ApiEndpoint settingsAction) {
            // Because super runs first, getActionName's own null check rejects a null
            // settingsAction before the checks below; context is used only later, when onSignOut
            // fires.
            super(
                    requestQueue,
                    Companion.getActionName(settingsAction),
                    new ErrorListener.TokenExpiredCallback() {
                        @Override
                        public void onSignOut() {
                            // Sign-out is signalled by broadcasting an Intent with this action
                            // string, which receivers registered for that action can handle.
                            context.sendBroadcast(new Intent("com.welsanor.frsiplibrary.application.frsipapplication.AUTOMATIC_SIGN_OUT_BROADCAST"));
                        }
                    }
            );

            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(requestQueue, "requestQueue");
            Intrinsics.checkNotNullParameter(settingsAction, "settingsAction");

        }

    }

}
