/*
 * Abstract broadcast receiver that, for any broadcast it gets, starts the subclass's root service
 * and, when messaging is enabled, the messaging service, but only while the autostart flag is set.
 */
package org.linphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welsanor.chat.services.RootMessagingJobService;
import com.welsanor.chat.services.RootMessagingService;

import unnamed.Logger2;
import unnamed.AppUtils;

public abstract class RootBootReceiver extends BroadcastReceiver {

    public abstract Class<? extends RootService> getRootServiceClass();

    public abstract Class<? extends RootJobService> getRootJobServiceClass();

    public abstract Class<? extends RootMessagingService> getRootMessagingServiceClass();

    public abstract Class<? extends RootMessagingJobService> getRootMessagingJobServiceClass();

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger2.debug("onReceive");
        // The signed-in state is the autostart flag, so nothing starts for a signed-out user.
        if (AppUtils.isAutoStart(context)) {
            RootService.startRootService(context, getRootServiceClass(), getRootJobServiceClass());

            if(AppUtils.isMessagingEnabled(context)) {
                RootMessagingService.startService(context, getRootMessagingServiceClass(),
                        getRootMessagingJobServiceClass());
            }
        }
    }

}
