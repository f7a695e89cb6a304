package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.welsanor.inc.inteam.R;

/**
 * The state of the device's network: connected or not, Wi-Fi or mobile, roaming, and how fast a
 * mobile connection is (from its radio type); and a warning before a download or upload is
 * started on roaming data.
 */
public final class NetworkUtils2 {

    private NetworkUtils2() {
    }

    /** Told when the transfer may go ahead. */
    public interface DataWarningCallback {
        void onProceed();
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobile(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isRoaming(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE
                && info.isRoaming();
    }

    /** Wi-Fi, Ethernet and 3G-or-better mobile radios count as fast. */
    public static boolean isFastNetwork(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null || !info.isConnected()) {
            return false;
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return false;
            default:
                return true;
        }
    }

    /** The mobile radio's name ("LTE", "HSPA", …), or "" when not on mobile data. */
    public static String getNetworkSpeedLabel(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null || !info.isConnected() || info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return "";
        }
        String name = info.getSubtypeName();
        return name != null ? name : "";
    }

    /**
     * On roaming data, asks the user first; otherwise the transfer goes ahead at once. Outside an
     * activity the question cannot be shown, and the transfer goes ahead.
     */
    public static void warnBeforeData(Context context, final DataWarningCallback callback) {
        if (!isRoaming(context) || !(context instanceof Activity)) {
            callback.onProceed();
            return;
        }
        new AlertDialog.Builder(context)
                .setMessage(R.string.roaming_data_warning)
                .setPositiveButton(R.string.roaming_data_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onProceed();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
