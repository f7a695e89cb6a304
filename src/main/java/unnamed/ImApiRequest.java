/*
 * Builds Volley requests for the messaging and app REST services from a request type. getMethod
 * picks GET or POST, buildPath picks the path, and getUrl joins that path to the base URL. For GET
 * types the params map becomes the query string, while for POST types it stays on the request and
 * is sent as a form body through getParams. Every request carries a content type, user agent,
 * session token and a client timestamp in seconds. The nested listener logs responses, and the
 * error handler logs failures and supplies a callback that broadcasts an automatic sign-out
 * intent.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.welsanor.messaging.common.Messaging;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import android.support.v4.content.LocalBroadcastManager;

public class ImApiRequest extends ApiRequest {

	private static final String TAG3 = "agc";
	private ImApiRequestType requestType;
	
	/**
	 * Every constant has a case in buildPath and in getTypeName, and POST types are also listed in
	 * getMethod. A new constant needs the same entries.
	 */
	public enum ImApiRequestType 
	{
		Initialize, InitChatLog, GetUnreadMessages,
		
		GroupGet, GroupHistoryGet, GroupCreate, GroupMemberAdd, GroupMemberRemove, 
		GroupMemberToAdmin, GroupNameUpdate,
		
		AttachmentDownload, AttachmentUpload, SendDiagnose, 
		
		PhonebookGet, UchatPhonebookGet, PhonebookCreate, PhonebookUpdate, PhonebookDelete, 
		
		PhonebookRecordGet,
		
		UchatGetProfile,
		
		GroupAvatarUpdate /*update group avatar*/, GroupAvatarRequest /*Ask for group avatar*/,
		
		UserAvatarRequest /*Ask for user avatar*/, UserAvatarUpdate /*update user avatar*/,
		
		GetContactDetailsFromDifferentServer,
		
		LoadMoreMessages, LoadMoreGroupMessages, GetMessagesState;
	}
	
	public ImApiRequest(SessionManager queue, ImApiRequestType imApiRequestType, Map<String, String> params, Map<String, String> path, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorCallback) 
	{
		// The true flag makes getMethod print the request banner once here, and getUrl already
		// folds GET params into the URL.
		super(queue, getMethod(imApiRequestType, true), getUrl(queue.getContext(), imApiRequestType, params, path), null, responseListener, errorCallback);
		
		// Params will be removed from url and added to request if it uses POST method, or keep in url if it uses GET method.
		if (getMethod(imApiRequestType, false) == 1) // POST
		{
			// Only POST requests keep params, so a GET request sends no body and getParams returns
			// an empty map.
			this.params = params;
		}
		
		this.requestType = imApiRequestType;
	}
	
	@Override
	protected Map<String, String> getParams() 
	{
		// A fresh map is returned on each call, so changes to the result do not reach the stored
		// params. It is empty when params is null.
		Map<String, String> paramsCopy = new HashMap<String, String>();
		
		if (this.params != null) 
		{
			for(String key : this.params.keySet()) 
			{
				paramsCopy.put(key, params.get(key));
			}
		}
		
		return paramsCopy;
	}
	
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError
	{
		Map<String, String> l = new HashMap<String, String>();

		// Form encoding matches the key/value map that getParams supplies as the POST body.
		String contentType = "application/x-www-form-urlencoded";
		l.put("Content-Type", contentType);
		Logger2.b("Header: Content-Type = " + contentType);

		String userAgent = SessionManager.getUserAgent(this.context);
		l.put("User-Agent", userAgent); 
		Logger2.b("User-Agent: " + userAgent);

		String token = manager.getToken();
		l.put("X-frSIP-App-Token", token);
		// The token is sent in full, but the log line masks its value.
		Logger2.b("Header: X-frSIP-Mobile = ***");

		// Integer division drops the milliseconds. For example, 123456789 ms becomes "123456".
		String receivedXClientTimestamp = "" + AppUtils.getCurrentTimeMillis() / 1000;
		l.put("X-Client-Timestamp", receivedXClientTimestamp);

		Logger2.b("Header: X-Client-Timestamp = " + receivedXClientTimestamp);


		return l;
	}
	
	/**
	 * Returns 1 for POST or 0 for GET, the values of Volley's Request.Method constants. Update,
	 * remove and admin operations also travel as POST, and their real verb is written as the
	 * "put/" or "delete/" prefix in buildPath.
	 */
	public static int getMethod(ImApiRequestType imApiRequestType, boolean loggerMode) 
	{
		int method;
		
		switch (imApiRequestType) 
		{
			case Initialize:
			case GroupMemberAdd:
			case GroupCreate:
			case GroupMemberRemove:
			case GroupMemberToAdmin:
			case GroupNameUpdate:
			case AttachmentUpload:
			case SendDiagnose:
			case PhonebookCreate:
			case PhonebookUpdate:
			case PhonebookDelete:
			case GroupAvatarUpdate:
			case UserAvatarUpdate:
				method = 1; // POST
				break;
			default:
				method = 0; // GET
				break;
		}
		
		if (loggerMode) 
		{
			Logger2.b("********** Request: " + getTypeName(imApiRequestType) + " " + (method == 1 ? "(POST)" : "(GET)") + " **********");
		}
		
		return method;
	}
	
	public static String getUrl(Context context, ImApiRequestType imApiRequestType, Map<String, String> params, Map<String, String> path) 
	{
		// getBaseUrl supplies the scheme and host part, and buildPath supplies everything after
		// it.
		String url = getBaseUrl(context) + buildPath(context, imApiRequestType, params, path);
		
		Logger2.b("Url: " + url);
		return url;
	}
	
	private static String buildPath(Context context, ImApiRequestType imApiRequestType, Map<String, String> params, Map<String, String> path ) 
	{
		// The two resource strings choose which service segment a path goes to: imUrl for chat and
		// group calls, appUrl for phonebook, profile and diagnosis calls.
		String imUrl = context.getString(R.string.imUrl);
		String appUrl = context.getString(R.string.appUrl);
		
		String result = null; 
		
		switch(imApiRequestType) 
		{
			// Each path starts with a verb segment and reads its ids from the path map. For
			// example, Initialize with username "u1" gives "post/" + imUrl + "/user/u1/init". path
			// may be null only for types that read no key, such as GroupCreate or
			// UchatPhonebookGet.
			case Initialize:						result = "post/" + imUrl + "/user/"         + path.get("username") + "/init"; 					break;
			case GroupMemberAdd:				        result = "post/" + imUrl + "/group/" + path.get("unique_id") + "/member"; 				break;
			case GroupCreate:						result = "post/" + imUrl + "/group/";													break;
			case GroupMemberRemove:				result = "delete/"+ imUrl + "/group/" + path.get("unique_id") + "/member/" + path.get("username"); break;
			case GroupMemberToAdmin: 			result = "put/"   + imUrl + "/group/" + path.get("unique_id") + "/member/" + path.get("username"); break;
			case GroupNameUpdate: 				result = "put/"   + imUrl + "/group/" + path.get("unique_id") + "/";		                            break;					
			case AttachmentUpload:				result = "post/" + imUrl + "/attachment/";												break;
			case SendDiagnose: 					result = "post/" + appUrl + "/diagnosis/";												break;			
			case PhonebookCreate: 				result = "post/" + appUrl + "/phonebook/"; 												break;
			case PhonebookUpdate: 				result = "put/"  + appUrl + "/phonebook/" + path.get("id"); 								break;
			case PhonebookDelete: 				result = "delete" + "/" + appUrl + "/phonebook/" + path.get("id");						break;
			case GroupAvatarUpdate: 			result = "put" + "/" + imUrl + "/group/" + path.get("unique_id") + "/avatar";				break;		
			case UserAvatarUpdate: 				result = "put" + "/" + imUrl + "/user/" + path.get("username") + "/avatar";	 				break;		
			case InitChatLog: 					result = "get"   + "/" + imUrl + "/user/" + path.get("username")  + "/messages"; 			break;
			case GetUnreadMessages: 				result = "get"   + "/" + imUrl + "/user/" + path.get("username")  + "/unread"; 			break;
			case LoadMoreMessages: 				result = "get"   + "/" + imUrl + "/user/" + path.get("username")  + "/history";				break;
			// This path uses the literal "im" segment and the "user" key, not imUrl and
			// "username".
			case GetMessagesState: 				result = "get"   + "/" + "im" + "/user/" + path.get("user")  + "/messages/state";  				break;
			case LoadMoreGroupMessages: 	       result = "get"   + "/" + imUrl + "/group/" + path.get("group_id") + "/history";				break;
			case GroupGet:                    	result = "get" + "/" + imUrl + "/group/" + path.get("unique_id") + "/";							break;
			case GroupHistoryGet:            		result = "get" + "/" + imUrl + "/group/" + path.get("unique_id") + "/history";					break;			
			case AttachmentDownload: 			result = "get" + "/" + imUrl + "/attachment/" + path.get("fileid");								break;
			case PhonebookGet: 					result = "get" + "/" + appUrl + "/phonebook/";											break;
			case UchatPhonebookGet: 				result = "get" + "/" + appUrl + "/phonebook/view/list";									break;
			case PhonebookRecordGet: 			result = "get" + "/" + appUrl + "/phonebook/" + path.get("id");								break;
			case UchatGetProfile:	                result = "get" + "/" + appUrl + "/profile/" + path.get("id");									break;
			case GroupAvatarRequest: 			result = "get" + "/" + imUrl +  "/group/" + path.get("unique_id") + "/avatar";				break;
			case UserAvatarRequest: 				result = "get" + "/" + imUrl +  "/user/"  +  path.get("username") + "/avatar";				break;
			// This one also uses the literal "im" segment instead of the imUrl resource.
			case GetContactDetailsFromDifferentServer:      result = "get" + "/" + "im"  + "/user/" + path.get("username") + "/contact"; 	break;
		}
		
		// Keys and values are appended as given, without URL encoding, in the map's iteration
		// order. For example, {page=1, start=0} gives "?page=1&start=0", or the reverse order for
		// a HashMap.
		if ((getMethod(imApiRequestType, false) == 0) && (params != null)) // GET
		{
			boolean firstParam = true;
			
			for(Map.Entry<String, String> param : params.entrySet()) 
			{
				if (firstParam) 
				{
					result += "?";
					firstParam = false;
				}
				else
				{
					result += "&";
				}
				
				result += param.getKey() + "=" + param.getValue();
			}
		}

		return result;
	}

	/**
	 * Gives the label used in the request banner, in response logs and as the error handler's
	 * requestTypeName. PhonebookGet and UchatPhonebookGet share one label, and "n/a" is returned
	 * only if a type has no case.
	 */
	public static String getTypeName(ImApiRequestType imApiRequestType) 
	{
		String typeName = "n/a";
		
		switch (imApiRequestType)
		{
			case Initialize:                            typeName = "Initialize"; break;
			case GroupMemberAdd:                        typeName = "GroupMemberAdd"; break;
			case GroupCreate:                           typeName = "GroupCreate"; break;
			case GroupMemberRemove:                 typeName = "GroupMemberRemove"; break;
			case GroupMemberToAdmin:                typeName = "GroupMemberToAdmin"; break;
			case GroupNameUpdate:							typeName = "GroupNameUpdate"; break;
			case AttachmentUpload:							typeName = "AttachmentUpload"; break;
			case SendDiagnose:							typeName = "SendDiagnose"; break;
			case PhonebookCreate:						typeName = "PhonebookCreate"; break;
			case PhonebookUpdate:						typeName = "PhonebookUpdate"; break;
			case PhonebookDelete:						typeName = "PhonebookDelete"; break;
			case GroupAvatarUpdate:						typeName = "GroupAvatarUpdate"; break;
			case UserAvatarUpdate:							typeName = "UserAvatarUpdate"; break;  
			case InitChatLog:								typeName = "InitChatLog"; break;
            case GetUnreadMessages:                            typeName = "getUnreadMessages"; break;
			case LoadMoreMessages:							typeName = "LoadMoreMessages"; break;
			case GetMessagesState:							typeName = "GetMessagesState"; break;
			case LoadMoreGroupMessages:				typeName = 	"LoadMoreGroupMessages"; break;
			case GroupGet:											typeName = "GroupGet"; break;
			case GroupHistoryGet:									typeName = "GroupHistoryGet"; break;
			case AttachmentDownload:						typeName = "AttachmentDownload"; break;
			case PhonebookGet:
			case UchatPhonebookGet:   									typeName = "PhonebookGet"; break;
			case PhonebookRecordGet:   																	typeName = "PhonebookRecordGet"; break;
			case UchatGetProfile:			typeName = "UchatGetProfile"; break;
			case GroupAvatarRequest:			typeName = "GroupAvatarRequest"; break;
			case UserAvatarRequest:			typeName = "UserAvatarRequest"; break;
			case GetContactDetailsFromDifferentServer:								typeName = "GetContactDetailsFromDifferentServer"; break;
		}
		
		return typeName;
	}
	
	/**
	 * Logs the full JSON response. Subclasses override onResponse and call super to add their own
	 * handling.
	 */
	public static class ImApiResponseLogger implements Response.Listener<JSONObject> 
	{
		private ImApiRequestType requestType;
		
		public ImApiResponseLogger(ImApiRequestType imApiRequestType) 
		{
			this.requestType = imApiRequestType;
		}
		
		@Override
		public void onResponse(JSONObject response) 
		{
			Logger2.b("Response(" + getTypeName(requestType) + "): " + response.toString());
		}
	}
	
	public static class ImApiRequestErrorHandler extends ErrorListener
	{
		public ImApiRequestErrorHandler(Context context, ImApiRequestType imApiRequestType) 
		{
			// Uses the Messaging singleton's server config as the session manager.
			this(context, Messaging.getInstance().getServerConfig(), imApiRequestType);
		}
		
		public ImApiRequestErrorHandler(final Context context, SessionManager requestQueue, ImApiRequestType imApiRequestType) 
		{
			// onSignOut returns quietly while the application or its messaging service is missing.
			// Otherwise it sends the automatic sign-out intent through LocalBroadcastManager.
			super(requestQueue, getTypeName(imApiRequestType), new TokenExpiredCallback() 
			{
				@Override
				public void onSignOut() 
				{
					if (Messaging.getInstance().getApplication() == null || Messaging.getInstance().getApplication().getMessagingService() == null) 
					{
						return;
					}

					LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.welsanor.frsiplibrary.application.frsipapplication.AUTOMATIC_SIGN_OUT_BROADCAST"));
				}
			});
		}

		@Override
		public void onErrorResponse(VolleyError serverError) 
		{
			// The base handler runs first, then the failure is logged. The HTTP status is added
			// only when a network response exists.
			super.onErrorResponse(serverError);
			Logger2.b("Error(" + requestTypeName + "): " + serverError.getMessage() + " " + serverError.toString() + " " + (serverError.networkResponse != null ? serverError.networkResponse.statusCode : ""));
		}
	}
	
	

}
