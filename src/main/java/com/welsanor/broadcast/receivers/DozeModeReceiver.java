package com.welsanor.broadcast.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.welsanor.chat.services.RootMessagingJobService;
import com.welsanor.chat.services.RootMessagingService;

import org.linphone.RootJobService;
import org.linphone.RootService;

import unnamed.AppUtils;

/**
 * Follows the device's doze (device idle) mode, registered by RootApplication for the system's
 * DEVICE_IDLE_MODE_CHANGED and LIGHT_DEVICE_IDLE_MODE_CHANGED broadcasts. Each change is passed on
 * to the app as the local DOZE_MODE_BROADCAST with the idle state in DOZE_MODE_BROADCAST_STATUS.
 * When the device leaves doze and the user has autostart on, the SIP service and (with messaging
 * on) the messaging service are started again, since the system may have stopped them.
 */
public class DozeModeReceiver extends BroadcastReceiver {

    public static final String DOZE_MODE_BROADCAST = "com.welsanor.broadcast.receivers.DozeModeReceiver.DOZE_MODE_BROADCAST";
    public static final String DOZE_MODE_BROADCAST_STATUS = "com.welsanor.broadcast.receivers.DozeModeReceiver.DOZE_MODE_BROADCAST_STATUS";

    private final Class<? extends RootMessagingService> messagingServiceClass;
    private final Class<? extends RootMessagingJobService> messagingJobServiceClass;
    private final Class<? extends RootService> rootServiceClass;
    private final Class<? extends RootJobService> rootJobServiceClass;

    public DozeModeReceiver(Class<? extends RootMessagingService> messagingServiceClass,
                            Class<? extends RootMessagingJobService> messagingJobServiceClass,
                            Class<? extends RootService> rootServiceClass,
                            Class<? extends RootJobService> rootJobServiceClass) {
        this.messagingServiceClass = messagingServiceClass;
        this.messagingJobServiceClass = messagingJobServiceClass;
        this.rootServiceClass = rootServiceClass;
        this.rootJobServiceClass = rootJobServiceClass;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean idle = isDeviceIdle(context, intent.getAction());
        Log.d("DozeModeReceiver", "device idle mode: " + idle);

        Intent status = new Intent(DOZE_MODE_BROADCAST);
        status.putExtra(DOZE_MODE_BROADCAST_STATUS, idle);
        LocalBroadcastManager.getInstance(context).sendBroadcast(status);

        if (!idle && AppUtils.isAutoStart(context)) {
            RootService.startRootService(context, rootServiceClass, rootJobServiceClass);
            if (AppUtils.isMessagingEnabled(context)) {
                RootMessagingService.startService(context, messagingServiceClass, messagingJobServiceClass);
            }
        }
    }

    /**
     * The full idle mode is asked of PowerManager; the light one of AppUtils.
     */
    private static boolean isDeviceIdle(Context context, String action) {
        if (PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED.equals(action)) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return pm != null && pm.isDeviceIdleMode();
        }
        return AppUtils.isLightIdleMode(context);
    }
}
