package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

/**
 * Network checks before work that uses data: whether a network is up, and the "use mobile /
 * roaming data" settings, which ask the user before going on over mobile data.
 */
public final class NetworkUtils {

    /** Called when the work may go on. */
    public interface DataWarningCallback {
        void onProceed();
    }

    private NetworkUtils() {
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * Goes on at once over Wi-Fi, or over mobile data that the settings allow. Over mobile data
     * that the setting (a boolean preference named by mobilePrefRes, roamingPrefRes while
     * roaming) does not allow, asks first with roamingMessageRes or dataMessageRes.
     */
    public static void showDataWarning(Context context, int roamingMessageRes, int dataMessageRes,
                                       int roamingPrefRes, int mobilePrefRes, final DataWarningCallback callback) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected() || info.getType() != ConnectivityManager.TYPE_MOBILE) {
            callback.onProceed();
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int messageRes;
        if (info.isRoaming()) {
            if (prefs.getBoolean(context.getString(roamingPrefRes), false)) {
                callback.onProceed();
                return;
            }
            messageRes = roamingMessageRes;
        } else {
            if (prefs.getBoolean(context.getString(mobilePrefRes), true)) {
                callback.onProceed();
                return;
            }
            messageRes = dataMessageRes;
        }
        new AlertDialog.Builder(context)
                .setMessage(messageRes)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        callback.onProceed();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .create().show();
    }
}
