/*
 * Builds and sends the app's REST calls through Volley, with each RequestType choosing the HTTP
 * method (getMethod), the path under the profile address's RESTful base (buildPath) and any extra
 * form fields (getParams). GET types put their parameters in the query string when the URL is
 * built. POST types keep theirs and send them form-encoded in the body, together with the fields
 * getParams adds. Every request carries a user-agent and a client timestamp header, and all but
 * the login and token-request calls also carry SessionManager's token. Responses are parsed as
 * JSON objects; ResponseListener logs them, and ErrorListener clears the token and signs out on
 * HTTP 401.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequest extends JsonRequest<JSONObject> {
	
	/**
	 * Each value fixes three things: the method in getMethod, the path in buildPath and the log
	 * label in getTypeName, so a new value needs a case in all three switches.
	 */
	public enum RequestType {
		AppTokenRequest,
		AppTokenExpire,
		AppTokenRefresh,
		DeviceRegister,
		DeviceUnRegister,
		LogoutAllDevice,
		Login,
		Login_With_Gcm,
		SearchCorporateContact,
        GetPickupNeighbour,
        GetPickupPrefix,
		GetBmsAlarm,
		AcknowledgeBmsAlarm,
        PrepareCall,
        BlockListCreate,
        BlockListDelete,
        ChangeUserExtra,
        GetExtras,
		GetPermissions,
        GetBroadcastList,
        GetBlockList,
        GetVoiceMailCount,
        GetPresence,
        SetPresence
	}

    private static final String TAG = "ya";

	protected Context context;
	/**
	 * Caller form fields kept only for POST types; for GET types it stays null, because buildPath
	 * has already put those parameters into the URL.
	 */
	protected Map<String, String> params;
	protected SessionManager manager;
	private RequestType requestType;
	
	/**
	 * The method and URL are worked out before the super call, so path values such as "user" or
	 * "extension" must be in the path map by then; the JSON body passed up is null, which leaves
	 * the body to getBody.
	 */
	public ApiRequest(SessionManager manager, RequestType requestType, Map<String, String> params, Map<String, String> path, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)  {
		super(getMethod(requestType, true), getUrl(manager.getContext(), requestType, params, path), null, listener, errorListener);
        // A 15000 ms timeout with up to 5 retries and a backoff multiplier of 1.0, so each retry
        // waits the same 15 seconds rather than longer.
        setRetryPolicy(new DefaultRetryPolicy(15000, 5, 1.0F));
		setShouldCache(false);
		
		// 1 = POST
		if (getMethod(requestType, false) == 1)
			this.params = params;
		
		this.context = manager.getContext();
		this.manager = manager;
		this.requestType = requestType;
	}

    /**
     * Takes a ready method, URL and raw body; DeviceRegister is in no branch of getParams, so no
     * fields are added, getBody falls back to the raw body, and the token header is still sent.
     */
    public ApiRequest(SessionManager manager, int method, String url, String extra, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, extra, listener, errorListener);
        setRetryPolicy(new DefaultRetryPolicy(15000, 5, 1.0F));
        setShouldCache(false);

        this.context = manager.getContext();
        this.manager = manager;
        this.requestType = RequestType.DeviceRegister;
    }
	
	/**
	 * Copies the caller's fields so the stored map is left unchanged, then adds per-type fields;
	 * GET types and the second constructor get an empty map here unless the type has a branch.
	 */
	@Override
	protected Map<String, String> getParams() {

        Map<String, String> newParams = new HashMap<String, String>();

        if (params != null) {
            for (String key : params.keySet())
                newParams.put(key, params.get(key));
        }

        String username = ProfileStore.getUsername(context);

        // Login sends the identity and device description that the server records for this device.
        if (requestType == RequestType.Login || requestType == RequestType.Login_With_Gcm) {

            newParams.put("username", username);
            newParams.put("uuid", AppUtils.getPackageDeviceKey(context));
            // The plain stored password for a QR-code profile, otherwise the double-MD5 form that
            // ProfileStore keeps.
            newParams.put("info", ProfileStore.isFromQrCode(context) ?ProfileStore.getPassword(context) : ProfileStore.getPasswordMd5Md5(context));

            String model = android.os.Build.MODEL;
            PackageInfo pI = null;
            String bundleId = "";
            try {
                pI = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                bundleId = pI.packageName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            newParams.put("model", model);
            newParams.put("version", pI.versionName);
            newParams.put("bundleId", bundleId);
            newParams.put("osVersion", Build.VERSION.RELEASE + "");

            BluetoothAdapter bAdapter = BluetoothAdapter.getDefaultAdapter();
            String name = null;
            if (bAdapter != null) {
                name = bAdapter.getName();
            }

            // Uses the Bluetooth adapter name when there is one, otherwise the model string set
            // just above, so the field is filled either way.
            newParams.put("deviceName", name == null ? newParams.get("model") : name);

            newParams.put("device", "Android");
        }

        else if (requestType == RequestType.AppTokenRequest) {
            // Token requests carry both the double-MD5 password (info) and the single-MD5 one
            // (data).
            newParams.put("username", username);
            newParams.put("uuid", AppUtils.getPackageDeviceKey(context));
            newParams.put("info", ProfileStore.getPasswordMd5Md5(context));
            newParams.put("data", ProfileStore.getPasswordMd5(context));
        }

        else if (requestType == RequestType.AppTokenRefresh || requestType == RequestType.AppTokenExpire) {
            // Refreshing or expiring a token needs only the user and the device key, because the
            // token itself travels in the header.
            newParams.put("username", username);
            newParams.put("uuid", AppUtils.getPackageDeviceKey(context));
        }

        else if (requestType == RequestType.PrepareCall) {
            // A call preparation names only the device, with no username field.
            newParams.put("uuid", AppUtils.getPackageDeviceKey(context));
            newParams.put("device", "Android");
        }

        return newParams;
	}
	
	/**
	 * A non-empty field map becomes the form body; an empty map falls back to JsonRequest's body,
	 * which is the raw string from the second constructor, or null.
	 */
	@Override
	public byte[] getBody() {
		Map<String, String> params = getParams();
		if (params != null && params.size() > 0)
			return encodeParams(params, getParamsEncoding());
		else
			return super.getBody();
	}
	
	/**
	 * Joins URL-encoded pairs as key=value&, leaving a trailing ampersand, so {"a": "x y", "b":
	 * "1"} gives "a=x+y&b=1&" in map order; it returns null if the charset is unknown.
	 */
	private byte[] encodeParams(Map<String, String> params, String paramsEncoding) {
        StringBuilder encodedParams = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
                encodedParams.append('&');
            }
            return encodedParams.toString().getBytes(paramsEncoding);
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
            return null;
        }
    }
	
	/**
	 * The body is decoded with the charset from the response headers and must be a JSON object; a
	 * JSON array or plain text turns into a ParseError for the error listener.
	 */
	@Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString =
                    new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers));
            // Cache headers are passed on, but setShouldCache(false) in the constructors keeps the
            // response from being stored.
            return Response.success(new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }
	
	/**
	 * The Content-Type is always form-urlencoded, matching what encodeParams produces, even for
	 * GET requests with no body.
	 */
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		Map<String, String> headers = new HashMap<String, String>();
		
		headers.put("Content-Type", "application/x-www-form-urlencoded");
        Logger2.debug("Header: " + "Content-Type = application/x-www-form-urlencoded");
        String ua = SessionManager.getUserAgent(context);
        headers.put("User-Agent", ua);
        Logger2.debug("User-Agent: " + ua);
		
		// Whole seconds, so 12345678 ms gives "12345".
		long timestamp = AppUtils.getCurrentTimeMillis() / 1000L;
		String strTime = timestamp + "";
		headers.put("X-Client-Timestamp", strTime);

        Logger2.debug("Header: " + "X-Client-Timestamp = " + strTime);
		
		// These three types send credentials in the body (see getParams) and go without a token
		// header.
		if (requestType == RequestType.Login ||
                requestType == RequestType.Login_With_Gcm ||
                requestType == RequestType.AppTokenRequest) {
            Logger2.debug("Header: " + "X-frSIP-Mobile = " + "n/a");

        } else {
            // The token comes from the session manager at send time, so a token refreshed after
            // the request was made is the one that is sent.
            String token = manager.getToken();
            headers.put("X-frSIP-App-Token", token);
            Logger2.debug("Header: " + "X-frSIP-Mobile = " + "<hidden>");
        }
        return headers;
	}

    /**
     * Returns 1 for POST requests and 0 for GET requests.
     */
    public static int getMethod(RequestType requestType, boolean showLog) {
        // Uses Volley's method codes, where 0 is GET and 1 is POST.
        int method;

        switch (requestType) {
            case AppTokenRequest:
            case AppTokenExpire:
            case AppTokenRefresh:
            case DeviceRegister:
            case DeviceUnRegister:
            case LogoutAllDevice:
            case Login:
            case Login_With_Gcm:
            case AcknowledgeBmsAlarm:
            case PrepareCall:
            case BlockListCreate:
            case BlockListDelete:
            case ChangeUserExtra:
            case SetPresence:
                // BlockListDelete, ChangeUserExtra and SetPresence are sent as POST as well; the
                // delete or put verb appears only in the path that buildPath gives them.
                method = 1;
                break;

            default:
                method = 0;
        }

        // Only the main constructor asks for logging, so each request logs its type once, while
        // the internal checks stay quiet.
        if (showLog) {
            Logger2.debug("********** Request: " + getTypeName(requestType) + " " + (method == 1 ? "(POST)" : "(GET)") + " **********");
        }

        return method;
    }

    /**
     * Always HTTPS, with the host taken from the stored profile address.
     */
    protected static String getBaseUrl(Context context) {
        return "https://" + SessionManager.getProfileAddress(context) + "/RESTful/index.php/";
    }

    /**
     * Base plus path plus, for GET, the encoded query; AvatarUtils-style callers can use it alone
     * to get a URL without sending anything.
     */
    public static String getUrl(Context context, RequestType requestType, Map<String, String> params, Map<String, String> path) {

        String base = getBaseUrl(context);

        String url = base + buildPath(context, requestType, params, path);

        Logger2.debug("Url: " + url);

        return url;
    }

	private static String buildPath (Context context, RequestType requestType, Map<String, String> params, Map<String, String> path) {

        String suffix;
        // Most paths include the app segment from the appUrl string resource; the BMS, pickup,
        // phonebook and presence paths do not.
        String appName = context.getString(R.string.appUrl);

        switch (requestType) {
            case AppTokenRequest:
                suffix = "post/" + appName + "/token/request";
                break;

            case AppTokenExpire:
                suffix = "post/" + appName + "/token/expire";
                break;

            case AppTokenRefresh:
                suffix = "post/" + appName + "/token/refresh";
                break;

            case DeviceRegister:
                suffix = "post/" + appName + "/device/register";
                break;

            case DeviceUnRegister:
                suffix = "post/" + appName + "/device/unregister";
                break;

            case LogoutAllDevice:
                suffix = "post/" + appName + "/device/logoutall";
                break;

            case Login:
            case Login_With_Gcm:
                suffix = "post/" + appName + "/device/login";
                break;

            case AcknowledgeBmsAlarm:
                suffix = "post/bms/alarm/acknowledge";
                break;

            case PrepareCall:
                suffix = "post/" + appName + "/call";
                break;

            case BlockListCreate:
                suffix = "post/" + appName + "/blocklist";
                break;

            case BlockListDelete:
                suffix = "delete/" + appName + "/blocklist";
                break;

            case ChangeUserExtra:
                suffix = "put/" + appName + "/extra/";
                break;

            case SetPresence:
                suffix = "put/healthcare/presence";
                break;

            case SearchCorporateContact:
                suffix = "get/phonebook/corporatephonebook/view/list";
                break;

            case GetPickupNeighbour:
                // Path values come from the path map, not the params, so a missing key puts the
                // text "null" into the URL.
                suffix = "get/user/callpickupgroup/pickupneighbours/" + path.get("extension");
                break;

            case GetPickupPrefix:
                suffix = "get/user/callpickupgroup/pickupprefix";
                break;

            case GetExtras:
                suffix = "get/" + appName + "/extra/view/list";
                break;

            case GetPermissions:
                suffix = "get/" + appName + "/permission/" + path.get("user");
                break;

            case GetBroadcastList:
                suffix = "get/" + appName + "/broadcastlist/view/list";
                break;

            case GetBlockList:
                suffix = "get/" + appName + "/blocklist/view/list";
                break;

            case GetVoiceMailCount:
                suffix = "get/" + appName + "/mwi";
                break;

            case GetBmsAlarm:
                suffix = "get/bms/alarm/view/list/user/" + path.get("user");
                break;

            case GetPresence:
                suffix = "get/healthcare/presence/" + path.get("username");
                break;

            // Every current RequestType has its own case, so none reaches this branch.
            default:
                suffix = null;
                break;
        }

        // GET requests carry their parameters in the query string
        if (getMethod(requestType, false) == 0 && params != null) {
            // The first pair gets "?" and later ones "&", so {q: "a b", n: "5"} on
            // SearchCorporateContact gives "get/phonebook/corporatephonebook/view/list?q=a+b&n=5",
            // in the map's iteration order.
            boolean bFirst = true;
            for (Map.Entry entry : params.entrySet()) {
                if (bFirst) {
                    suffix += "?";
                    bFirst = false;
                } else
                    suffix += "&";

                suffix += encodeQuery((String) entry.getKey()) + "=" + encodeQuery((String) entry.getValue());
            }
        }

        return suffix;

    }

    /**
     * UTF-8 form encoding, so spaces become "+" and "&" becomes "%26"; if the charset is refused,
     * the value goes into the URL unencoded.
     */
    private static String encodeQuery(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /**
     * Subclasses put their handling in onResponse, and calling super first logs the JSON with the
     * request's label.
     */
    public static abstract class ResponseListener implements Response.Listener<JSONObject> {

        private RequestType requestType;

        public ResponseListener(RequestType requestType) {
            this.requestType = requestType;
        }
        /**
         * Called when a response is received.
         */
        @Override
        public void onResponse(JSONObject response) {
            Logger2.debug("Response(" + getTypeName(requestType) + "): " + response.toString());
        }
    }

    /**
     * Shared error handling, where any status other than 401 is only logged and the rest is left
     * to subclasses through onError.
     */
    public static class ErrorListener implements Response.ErrorListener {

        public static interface TokenExpiredCallback {

            public void onSignOut();
        }

        private SessionManager requestQueue;
        protected String requestTypeName;
        private TokenExpiredCallback signOutListener;

        public ErrorListener(SessionManager requestQueue, RequestType requestType, TokenExpiredCallback signOutListener) {
            this.requestQueue = requestQueue;
            this.requestTypeName = getTypeName(requestType);
            this.signOutListener = signOutListener;
        }

        /**
         * For requests outside the RequestType table, the caller gives the label that appears in
         * the logs.
         */
        public ErrorListener(SessionManager requestQueue, String name, TokenExpiredCallback signOutListener) {
            this.requestQueue = requestQueue;
            this.requestTypeName = name;
            this.signOutListener = signOutListener;
        }

        /**
         * Callback method that an error has been occurred with the provided error code and optional
         * user-readable message.
         */
        @Override
        public void onErrorResponse(VolleyError error) {
            // Volley's entry point only forwards to onError, so subclasses override that method
            // and keep this one as is.
            onError(error);
        }

        /**
         * Where subclasses add their handling (calling super first keeps the sign-out on 401).
         */
        public void onError(VolleyError error) {
            Logger2.debug("Error(" + requestTypeName + "): " + error.getMessage() + " " + error.toString() + " " + (error.networkResponse != null ? error.networkResponse.statusCode : ""));

            NetworkResponse response = error.networkResponse;
            // A 401 means the server rejected the token, so it is cleared from the session, and
            // the sign-out callback, if one was given, runs after that.
            if (response != null && response.statusCode == 401) {
                requestQueue.clearToken();
                Logger2.debug("Invalid token.");

                if (signOutListener != null)
                    signOutListener.onSignOut();
            }
        }
    }

    /**
     * Log labels only; most repeat the constant's name, a few are spelled out, and a value without
     * a case would show as "n/a".
     */
    public static String getTypeName(RequestType requestType) {
        switch (requestType) {
            case AppTokenRequest:
                return "App Token Request";

            case AppTokenExpire:
                return "AppTokenExpire";

            case AppTokenRefresh:
                return "App Token Refresh";

            case DeviceRegister:
                return "DeviceRegister";

            case DeviceUnRegister:
                return "DeviceUnRegister";

            case LogoutAllDevice:
                return "LogoutAllDevice";

            case Login:
                return "Login";

            case Login_With_Gcm:
                return "Login with registration ID";

            case AcknowledgeBmsAlarm:
                return "AcknowledgeBmsAlarm";

            case PrepareCall:
                return "PrepareCall";

            case BlockListCreate:
                return "BlockListCreate";

            case BlockListDelete:
                return "BlockListDelete";

            case ChangeUserExtra:
                return "ChangeUserExtra";

            case SetPresence:
                return "SetPresence";

            case SearchCorporateContact:
                return "SearchCorporateContact";

            case GetPickupNeighbour:
                return "GetPickupNeighbour";

            case GetPickupPrefix:
                return "GetPickupPrefix";

            case GetExtras:
                return "GetExtras";

            case GetPermissions:
                return "GetPermissions";

            case GetBroadcastList:
                return "GetBroadcastList";

            case GetBlockList:
                return "GetBlockList";

            case GetVoiceMailCount:
                return "GetVoiceMailCount";

            case GetBmsAlarm:
                return "GetBmsAlarm";

            case GetPresence:
                return "GetPresence";

            default:
                return "n/a";
        }
    }
}
