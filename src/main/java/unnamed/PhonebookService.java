/*
 * Fetches the whole phonebook list with one UchatPhonebookGet request queued on the shared
 * SessionManager. The JSON result, or the error message, is passed to a PhonebookCallback.
 */
package unnamed;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import com.android.volley.VolleyError;
import com.android.volley.NetworkResponse;

public class PhonebookService {
    public static void fetchPhonebook(Context context, final PhonebookCallback callback) {
        SessionManager queue = SessionManager.getInstance(context);
        final ImApiRequest.ImApiRequestType imApiRequestType = ImApiRequest.ImApiRequestType.UchatPhonebookGet;
        Map<String, String> params = new HashMap<String, String>();

        // As a GET type, these go into the query string. A limit of 9999999 asks for every record
        // on a single page.
        params.put("page", "1");
        params.put("start", "0");
        params.put("limit", "9999999");

        final ImApiRequest.ImApiResponseLogger imApiResponseLogger = new ImApiRequest.ImApiResponseLogger(imApiRequestType) {

            // super logs the response before the result is passed to the caller.
            @Override
            public void onResponse(JSONObject response) {
                // Log result
                super.onResponse(response);

                // Listen to fetch callback
                callback.onSuccess(response);
            }
        };
        final ImApiRequest.ImApiRequestErrorHandler imApiRequestErrorHandler = new ImApiRequest.ImApiRequestErrorHandler(context, imApiRequestType) {
            @Override
            public void onErrorResponse(VolleyError serverError) {
                // super runs the shared error handling and logging before the caller is told.
                // VolleyError.getMessage may be null, so onFailure can receive null.
                super.onErrorResponse(serverError);
                NetworkResponse errorDetail = serverError.networkResponse;

                callback.onFailure(serverError.getMessage());
            }
        };

        // path is null, which is allowed because the UchatPhonebookGet path reads no path key.
        ImApiRequest request = new ImApiRequest(queue, imApiRequestType, params, null, imApiResponseLogger, imApiRequestErrorHandler);
        queue.addRequest(request);
    }

    private static final String TAG = "age";
    /**
     * Each fetch ends in exactly one of these two calls, made from the Volley response or error
     * listener.
     */
    public interface PhonebookCallback {

        public void onSuccess(JSONObject jsonObject);

        public void onFailure(String msg);

    }

}
