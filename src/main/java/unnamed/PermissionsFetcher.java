/*
 * Requests the permissions of one user through the shared session request queue. The third
 * ApiRequest argument is null, and the fourth is a map holding the user. On a success response,
 * the JSON object stored under that user's name is saved through LoginHelper.saveAppPermissions
 * before the callback hears onSuccess. A null response, a missing or false "success" flag, or a
 * request error leads to onFailure. Callers reach launch through the static launcher field,
 * because Launcher's constructor is private.
 */
package unnamed;

import android.content.Context;

import org.json.JSONObject;

import java.util.Map;
import kotlin.collections.MapsKt;
import kotlin.TuplesKt;
import com.android.volley.VolleyError;

/**
 * static class that retrieves permissions available to a user
 */
public final class PermissionsFetcher {
    public interface PermissionsCallback {
        void onSuccess();

        void onFailure();
    }

    public static final Launcher launcher = new Launcher();

    public static final class Launcher {
        private Launcher() {}

        /**
         * retrieves permissions for given user.
         * @param context context
         * @param user user of which to get permission for
         * @param callback callback to call when request finishes.
         */
        public final void launch(final Context context, final String user, final PermissionsCallback callback) {
            SessionManager sessionManager = SessionManager.getInstance(context);

            ApiRequest.RequestType requestType = ApiRequest.RequestType.GetPermissions;

            sessionManager.addRequest(new ApiRequest(sessionManager, requestType, (Map) null, MapsKt.mapOf(TuplesKt.to("user", user)),
                    new ApiRequest.ResponseListener(requestType) {
                        @Override
                        public void onResponse(JSONObject reponseJSON) {
                            try {
                                // The base listener handles every response before the success
                                // check.
                                super.onResponse(reponseJSON);
                                if (reponseJSON != null && reponseJSON.has("success") && reponseJSON.getBoolean("success")) {
                                    // The response must hold an object keyed by the user's name;
                                    // if it does not, getJSONObject throws and no callback runs.
                                    LoginHelper.saveAppPermissions(context, reponseJSON.getJSONObject(user));
                                    if (callback != null) {
                                        callback.onSuccess();
                                    }
                                } else if (callback != null) {
                                    callback.onFailure();
                                }

                            } catch (Throwable throwable) {
                                // Exceptions from the parse or save step escape unwrapped instead
                                // of reaching onFailure.
                                throw rethrowUnchecked(throwable);
                            }
                        }
                    },
                    new ApiRequest.ErrorListener(sessionManager, requestType, null) {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Base error handling runs before the caller is told of the failure.
                            super.onErrorResponse(error);
                            if (callback != null) {
                                callback.onFailure();
                            }

                        }
                    }));
        }
    }

    // rethrows any throwable, checked ones included, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // Erasure turns this cast into an unchecked throw, so checked exceptions pass through
        // without a wrapper or a throws clause at the call site.
        throw (T) thrown;
    }
}
