/*
 * Gives the shared boot receiver base the app's services: InteamService and MessagingService on
 * every device, plus InteamJobService and MessagingJobService on Android O (API 26) and later.
 * Below O the two job service getters return null.
 */
package com.welsanor.inteam.broadcast.receivers;

import android.os.Build;

import com.welsanor.chat.services.RootMessagingJobService;
import com.welsanor.chat.services.RootMessagingService;
import com.welsanor.inteam.messaging.MessagingJobService;
import com.welsanor.inteam.messaging.MessagingService;
import com.welsanor.inteam.services.InteamJobService;
import com.welsanor.inteam.services.InteamService;

import org.linphone.RootBootReceiver;
import org.linphone.RootJobService;
import org.linphone.RootService;

public class BootReceiver extends RootBootReceiver {

    @Override
    public Class<? extends RootService> getRootServiceClass() {
        return InteamService.class;
    }

    @Override
    public Class<? extends RootJobService> getRootJobServiceClass() {
        // Uses the same API 26 cut-off as InteamApplication, so both name the same job service on
        // a given device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return InteamJobService.class;
        } else
            return null;
    }

    @Override
    public Class<? extends RootMessagingService> getRootMessagingServiceClass() {
        return MessagingService.class;
    }

    @Override
    public Class<? extends RootMessagingJobService> getRootMessagingJobServiceClass() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return MessagingJobService.class;
        } else
            return null;
    }
}
