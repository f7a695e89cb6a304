package unnamed;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;

/**
 * The user's voicemail box: the destination to call to listen to it ("Voicemail-Centre", which
 * the dialer hands to the PBX as it is), and the count of new messages, fetched from the server
 * (get/<app>/mwi) or taken from a SIP message-waiting notification. A changed count is stored per
 * account (AppUtils) and announced with the local broadcast getUpdateAction().
 */
public final class VoicemailInfo {
    public static final Companion companion = new Companion();
    public static final Companion Companion = companion;

    private VoicemailInfo() {
    }

    public interface CountListener {
        void onCountChanged(int count);
    }

    public static final class Companion {
        private Companion() {
        }

        /** The user name to call for the voicemail box. */
        public String getTitle() {
            return "Voicemail-Centre";
        }

        /** The name shown for that call. */
        public String getName() {
            return "Voicemail";
        }

        public String getUpdateAction() {
            return "unnamed.VoicemailInfo.VOICEMAIL_COUNT_UPDATED";
        }

        /** Asks the server for the count of new messages; the listener may be null. */
        public void fetchCount(final Context context, final CountListener listener) {
            SessionManager sessionManager = SessionManager.getInstance(context);
            ApiRequest.RequestType requestType = ApiRequest.RequestType.GetVoiceMailCount;
            sessionManager.addRequest(new ApiRequest(sessionManager, requestType, null, null,
                    new ApiRequest.ResponseListener(requestType) {
                        @Override
                        public void onResponse(JSONObject response) {
                            super.onResponse(response);
                            if (response != null && response.optBoolean("success", false) && response.has("count")) {
                                updateCount(context, response.optInt("count", 0), listener);
                            }
                        }
                    },
                    new ApiRequest.ErrorListener(sessionManager, requestType, null)));
        }

        /** Stores the count; when it changed, tells the listener (may be null) and the screens. */
        public void updateCount(Context context, int count, CountListener listener) {
            String account = ProfileStore.getAccountId(context);
            if (AppUtils.getVoicemailCount(context, account) == count) {
                return;
            }
            AppUtils.setVoicemailCount(context, account, count);
            if (listener != null) {
                listener.onCountChanged(count);
            }
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(getUpdateAction()));
        }
    }
}
